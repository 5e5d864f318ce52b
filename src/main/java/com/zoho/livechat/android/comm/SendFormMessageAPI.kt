package com.zoho.livechat.android.comm

import com.google.gson.annotations.SerializedName
import com.zoho.livechat.android.R
import com.zoho.livechat.android.api.failure
import com.zoho.livechat.android.api.identity
import com.zoho.livechat.android.api.sendLiveChatBroadcast
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQFormMessage
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import java.util.Hashtable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends the visitor's answer [message] to the current step of the conversational pre-chat form of [chat]
 * (POST /formmessages): typed text, a department's name, "true"/"false" for a campaign, or "-" with the meta
 * `{type: skip}` for a skipped step. [messageId] is the id of the answer's stored message ("" when none was
 * stored); it is sent, or failed, with the answer.
 *
 * The server answers with what the form asks next, and the department the answers chose when they chose one
 * (kept in the chat). A next step becomes [SalesIQCache.getCurrentSalesIQFormMessage] and is added to the chat
 * as the form's message; when the form is complete the listener's onFormComplete gets the chat id, on the
 * main thread. A refusal tells the chat screen ("onInvalidOperation").
 */
class SendFormMessageAPI(
    private val chat: SalesIQChat?,
    private val avuid: String?,
    private val message: String?,
    private val messageId: String,
) {

    private data class FormAnswer(
        @SerializedName("complete") val complete: Boolean?,
        @SerializedName("form_message") val formMessage: SalesIQFormMessage?,
        @SerializedName("department") val department: Department?,
    ) {
        data class Department(@SerializedName("id") val id: String?, @SerializedName("name") val name: String?)
    }

    /**
     * meta and listener are read by start's coroutine, so set them before start. A null meta is
     * sent as it is.
     */
    private var meta: Hashtable<String, String>? = null
    private var listener: FormMessageAPIListener? = null

    fun setMeta(meta: Hashtable<String, String>) {
        this.meta = meta
    }

    fun setFormMessageAPIListener(listener: FormMessageAPIListener) {
        this.listener = listener
    }

    fun start(): Job = MobilistenCoroutine.applicationScope.launch {
        // With no chat, the request still goes out with null ids, and no message status changes.
        val chatId = chat?.chid
        val response = SalesIQHttpClient.post<FormAnswer>(
            "/formmessages",
            mapOf(
                "screen_name" to identity(PreferenceKey.ScreenName),
                "app_id" to identity(PreferenceKey.AppId),
                "visitor_id" to identity(PreferenceKey.VisitorWmsId),
                "avuid" to avuid,
                "chat_id" to chatId,
                "conversation_id" to chat?.convID,
                "department_id" to chat?.deptid,
                "message" to message,
                "message_id" to messageId,
                "meta" to meta,
            )
        )
        val answer = response.data
        if (!response.isSuccess || answer == null) {
            LiveChatUtil.log(response.failure("The form answer in $chatId"))
            // An empty messageId means no stored message, so there is no status to change.
            if (chatId != null && messageId.isNotEmpty()) {
                MessagesUtil.updateMessageStatus(chatId, messageId, Message.Status.Failure)
            }
            // Sent even when chatId is null.
            sendLiveChatBroadcast("onInvalidOperation", chatId)
            return@launch
        }
        if (chatId != null && messageId.isNotEmpty()) {
            MessagesUtil.updateMessageStatus(chatId, messageId, Message.Status.Sent)
        }
        // The stored chat is read again: the screen may have changed it since this answer was sent.
        val storedChat = chat?.convID?.let { LiveChatUtil.getChatFromConvID(it) } ?: chat
        // The department is replaced only when the answer gives an id. The name may still be null
        // then.
        if (storedChat != null && answer.department?.id != null) {
            storedChat.deptid = answer.department.id
            storedChat.departmentName = answer.department.name
            CursorUtility.syncConversation(storedChat)
        }
        val next = answer.formMessage
        // A complete form and an answer with no next step both end the form, and the cached step
        // is cleared. Without a chat id the listener is not told.
        if (answer.complete == true || next == null) {
            SalesIQCache.setCurrentSalesIQFormMessage(null)
            val completedChatId = storedChat?.chid ?: return@launch
            // The job waits while onFormComplete runs on the main thread.
            listener?.let { withContext(Dispatchers.Main) { it.onFormComplete(completedChatId) } }
        } else {
            // The step is cached before it is added, so the screen finds it when the refresh
            // arrives.
            SalesIQCache.setCurrentSalesIQFormMessage(next)
            storedChat?.let { addFormMessage(it, next) }
        }
    }

    /**
     * Adds the form's next step to the chat, as the chat screen shows a form message: the input is hidden where the
     * step is answered by a choice, and kept for a typed answer (a step with a validation), which the input checks.
     */
    private fun addFormMessage(chat: SalesIQChat, formMessage: SalesIQFormMessage) {
        val chatId = chat.chid ?: return
        val time = LDChatConfig.getServerTime()
        // A blank dname uses the form's default introduction name. That name is null before the
        // app has started.
        val name = formMessage.dname?.takeIf { it.isNotBlank() }
            ?: MobilistenInitProvider.application()?.getString(R.string.livechat_messages_prechatform_introduction_name)
        val message = Message.newInstance(
            convID = chat.convID,
            visitorId = chat.visitorid,
            chid = chatId,
            type = Message.Type.Text,
            status = Message.Status.Sent,
            time = time,
            messageId = time.toString(),
            text = formMessage.msg,
            addedAt = time,
            messageSyncedAt = time,
            sender = "form_sender",
            senderName = name,
            meta = formMessage.meta?.let { MessagesUtil.getMessageMetaForForm(it) }?.let { it.copy(hideInput = it.displayCard?.validation == null) },
        )
        MessagesUtil.syncMessage(message)
        sendLiveChatBroadcast("refreshchat", chatId)
    }
}
