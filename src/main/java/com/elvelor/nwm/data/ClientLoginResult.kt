/*
 * Pairs an access token and a refresh token with the logged-in Client.
 */
package com.elvelor.nwm.data

data class ClientLoginResult(
    val token: String,
    val refreshToken: String,
    val client: Client
)
