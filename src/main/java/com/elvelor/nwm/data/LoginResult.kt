/*
 * Holds the tokens and user returned by the login and refresh calls.
 */
package com.elvelor.nwm.data

data class LoginResult(
    val token: String,
    val refreshToken: String,
    val user: User
)
