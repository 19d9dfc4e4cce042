/*
 * Wraps a single non-null refreshToken string in an immutable value.
 */
package com.elvelor.nwm.data

data class RefreshRequest(
    val refreshToken: String
)
