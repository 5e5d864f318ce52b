package com.zoho.livechat.android.api

import android.widget.Toast
import com.zoho.livechat.android.R
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sends the visitor's [rating] and [feedback] (either may be null) of the ended chat [chatId] (the visitor's id
 * in it: [visitorId]) to the server (POST /feedback), and tells the visitor whether it was sent.
 */
class ChatFeedback(
    private val chatId: String?,
    private val visitorId: String?,
    private val rating: Int?,
    private val feedback: String?,
) {

    /**
     * Runs in the application scope, so the request finishes even after the chat screen has
     * closed.
     */
    fun start(): Job = MobilistenCoroutine.applicationScope.launch {
        // A null rating or feedback is passed on as it is.
        val response = SalesIQHttpClient.post<Unit>(
            "/feedback",
            mapOf(
                "screen_name" to identity(PreferenceKey.ScreenName),
                "chat_id" to chatId,
                "visitor_chat_id" to visitorId,
                "rating" to rating,
                "feedback" to feedback,
            )
        )
        if (response.isSuccess) {
            // The visitor gets a toast in both outcomes. Only a failure is logged.
            MobilistenUtil.showToast(R.string.livechat_feedback_sent, Toast.LENGTH_SHORT)
        } else {
            LiveChatUtil.log(response.failure("Sending the feedback of $chatId"))
            MobilistenUtil.showToast(R.string.mobilisten_general_failure_error, Toast.LENGTH_SHORT)
        }
    }
}
