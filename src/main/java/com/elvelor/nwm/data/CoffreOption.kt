/*
 * Immutable coffre entry with id, code and nom; lastSeenAt is null unless supplied.
 */
package com.elvelor.nwm.data

data class CoffreOption(
    val id: Int,
    val code: String,
    val nom: String,
    val lastSeenAt: String? = null,
)
