package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Deletes messages of a chat. */
class DeleteMessagesUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * Deletes the message [messageId] of the chat when it is given; otherwise all the chat's messages, and
     * those of the conversation [conversationId] when it is given.
     */
    suspend operator fun invoke(chatId: String, conversationId: String? = null, messageId: String? = null): SalesIQResult<Unit> =
        if (messageId != null) {
            // A message id wins, and conversationId is then ignored.
            messagesRepository.deleteMessage(chatId, messageId)
        } else {
            messagesRepository.deleteMessages(chatId, conversationId)
        }

    /** Deletes the chat's messages of [type]. */
    suspend operator fun invoke(chatId: String, type: Message.Type): SalesIQResult<Unit> =
        messagesRepository.deleteMessages(chatId, type)
}
