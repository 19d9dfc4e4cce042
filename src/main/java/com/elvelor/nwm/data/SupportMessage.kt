/*
 * One support message, with its sender type, body and creation time.
 */
package com.elvelor.nwm.data

data class SupportMessage(
    val id: Long,
    val senderType: String,
    val senderName: String? = null,
    val body: String,
    val createdAt: String,
)
