package com.zoho.livechat.android.modules.conversations.domain.entities

/**
 * The outcome of leaving a missed-chat message: the chat id, and whether a conversation was started instead.
 */
data class LeaveMessageResponse(
    val chatId: String?,
    val callStartConversation: Boolean,
    val isLeaveMessageSuccess: Boolean,
)
