/*
 * Immutable record of one point transaction; id and description may be absent.
 */
package com.elvelor.nwm.data

data class ClientPointTransaction(
    val id: Long? = null,
    val type: String,
    val points: Double,
    val description: String? = null,
    val createdAt: String,
)
