package com.zoho.livechat.android.api

import com.google.gson.annotations.SerializedName
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The visitor joins the chat [chid] an operator started (a proactive chat, conversation [convID]) with the
 * reply [question], stored as the message [questionTime] when the chat screen stored it
 * (POST /joinproactivechat). Once joined the chat is live (status 2) with the operator, holds the visitor's id
 * in it, and the question is stored as the server has it; the chat screen shows the operator
 * ("operatorjoined"). A refusal fails the question and tells the chat screen ("onInvalidOperation").
 * [SalesIQCache.isJoinProactiveRequested] is true while the request is in flight.
 */
class JoinProActiveChat(
    private val question: String?,
    private val questionTime: String?,
    private val chid: String?,
    private val convID: String?,
) {

    private data class Joined(
        /** The visitor's id in the chat. */
        @SerializedName("id") val id: String?,
        @SerializedName("chat_id") val chatId: String?,
        @SerializedName("wms_chat_id") val wmsChatId: String?,
        @SerializedName("reference_id") val referenceId: String?,
        @SerializedName("attender_id") val attenderId: String?,
        @SerializedName("attender_name") val attenderName: String?,
        @SerializedName("attender_email") val attenderEmail: String?,
        @SerializedName("question") val question: MessageResponse?,
    )

    fun start(): Job {
        /**
         * Set before the launch, so the flag is true as soon as start returns.
         */
        SalesIQCache.setJoinProactiveRequested(true)
        return MobilistenCoroutine.applicationScope.launch {
            try {
                join()
            } finally {
                // Cleared on success, failure, early return and cancellation alike.
                SalesIQCache.setJoinProactiveRequested(false)
            }
        }
    }

    private suspend fun join() {
        // An empty time counts as no message, so there is nothing to mark failed.
        val questionId = questionTime?.takeIf { it.isNotEmpty() }
        val response = SalesIQHttpClient.post<Joined>(
            "/joinproactivechat",
            visitorIdentity() + mapOf(
                "chat_id" to chid,
                "conversation_id" to convID,
                "question" to question,
                "question_id" to questionId,
            )
        )
        val joined = response.data
        if (!response.isSuccess || joined == null) {
            LiveChatUtil.log(response.failure("Joining the proactive chat $chid"))
            // The question is marked failed only when both the chat id and the message id are
            // known.
            if (chid != null && questionId != null) {
                MessagesUtil.updateMessageStatus(chid, questionId, Message.Status.Failure)
            }
            sendLiveChatBroadcast("onInvalidOperation", chid)
            return
        }
        // Found by chat id, else by conversation id. With neither, nothing is stored and no
        // broadcast is sent.
        val chat = LiveChatUtil.getChat(chid) ?: LiveChatUtil.getChatFromConvID(convID) ?: return
        // The server's chat id replaces the stored one and is used for the message and the
        // broadcast below.
        val chatId = joined.chatId ?: chat.chid
        chat.chid = chatId
        chat.visitorid = joined.id
        // These fields keep their stored values when the answer leaves them out.
        chat.rchatid = joined.wmsChatId ?: chat.rchatid
        joined.referenceId?.let { chat.visitid = it }
        chat.attenderid = joined.attenderId ?: chat.attenderid
        chat.attenderName = joined.attenderName ?: chat.attenderName
        chat.attenderEmail = joined.attenderEmail ?: chat.attenderEmail
        chat.question = question
        chat.status = 2
        // The message is mapped with the updated ids so it is stored under the new chat. The last
        // message time changes only when a question comes back.
        joined.question?.toDomainEntity(chat.convID, chat.visitorid, chatId, chat.rchatid, false)?.let {
            MessagesUtil.syncMessage(it)
            chat.lastmsgtime = it.time
        }
        // Written once, after every field is set.
        CursorUtility.syncConversation(chat)
        sendLiveChatBroadcast("operatorjoined", chatId, "attender_name" to chat.attenderName)
    }
}
