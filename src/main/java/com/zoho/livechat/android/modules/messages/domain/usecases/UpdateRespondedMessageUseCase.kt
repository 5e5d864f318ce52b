/*
 * Forwards chatId, messageId and the quoted message to MessagesRepository.updateRespondedMessage
 * and returns its result.
 */
package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Sets the message a message quotes. */
class UpdateRespondedMessageUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * ChatViewModel.sendMessage sets a reply's quoted message, through MessagesUtil, before the
     * send starts.
     */
    suspend operator fun invoke(chatId: String, messageId: String, respondedMessage: Message.RespondedMessage): SalesIQResult<Unit> =
        messagesRepository.updateRespondedMessage(chatId, messageId, respondedMessage)
}
