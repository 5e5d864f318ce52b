/*
 * Forwards to MessagesRepository.updateProgress without suspending.
 */
package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

/** Sets a message's upload progress (percent) on the caller's thread. */
class UpdateMessageProgressUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * ChatViewModel.updateMessageProgress runs this inline, then puts the percent in its progress
     * flow by message id; null drops that entry.
     */
    operator fun invoke(chatId: String, messageId: String, progress: Int?): SalesIQResult<Unit> =
        messagesRepository.updateProgress(chatId, messageId, progress)
}
