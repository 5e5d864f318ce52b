/*
 * Converts chat messages between three forms: the stored row, the server response and the domain
 * Message. A row keeps its nested objects as JSON strings. Gson writes these strings in toEntity
 * and reads them back in the row mapper, and a string that fails to parse becomes null instead of
 * failing the row. The text and the info line share one JSON body shaped as
 * MessageResponse.Message, so both directions must write and read the same fields. Both inbound
 * mappers return null for an unknown message type, so callers must handle a null result.
 */
package com.zoho.livechat.android.modules.messages.data.repository.mapper

import android.app.Application
import com.google.gson.Gson
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * A null string and any exception from fromJson both give null, so one malformed column drops only
 * that field.
 */
private fun <T> Gson.parse(json: String?, type: Class<T>): T? =
    json?.let { runCatching { fromJson(it, type) }.getOrNull() }

/**
 * Only id and name cross over, and toResponseUser below copies the same two, so a stored info user
 * survives a round trip.
 */
private fun MessageResponse.User.toInfoUser() = Message.InfoMessage.User(id, name)

private fun Message.InfoMessage.User.toResponseUser() = MessageResponse.User(id, name)

/**
 * The row as a domain message; null for a row of an unknown type. The body's text is the message's text
 * (and so its `message`); an info row's body type is its mode (e.g. "MISSED_CHAT").
 */
fun MessageEntity.toDomainEntity(application: Application, gson: Gson): Message? {
    // Type.from matches ignoring case, so "INFO" gives InfoMessage; a null or unknown type stops
    // the mapping with null.
    val type = Message.Type.from(messageType) ?: return null
    // The body is parsed once and feeds both the text and the info line; if it does not parse,
    // text is null and no info line is built.
    val body = gson.parse(message, MessageResponse.Message::class.java)
    // Status is read by ordinal, as toEntity stores it, and an out-of-range value such as 5 falls
    // back to Failure; reordering Status would change what stored rows mean.
    return Message(
        acknowledgementKey = acknowledgementKey,
        visitorId = visitorId,
        chatId = chatId,
        rChatId = rChatId,
        type = type,
        status = Message.Status.values().getOrElse(status) { Message.Status.Failure },
        messageId = messageId,
        uniqueID = uniqueID,
        text = body?.text,
        time = time.serverTime,
        addedAt = time.clientTime,
        messageSyncedAt = time.syncedTime,
        sender = sender,
        displayName = displayName,
        senderName = senderName,
        isBot = isBot,
        isTyping = isTyping,
        isRead = isRead,
        sequenceId = sequenceId,
        meta = gson.parse(meta, Message.Meta::class.java),
        attachment = gson.parse(attachment, Message.Attachment::class.java),
        extras = gson.parse(extras, Message.Extras::class.java),
        respondedMessage = gson.parse(respondedMessage, Message.RespondedMessage::class.java),
        infoMessage = if (type == Message.Type.InfoMessage && body != null) {
            // The info line's time comes from the row's server time, because toEntity does not
            // write a time into the body.
            Message.InfoMessage(
                mode = body.type,
                time = time.serverTime,
                userList = body.userList?.toInfoUser(),
                operationUser = body.operationUser?.toInfoUser(),
                transferTo = body.transferTo?.toInfoUser(),
            )
        } else {
            null
        },
    )
}

/** The message as a row; the text and the info line go into the JSON body. */
fun Message.toEntity(gson: Gson, progress: Int? = null): MessageEntity = MessageEntity(
    acknowledgementKey = acknowledgementKey,
    visitorId = visitorId,
    chatId = chatId,
    rChatId = rChatId,
    sender = sender,
    messageType = type.stringValue,
    status = status.ordinal,
    messageId = messageId,
    uniqueID = uniqueID,
    message = gson.toJson(
        MessageResponse.Message(
            text = text,
            type = infoMessage?.mode,
            userList = infoMessage?.userList?.toResponseUser(),
            operationUser = infoMessage?.operationUser?.toResponseUser(),
            transferTo = infoMessage?.transferTo?.toResponseUser(),
        )
    ),
    displayName = displayName,
    senderName = senderName,
    attachment = attachment?.let { gson.toJson(it) },
    extras = extras?.let { gson.toJson(it) },
    meta = meta?.let { gson.toJson(it) },
    isBot = isBot,
    respondedMessage = respondedMessage?.let { gson.toJson(it) },
    isTyping = isTyping,
    isRead = isRead,
    time = MessageEntity.Time(time, addedAt, messageSyncedAt),
    sequenceId = sequenceId,
    progress = progress,
)

/**
 * A server message as a domain message of [chatId]. Its id is the client message id the app sent it with (so
 * it matches the stored row), else the server's id; its unique id is the server's id.
 */
fun MessageResponse.toDomainEntity(
    acknowledgementKey: String?,
    visitorId: String?,
    chatId: String,
    rChatId: String?,
    isBot: Boolean,
): Message? {
    // A null or unknown type drops the message.
    val type = Message.Type.from(messageType) ?: return null
    // Falls back to the client id; with id null and clientMessageId "c1", both messageId and
    // uniqueID become "c1", and with both null the message is dropped.
    val serverId = id ?: clientMessageId ?: return null
    // A missing time becomes 0 for the server, added and synced times alike.
    val messageTime = time ?: 0L
    // The status is always Sent, senderName copies displayName, and the attachment, extras, quoted
    // message, typing and read fields keep their defaults.
    return Message(
        acknowledgementKey = acknowledgementKey,
        visitorId = visitorId,
        chatId = chatId,
        rChatId = rChatId,
        type = type,
        status = Message.Status.Sent,
        messageId = clientMessageId ?: serverId,
        uniqueID = serverId,
        text = message?.text,
        time = messageTime,
        addedAt = messageTime,
        messageSyncedAt = messageTime,
        sender = sender,
        displayName = displayName,
        senderName = displayName,
        isBot = isBot,
        sequenceId = sequenceId,
        meta = message?.meta,
        infoMessage = if (type == Message.Type.InfoMessage) {
            // Unlike the row mapper, this builds the info line even when the body is null, leaving
            // every field but time null.
            Message.InfoMessage(
                mode = message?.type,
                time = messageTime,
                userList = message?.userList?.toInfoUser(),
                operationUser = message?.operationUser?.toInfoUser(),
                transferTo = message?.transferTo?.toInfoUser(),
            )
        } else {
            null
        },
    )
}
