package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** The newest message of a conversation or chat; with [operatorOnly], the newest not sent by the visitor. */
class GetLastMessageUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * Both keys may be null; which one narrows the search is left to the repository.
     */
    suspend operator fun invoke(acknowledgementKey: String?, chatId: String?, operatorOnly: Boolean = false): SalesIQResult<Message?> =
        messagesRepository.getLastMessage(acknowledgementKey, chatId, operatorOnly)
}
