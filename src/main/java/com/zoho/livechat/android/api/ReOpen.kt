package com.zoho.livechat.android.api

import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reopens the ended chat [chatId] (the visitor's id in it: [visitorId]) with the visitor's new [message], the
 * stored reopen question [questionId] (POST /reopen). The chat then waits for an operator again, as a new chat
 * does: the question is sent, and the chat gets its place in the queue or its waiting timer. When the server
 * refuses, the question has failed and [onError] gets the chat id and the error code (-1 when the server could
 * not be reached).
 */
class ReOpen(
    private val message: String,
    private val visitorId: String?,
    private val questionId: String,
    private val chatId: String?,
    private val onError: (chatId: String, code: Int) -> Unit,
) {

    fun request(): Job = MobilistenCoroutine.applicationScope.launch {
        val response = SalesIQHttpClient.post<ConversationResponse>(
            "/reopen",
            mapOf(
                "screen_name" to identity(PreferenceKey.ScreenName),
                "visitor_chat_id" to visitorId,
                "chat_id" to chatId,
                "question" to message,
                "question_id" to questionId,
            )
        )
        // Without a chat id there is no stored question to mark, so the answer is dropped and
        // onError is never called.
        if (chatId == null) return@launch
        val reopened = response.data
        // A success without a body counts as a refusal, because the queue details come from the
        // body.
        if (!response.isSuccess || reopened == null) {
            LiveChatUtil.log(response.failure("Reopening the chat $chatId"))
            MessagesUtil.updateMessageStatus(chatId, questionId, Message.Status.Failure)
            onError(chatId, response.errorCode)
            return@launch
        }
        // The question is marked sent before the chat is read, so it shows as sent even when the
        // chat is no longer stored.
        MessagesUtil.updateMessageStatus(chatId, questionId, Message.Status.Sent)
        val chat = LiveChatUtil.getChat(chatId) ?: return@launch
        // The queue type is compared ignoring case. Otherwise the waiting timer restarts, but only
        // when a waiting time is set (above 0). With none set, neither is updated.
        if (reopened.queueType.equals("chat", true)) {
            ConversationsLocalDataSource().updateChatQueueDetails(chatId, reopened.currentPosition, reopened.averageResponseTime)
        } else if (LiveChatUtil.getEmbedWaitingTime() > 0) {
            // The timer counts from the reopen, not from the chat's first start.
            chat.waitingTimerStartTime = LDChatConfig.getServerTime()
            CursorUtility.syncConversation(chat)
        }
        sendLiveChatBroadcast("refreshchat", chatId)
    }
}
