package com.zoho.livechat.android.api

import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Asks the server to hand the bot's chat [chatId] (the visitor's id in it: [visitorId]) to an operator of the
 * department [deptId] (POST /chattransfer). [callback] gets the chat id and null once the server has handed it
 * over, or the error code when it refused (-1 when it could not be reached). The operator's join reaches the
 * chat through the live link.
 */
class ChatTransfer(
    private val visitorId: String?,
    private val deptId: String?,
    private val chatId: String?,
    private val callback: (chatId: String?, errorCode: Int?) -> Unit,
) {

    /**
     * The callback runs exactly once per request, in the application scope.
     */
    fun request(): Job = MobilistenCoroutine.applicationScope.launch {
        val response = SalesIQHttpClient.post<Unit>(
            "/chattransfer",
            mapOf(
                "screen_name" to identity(PreferenceKey.ScreenName),
                "visitor_chat_id" to visitorId,
                "department_id" to deptId,
                "chat_id" to chatId,
            )
        )
        if (response.isSuccess) {
            // A null error code means the server accepted the transfer.
            callback(chatId, null)
        } else {
            LiveChatUtil.log(response.failure("The chat transfer of $chatId"))
            // The error code is -1 when the server never answered.
            callback(chatId, response.errorCode)
        }
    }
}
