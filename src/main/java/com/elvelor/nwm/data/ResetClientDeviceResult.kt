/*
 * Pairs a clientCode with a message string, and equality compares both fields.
 */
package com.elvelor.nwm.data

data class ResetClientDeviceResult(
    val clientCode: String,
    val message: String
)
