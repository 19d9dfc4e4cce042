/*
 * Carries the identifier and password pair submitted for a client login.
 */
package com.elvelor.nwm.data

data class ClientLoginRequest(
    val identifier: String,
    val password: String
)
