/*
 * Carries one token string; Gson writes it as a token field.
 */
package com.elvelor.nwm.data

data class CoffreIntentTokenRequest(val token: String)
