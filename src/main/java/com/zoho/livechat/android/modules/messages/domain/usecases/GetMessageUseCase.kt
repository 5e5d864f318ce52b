package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** The message with a server id, in the conversation, chat or live-link chat given. */
class GetMessageUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * messageUID is the server id; for a message made here, that is its own messageId (see
     * newInstance).
     */
    suspend operator fun invoke(conversationId: String?, chatId: String?, rChatId: String?, messageUID: String): SalesIQResult<Message?> =
        messagesRepository.getMessage(conversationId, chatId, rChatId, messageUID)
}
