package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

/** Shows a message as typing; without [isTyping], as a plain message again. */
class UpdateMessageTypingStatusUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * The null default is how the typing preview is ended. The value goes to the repository
     * unchanged.
     */
    suspend operator fun invoke(chatId: String, messageId: String, isTyping: Boolean? = null): SalesIQResult<Unit> =
        messagesRepository.updateTypingStatus(chatId, messageId, isTyping)
}
