/*
 * Passes chatId, messageId and extras straight to MessagesRepository.updateExtras and returns its
 * result.
 */
package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Sets the local-file extras of a message. */
class UpdateMessageExtrasUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * ChatViewModel.sendMessage and retrySendingMessage turn the extras' name into the file to
     * upload, used only while that file exists.
     */
    suspend operator fun invoke(chatId: String, messageId: String, extras: Message.Extras?): SalesIQResult<Unit> =
        messagesRepository.updateExtras(chatId, messageId, extras)
}
