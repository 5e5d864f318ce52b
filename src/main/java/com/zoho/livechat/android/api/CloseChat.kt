package com.zoho.livechat.android.api

import com.google.gson.annotations.SerializedName
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The visitor ends the live chat (POST /closechat). Once the server has ended it, the stored chat is ended
 * (status 4) and gets the end info and feedback messages; a refusal tells the chat screen
 * ("onInvalidOperation").
 */
class CloseChat {

    /**
     * ended_time may be missing from the answer.
     */
    private data class Closed(@SerializedName("ended_time") val endedTime: Long?)

    /** Ends the chat in which the visitor's id is [visitorId]. */
    fun request(visitorId: String?): Job = MobilistenCoroutine.applicationScope.launch {
        val response = SalesIQHttpClient.post<Closed>(
            "/closechat",
            mapOf("screen_name" to identity(PreferenceKey.ScreenName), "visitor_chat_id" to visitorId)
        )
        /**
         * Looked up whatever the outcome, so the failure broadcast carries the chat id when it is
         * stored.
         */
        val chat = chatOfVisitorId(visitorId)
        if (!response.isSuccess) {
            LiveChatUtil.log(response.failure("Ending the chat of $visitorId"))
            sendLiveChatBroadcast("onInvalidOperation", chat?.chid)
            return@launch
        }
        /**
         * With no stored chat, nothing local changes, even though the server has ended the chat.
         */
        if (chat == null) return@launch
        /**
         * The server's end time is used, or else the current server time.
         */
        val endedTime = response.data?.endedTime ?: LDChatConfig.getServerTime()
        /**
         * Status 4 marks the chat as ended.
         */
        chat.status = 4
        chat.lastmsgtime = endedTime
        CursorUtility.syncConversation(chat)
        /**
         * The screen is refreshed before the end info and feedback messages are added.
         */
        sendLiveChatBroadcast("refreshchat", chat.chid)
        MessagesUtil.showEndInfoAndFeedbackMessage(MobilistenInitProvider.application(), chat, endedTime, 0)
    }
}
