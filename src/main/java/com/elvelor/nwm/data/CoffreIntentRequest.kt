/*
 * Carries only a coffre id and a tarif id as an immutable pair.
 */
package com.elvelor.nwm.data

data class CoffreIntentRequest(
    val coffreId: Int,
    val tarifId: Int,
)
