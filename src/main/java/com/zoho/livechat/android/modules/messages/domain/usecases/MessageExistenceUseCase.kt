package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** What messages are stored. */
class MessageExistenceUseCase(private val messagesRepository: MessagesRepository) {
    /** Whether the chat has a message of [type]. */
    suspend operator fun invoke(chatId: String, type: Message.Type): SalesIQResult<Boolean> =
        messagesRepository.hasMessage(chatId, type)

    /** The placeholder chat id the conversation's messages still have, null once they have the server's. */
    suspend fun getTempChatIdOrNull(acknowledgementKey: String): SalesIQResult<String?> =
        messagesRepository.getTempChatIdOrNull(acknowledgementKey)
}
