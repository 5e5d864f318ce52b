package com.zoho.livechat.android.comm

import com.google.gson.annotations.SerializedName
import com.zoho.livechat.android.api.identity
import com.zoho.livechat.android.api.failure
import com.zoho.livechat.android.api.sendLiveChatBroadcast
import com.zoho.livechat.android.api.visitorIdentity
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The live link (WMS) between the visitor and the server: what operators do reaches the visitor through it.
 *
 * [connect] announces the visitor (POST /live/connect); the link is [Status.CONNECTED] once the server answers.
 * It then fetches the visitor's events every second (GET /live/events, those after the last one handled,
 * whose id is kept in the setting "live_event_id") and hands each to the code that exists for it: the chat rows
 * (CursorUtility), the messages (MessagesUtil) and the chat screen ("receivelivechat" broadcasts). When a fetch
 * fails the visitor is announced again; when that fails too the link is [Status.DISCONNECTED], and the callers
 * connect again (LDChatConfig.connectToWMS).
 *
 * Events (JSON): `id` (rising), `type`, `time`, the chat (`chat_id`, `wms_chat_id`, `acknowledgement_key`),
 * and by type:
 * - "operator_joined" (`attender`, `is_bot` when it is the department's bot): the chat was taken, and is now live (status 2);
 * - "message" (`message`, a message as GET /messages gives it): the operator wrote;
 * - "chat_ended" (`attender`): the operator ended the chat (status 4), which gets the end info and feedback;
 * - "queue_position" (`current_position`, `average_response_time`): the waiting chat moved in its queue;
 * - "end_chat_timer" (`timer_end_time`, seconds from the event's time): the idle live chat ends after that countdown;
 * - "proactive_chat" (`department`, `attender`, `message`): an operator started a chat with the visitor
 *   (status 7, kept as the setting "proactive_chid") with that first message.
 */
object LiveChatAdapter {

    /**
     * The link goes DISCONNECTED, then CONNECTING, then CONNECTED. After each failed fetch it is
     * CONNECTING again until the visitor is announced.
     */
    enum class Status { DISCONNECTED, CONNECTING, CONNECTED }

    /**
     * This is both the pause between fetches and the pause between a failed fetch and the next
     * announce.
     */
    private const val POLL_INTERVAL_MILLIS = 1000L
    /**
     * Kept in the preferences, so events handled before the app restarts are not handled again.
     */
    private const val LAST_EVENT_ID = "live_event_id"

    private data class Connected(@SerializedName("last_event_id") val lastEventId: Long?)

    private data class User(
        @SerializedName("id") val id: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("is_bot") val isBot: Boolean?,
    )

    private data class Department(@SerializedName("id") val id: String?, @SerializedName("name") val name: String?)

    private data class Event(
        @SerializedName("id") val id: Long,
        @SerializedName("type") val type: String?,
        @SerializedName("time") val time: Long?,
        @SerializedName("chat_id") val chatId: String?,
        @SerializedName("wms_chat_id") val wmsChatId: String?,
        @SerializedName("acknowledgement_key") val acknowledgementKey: String?,
        @SerializedName("department") val department: Department?,
        @SerializedName("attender") val attender: User?,
        @SerializedName("current_position") val currentPosition: Int?,
        @SerializedName("average_response_time") val averageResponseTime: Long?,
        @SerializedName("message") val message: MessageResponse?,
        @SerializedName("timer_end_time") val timerEndTime: Int?,
    )

    /**
     * Written by the polling coroutine and read by getStatus from any thread.
     */
    @Volatile
    private var status = Status.DISCONNECTED

    @JvmStatic
    fun getStatus(): Status = status

    /** Opens the link, unless it is open or opening. */
    @JvmStatic
    fun connect() {
        // Checking and setting under one lock lets two concurrent calls start only one loop.
        synchronized(this) {
            if (status != Status.DISCONNECTED) return
            status = Status.CONNECTING
        }
        MobilistenCoroutine.applicationScope.launch {
            try {
                // A failed fetch announces the visitor again (the server may have started again, or
                // forgotten the visitor); the link is down once the server does not answer that.
                while (announce()) {
                    poll()
                    // Proactive joins are kept, not started, until the next announce answers
                    // (setJoinProActive starts them only when CONNECTED).
                    status = Status.CONNECTING
                    delay(POLL_INTERVAL_MILLIS)
                }
            } finally {
                // Also runs when the loop is cancelled or throws, so a later connect can start a
                // new loop.
                status = Status.DISCONNECTED
            }
        }
    }

    /** Announces the visitor; true once connected (the kept proactive join, if any, then starts). */
    private suspend fun announce(): Boolean {
        val response = SalesIQHttpClient.post<Connected>("/live/connect", visitorIdentity())
        if (!response.isSuccess) {
            LiveChatUtil.log(response.failure("Connecting the live link"))
            return false
        }
        // Events the server never gave (it has started again since): handle its events from the first.
        if (lastEventId() > (response.data?.lastEventId ?: 0)) setLastEventId(0)
        // This is the lock setJoinProActive takes, so a join is either kept and taken here or
        // started there, never both and never neither.
        val keptJoin = synchronized(LDChatConfig::class.java) {
            status = Status.CONNECTED
            LDChatConfig.getJoinProActive()?.also { LDChatConfig.setJoinProActive(null) }
        }
        // Started outside the lock.
        keptJoin?.start()
        return true
    }

    private suspend fun poll() {
        // Only a failed fetch ends this loop.
        while (true) {
            val response = SalesIQHttpClient.get<List<Event>>(
                "/live/events",
                mapOf("visitor_id" to identity(PreferenceKey.VisitorWmsId), "after" to lastEventId())
            )
            if (!response.isSuccess) {
                LiveChatUtil.log(response.failure("Fetching the live events"))
                return
            }
            // Sorted so the kept id is the highest one handled. An event that throws is logged and
            // still counted as handled, so it is not fetched again. A null list means no events.
            response.data.orEmpty().sortedBy { it.id }.forEach { event ->
                runCatching { handle(event) }.onFailure { LiveChatUtil.log(it) }
                // Stored after each event, not after the whole batch.
                setLastEventId(event.id)
            }
            delay(POLL_INTERVAL_MILLIS)
        }
    }

    /**
     * 0 before the app has started, which fetches every event.
     */
    private fun lastEventId(): Long = DeviceConfig.getPreferences()?.getLong(LAST_EVENT_ID, 0) ?: 0

    private fun setLastEventId(id: Long) {
        DeviceConfig.getPreferences()?.edit()?.putLong(LAST_EVENT_ID, id)?.apply()
    }

    private fun handle(event: Event) {
        // A proactive chat may not be stored yet, so it is handled before the lookup.
        if (event.type == "proactive_chat") {
            addProactiveChat(event)
            return
        }
        // By the server's chat id, or by the conversation id while the chat's start is still being stored.
        val chat = event.chatId?.let { LiveChatUtil.getChat(it) }
            ?: event.acknowledgementKey?.let { LiveChatUtil.getChatFromConvID(it) }
            ?: return
        val chatId = chat.chid ?: return
        val time = event.time ?: System.currentTimeMillis()
        // Unknown types do nothing but are still counted as handled.
        when (event.type) {
            "operator_joined" -> {
                chat.status = 2
                chat.isBotAttender = event.attender?.isBot == true
                setAttender(chat, event.attender)
                // The chat is no longer waiting, so its queue position is cleared.
                chat.queuePosition = 0
                CursorUtility.syncConversation(chat)
                sendLiveChatBroadcast("operatorjoined", chatId, "attender_name" to chat.attenderName)
            }
            "message" -> {
                addMessage(chat, event.message)
                CursorUtility.syncConversation(chat)
                sendLiveChatBroadcast("refreshchat", chatId)
            }
            "chat_ended" -> {
                chat.status = 4
                setAttender(chat, event.attender)
                chat.lastmsgtime = time
                CursorUtility.syncConversation(chat)
                sendLiveChatBroadcast("refreshchat", chatId)
                MessagesUtil.showEndInfoAndFeedbackMessage(MobilistenInitProvider.application(), chat, time, 0)
            }
            "queue_position" -> {
                ConversationsLocalDataSource().updateChatQueueDetails(chatId, event.currentPosition, event.averageResponseTime)
                sendLiveChatBroadcast("refreshchat", chatId)
            }
            "end_chat_timer" -> {
                chat.timerStartTime = time
                // A missing countdown is 0. The value is in seconds from the event's time: a time
                // of 5000 ms with 30 ends at 35000 ms.
                chat.timerEndTime = event.timerEndTime ?: 0
                CursorUtility.syncConversation(chat)
                sendLiveChatBroadcast("refreshchat", chatId)
            }
        }
    }

    private fun addProactiveChat(event: Event) {
        val chatId = event.chatId ?: return
        val conversationId = event.acknowledgementKey ?: return
        val time = event.time ?: System.currentTimeMillis()
        // A repeated event updates the stored chat instead of adding a second one. Only a new chat
        // gets status 7.
        val chat = LiveChatUtil.getChat(chatId) ?: SalesIQChat(conversationId, chatId, null, time, 7)
        chat.rchatid = event.wmsChatId
        chat.deptid = event.department?.id
        chat.departmentName = event.department?.name
        setAttender(chat, event.attender)
        // The first message's text becomes the chat's question.
        chat.question = event.message?.message?.text
        DeviceConfig.getPreferences()?.edit()?.putString("proactive_chid", chatId)?.apply()
        addMessage(chat, event.message)
        CursorUtility.syncConversation(chat)
        sendLiveChatBroadcast("refreshchat", chatId)
    }

    private fun setAttender(chat: SalesIQChat, attender: User?) {
        // A missing attender leaves the previous one in place.
        if (attender == null) return
        chat.attenderid = attender.id
        chat.attenderName = attender.name
        chat.attenderEmail = attender.email
    }

    /** Stores the operator's message in the chat, which counts it unread unless the chat screen shows it. */
    private fun addMessage(chat: SalesIQChat, response: MessageResponse?) {
        val chatId = chat.chid ?: return
        val message = response?.toDomainEntity(
            chat.convID, chat.visitorid, chatId, chat.rchatid, LiveChatUtil.isBotSender(response.sender)
        ) ?: return
        MessagesUtil.syncMessage(message)
        chat.lastmsgtime = message.time
        // Counted as unread unless the chat screen is live on this very chat.
        if (!(DeviceConfig.getChatUILive() && DeviceConfig.getLiveChatID() == chatId)) {
            chat.unreadCount = chat.unreadCount + 1
        }
    }
}
