package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.Flow

/** The messages of a conversation (of a chat and a type, when given), oldest first, as they change. */
class GetMessagesUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * This does not suspend: it hands back the flow at once, and nothing waits here for the
     * messages.
     */
    operator fun invoke(conversationId: String?, chatId: String?, type: Message.Type?): SalesIQResult<Flow<List<Message>>> =
        messagesRepository.getMessages(conversationId, chatId, type)
}
