package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

/** Marks the chat's messages still being sent as failed. */
class FailPendingMessagesUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * It does no work of its own: the chat id goes straight to the repository.
     */
    suspend operator fun invoke(chatId: String): SalesIQResult<Unit> = messagesRepository.failPendingMessages(chatId)
}
