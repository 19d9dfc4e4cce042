/*
 * An IllegalStateException subtype, so handlers that catch IllegalStateException also catch it.
 */
package com.elvelor.nwm.data

class SessionExpiredException(message: String) : IllegalStateException(message)
