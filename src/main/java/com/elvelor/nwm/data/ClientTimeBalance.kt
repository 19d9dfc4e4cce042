/*
 * Immutable snapshot of a client's connection and time usage held as display strings; defaults
 * describe a disconnected, unknown state.
 */
package com.elvelor.nwm.data

data class ClientTimeBalance(
    val connected: Boolean = false,
    val used: String = "-",
    val remaining: String = "Indisponible",
    val limit: String = "-",
    val profile: String = "-",
    val registeredMac: String = "-",
    val currentMac: String = "-",
    val ipAddress: String = "-",
    val loginMethod: String = "-",
    val deviceName: String = "-",
)
