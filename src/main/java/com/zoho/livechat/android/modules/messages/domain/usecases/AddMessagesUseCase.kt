package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Adds messages at once; a stored one is replaced when [replace], else kept. */
class AddMessagesUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * replace is passed straight through; nothing is filtered or deduplicated here.
     */
    suspend operator fun invoke(messages: List<Message>, replace: Boolean): SalesIQResult<Unit> =
        messagesRepository.addMessages(messages, replace)
}
