/*
 * One conversation with its messages. Every field defaults to empty.
 */
package com.elvelor.nwm.data

data class SupportThread(
    val conversation: SupportConversation? = null,
    val messages: List<SupportMessage> = emptyList(),
    val unreadCount: Int = 0,
)
