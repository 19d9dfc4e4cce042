/*
 * Pairs a username with a password; Gson writes both as same-named keys.
 */
package com.elvelor.nwm.data

data class LoginRequest(
    val username: String,
    val password: String,
)
