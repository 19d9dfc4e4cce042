/*
 * Summary of one support conversation, with its status and the client's unread count.
 */
package com.elvelor.nwm.data

data class SupportConversation(
    val id: Long,
    val status: String,
    val siteNom: String? = null,
    val clientUnreadCount: Int = 0,
    val updatedAt: String? = null,
)
