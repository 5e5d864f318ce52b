package com.zoho.livechat.android.api

import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shows the operator of the chat [chatId] what the visitor is typing: [text], the input as it stands (empty
 * when cleared), from the visitor's session [sid] (POST /predictmessagestatus). Nothing comes back; a failure is
 * only logged.
 */
class PredictMessageStatus(
    private val visitorId: String?,
    private val text: String,
    private val sid: String?,
    private val chatId: String?,
) {

    /**
     * Each call is launched on its own, so two quick calls may reach the server in either order.
     */
    fun request(): Job = MobilistenCoroutine.applicationScope.launch {
        val response = SalesIQHttpClient.post<Unit>(
            "/predictmessagestatus",
            mapOf(
                "screen_name" to identity(PreferenceKey.ScreenName),
                "visitor_chat_id" to visitorId,
                "session_id" to sid,
                "chat_id" to chatId,
                "text" to text,
            )
        )
        // Not retried. The next call sends the whole text again, not only what changed.
        if (!response.isSuccess) {
            LiveChatUtil.log(response.failure("The typing preview in $chatId"))
        }
    }
}
