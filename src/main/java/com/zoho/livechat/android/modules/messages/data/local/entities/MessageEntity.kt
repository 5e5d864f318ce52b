package com.zoho.livechat.android.modules.messages.data.local.entities

/**
 * One row of the messages table (ZohoLDDatabase.Messages). [messageType] is a Message.Type.stringValue,
 * [status] a Message.Status ordinal; [message] is the body as JSON (MessageResponse.Message), [attachment],
 * [extras], [meta] and [respondedMessage] the Message's parts as JSON.
 */
data class MessageEntity(
    val acknowledgementKey: String?,
    val visitorId: String?,
    val chatId: String,
    val rChatId: String?,
    val sender: String?,
    val messageType: String,
    val status: Int,
    val messageId: String,
    val uniqueID: String?,
    val message: String?,
    val displayName: String?,
    val senderName: String?,
    val attachment: String?,
    val extras: String?,
    val meta: String?,
    val isBot: Boolean,
    val respondedMessage: String?,
    val isTyping: Boolean?,
    val isRead: Boolean?,
    val time: Time,
    val sequenceId: Long? = null,
    /** Upload progress in percent while the message's file is sent. */
    val progress: Int? = null,
) {
    /** [serverTime]: the message's time; [clientTime]: when it was added here; [syncedTime]: when last synced, -1 never. */
    data class Time(val serverTime: Long, val clientTime: Long, val syncedTime: Long)
}
