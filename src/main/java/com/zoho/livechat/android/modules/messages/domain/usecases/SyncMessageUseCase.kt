package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Stores or updates a message; with a typing delay it shows as typing first (see MessagesRepository.syncMessage). */
class SyncMessageUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * Both extras default off, so a plain call stores the message at once.
     * [addPreviousMessageTime] goes to the repository unchanged.
     */
    suspend operator fun invoke(
        message: Message,
        typingDelayInMillis: Long? = null,
        addPreviousMessageTime: Boolean = false,
    ): SalesIQResult<Unit> = messagesRepository.syncMessage(message, typingDelayInMillis, addPreviousMessageTime)
}
