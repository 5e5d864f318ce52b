package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

/** Removes the chat's inline form message, the button that opens the form. */
class RemoveMessageInlineFormButtonUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * Passes [chatId] straight to the repository; its SalesIQResult goes back to the caller
     * unchanged.
     */
    suspend operator fun invoke(chatId: String): SalesIQResult<Unit> = messagesRepository.removeInlineFormMessages(chatId)
}
