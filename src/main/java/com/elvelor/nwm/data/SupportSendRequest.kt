/*
 * Carries one message string; Gson writes it under a message key.
 */
package com.elvelor.nwm.data

data class SupportSendRequest(val message: String)
