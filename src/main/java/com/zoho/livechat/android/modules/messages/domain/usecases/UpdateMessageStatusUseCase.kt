/*
 * Two overloads over MessagesRepository.updateStatus: one message, or a conversation's messages of
 * one type.
 */
package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Sets the status of one message, or of a conversation's messages of one type. */
class UpdateMessageStatusUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * ChatViewModel sets Sending before a retry, and Failure for an oversized share; for Failure,
     * its updateMessageStatus first cancels the upload job.
     */
    suspend operator fun invoke(chatId: String, messageId: String, status: Message.Status): SalesIQResult<Unit> =
        messagesRepository.updateStatus(chatId, messageId, status)

    /**
     * Used when leaving a missed conversation fails, marking its Question messages Failure.
     */
    suspend operator fun invoke(conversationId: String, messageType: Message.Type, status: Message.Status): SalesIQResult<Unit> =
        messagesRepository.updateStatus(conversationId, messageType, status)
}
