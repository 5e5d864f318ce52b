/*
 * Wraps MessagesRepository.sendMessage in a suspend call, passing every argument through unchanged
 * and in the same order.
 */
package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File

/** Sends the visitor's message (with its file, if any) and keeps its status: Sending, then Sent or Failure. */
class SendMessageUseCase(private val messagesRepository: MessagesRepository) {
    /**
     * ChatViewModel.sendMessage gives MessagesUtil.sendMessage the same named values: the
     * conversation id as acknowledgementKey, the stored message's id as clientMessageId, null text
     * for shared files, and the extras' local file only when it exists.
     */
    suspend operator fun invoke(
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String,
        clientMessageId: String,
        message: String?,
        messageType: Message.Type,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        file: File?,
    ): SalesIQResult<Message?> = messagesRepository.sendMessage(
        acknowledgementKey, chatId, visitorId, clientMessageId, message, messageType, attachment, extras, file
    )
}
