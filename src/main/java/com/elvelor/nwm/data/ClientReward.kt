/*
 * Immutable reward offer priced in points; duration defaults to zero minutes.
 */
package com.elvelor.nwm.data

data class ClientReward(
    val id: Int,
    val nom: String,
    val description: String? = null,
    val pointsCost: Double,
    val durationMinutes: Int = 0,
)
