package com.zoho.livechat.android.api

import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tells the server that no operator took the waiting chat in which the visitor's id is [visitorId]
 * (POST /missedvisitor): [waitingTimeOver] when the waiting time ran out, false when the visitor ended the
 * chat before anyone joined. The server ends the chat as missed and answers with its missed-chat info
 * message, which is stored with the chat, now missed (status 3); a refusal tells the chat screen
 * ("onInvalidOperation").
 */
class MissedVisitor(private val visitorId: String?, private val waitingTimeOver: Boolean) {

    /**
     * Each call is its own request; nothing here retries it or waits for the returned Job.
     */
    fun request(): Job = MobilistenCoroutine.applicationScope.launch {
        val response = SalesIQHttpClient.post<MessageResponse>(
            "/missedvisitor",
            mapOf(
                "screen_name" to identity(PreferenceKey.ScreenName),
                "visitor_chat_id" to visitorId,
                "waiting_time_over" to waitingTimeOver,
            )
        )
        // The chat is looked up before the outcome is checked, so a refusal can still give the
        // screen the chat's id. The id is null when the visitor's chat is not stored.
        val chat = chatOfVisitorId(visitorId)
        if (!response.isSuccess) {
            LiveChatUtil.log(response.failure("Leaving the chat of $visitorId as missed"))
            sendLiveChatBroadcast("onInvalidOperation", chat?.chid)
            return@launch
        }
        // Without a stored chat or its id there is nothing to mark as missed, and the server's
        // answer is dropped.
        if (chat == null) return@launch
        val chatId = chat.chid ?: return@launch
        // With no message in the answer, the last message time stays as it was and the chat is
        // still marked missed.
        response.data?.toDomainEntity(chat.convID, chat.visitorid, chatId, chat.rchatid, false)?.let {
            MessagesUtil.syncMessage(it)
            chat.lastmsgtime = it.time
        }
        // 3 is the missed status.
        chat.status = 3
        CursorUtility.syncConversation(chat)
        sendLiveChatBroadcast("refreshchat", chatId)
    }
}
