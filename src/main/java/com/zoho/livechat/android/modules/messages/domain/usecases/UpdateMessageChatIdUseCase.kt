package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

/** Moves the messages of a (temporary) chat id to the real one. */
class UpdateMessageChatIdUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * [wmsChatId] defaults to null. Until this runs, the messages are found only under
     * [previousChatId], not under [chatId].
     */
    suspend operator fun invoke(previousChatId: String, chatId: String, wmsChatId: String? = null): SalesIQResult<Unit> =
        messagesRepository.updateChatId(previousChatId, chatId, wmsChatId)
}
