package com.zoho.livechat.android.api

import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Asks the server to e-mail the transcript of the chat [chatId] (the visitor's id in it: [visitorId]) to
 * [mails] (POST /transcriptemail). When the server refuses, [onError] gets the chat id and the error code (-1
 * when the server could not be reached).
 */
class ChatTranscriptEmailExport(
    private val chatId: String?,
    private val visitorId: String?,
    private val mails: MutableList<String?>,
    private val onError: (chid: String, errorcode: Int) -> Unit,
) {

    /**
     * Runs in the application scope. Success gives no callback.
     */
    fun start(): Job = MobilistenCoroutine.applicationScope.launch {
        // Null addresses are dropped before sending. A list of nulls only sends an empty list.
        val response = SalesIQHttpClient.post<Unit>(
            "/transcriptemail",
            mapOf(
                "screen_name" to identity(PreferenceKey.ScreenName),
                "chat_id" to chatId,
                "visitor_chat_id" to visitorId,
                "emails" to mails.filterNotNull(),
            )
        )
        if (!response.isSuccess) {
            LiveChatUtil.log(response.failure("E-mailing the transcript of $chatId"))
            // Without a chat id, onError is never called, and the failure is only logged.
            chatId?.let { onError(it, response.errorCode) }
        }
    }
}
