package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

/** The read state of messages. */
class ReadMessageUseCase(private val messagesRepository: MessagesRepository) {
    /** Marks the chat's messages up to [time] read (or unread) on this device. */
    suspend fun updateInLocal(chatId: String, time: Long, read: Boolean): SalesIQResult<Unit> =
        messagesRepository.updateReadStatus(chatId, time, read)
}
