package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

/** Clears typing previews and upload progress left from an earlier run. */
class ResetRedundantMessagesUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * No chat id is passed, so the reset is not limited to one chat's messages.
     */
    suspend operator fun invoke(): SalesIQResult<Unit> = messagesRepository.resetRedundantMessages()
}
