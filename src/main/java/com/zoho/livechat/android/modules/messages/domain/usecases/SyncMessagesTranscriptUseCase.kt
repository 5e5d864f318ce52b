package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

/**
 * Fetches a chat's transcript from the server and stores it. The first fetch of a chat ([isInitialCall]) and
 * a proactive chat ([isProactiveChat]) fetch the same way: the newest before [fromTime], the newest when it is null.
 */
class SyncMessagesTranscriptUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * ChatViewModel passes its visitor id as [conversationId] and its rChatId as [wmsChatId].
     * Either may be null, and both go on unchanged with [fromTime].
     */
    suspend operator fun invoke(
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String,
        wmsChatId: String?,
        fromTime: Long?,
        isProactiveChat: Boolean,
        isInitialCall: Boolean,
    ): SalesIQResult<Unit> = messagesRepository.syncMessagesTranscript(acknowledgementKey, conversationId, chatId, wmsChatId, fromTime)
}
