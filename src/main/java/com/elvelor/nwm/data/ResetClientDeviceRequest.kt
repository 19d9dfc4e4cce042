/*
 * Immutable value holding just one non-null clientCode string.
 */
package com.elvelor.nwm.data

data class ResetClientDeviceRequest(val clientCode: String)
