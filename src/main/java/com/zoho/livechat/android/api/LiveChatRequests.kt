package com.zoho.livechat.android.api

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract

/*
 * What the request classes of this package (and of comm) share: the visitor's identity as stored at start,
 * the chats table look-up by the visitor's id in a chat, and the "receivelivechat" broadcasts ChatFragment
 * handles.
 */

/** The stored identity value of [key]; null before the identity is made. */
internal fun identity(key: PreferenceKey): String? = DeviceConfig.getPreferences()?.getString(key.key, null)

/** The visitor as the server knows it: the app's and the visitor's ids, and the name, e-mail and phone given. */
internal fun visitorIdentity(): Map<String, String?> = mapOf(
    "screen_name" to identity(PreferenceKey.ScreenName),
    "app_id" to identity(PreferenceKey.AppId),
    "visitor_id" to identity(PreferenceKey.VisitorWmsId),
    "session_id" to identity(PreferenceKey.SessionId),
    "avuid" to identity(PreferenceKey.AVUID),
    "cvuid" to identity(PreferenceKey.CVUID),
    "name" to identity(PreferenceKey.VisitorName),
    "email" to identity(PreferenceKey.VisitorEmail),
    "phone" to identity(PreferenceKey.VisitorPhone),
)

/** The stored chat whose visitor id (the visitor's id in that chat, its VISITORID) is [visitorId]. */
internal fun chatOfVisitorId(visitorId: String?): SalesIQChat? {
    // A null id matches no chat, so no query is made.
    if (visitorId == null) return null
    // Only the first matching row is read. use closes the cursor on every path.
    CursorUtility.query("${ZohoLDContract.ChatConversation.VISITORID}=?", arrayOf(visitorId)).use { cursor ->
        return if (cursor != null && cursor.moveToFirst()) SalesIQChat(cursor) else null
    }
}

/**
 * Sends the local broadcast "receivelivechat" with the extra "message" [message], "chid" [chatId] when given,
 * and [extras].
 */
internal fun sendLiveChatBroadcast(message: String, chatId: String?, vararg extras: Pair<String, String?>) {
    // Before the module starts, nothing is sent.
    val application = MobilistenInitProvider.application() ?: return
    val intent = Intent("receivelivechat")
    intent.putExtra("message", message)
    // The chid extra is left out entirely when null.
    chatId?.let { intent.putExtra("chid", it) }
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    // A local broadcast stays inside the app's process.
    LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
}

/** The server's error code of a failed call, -1 when the call failed before the server answered. */
internal val SalesIQResponse<*>.errorCode: Int get() = error?.code ?: -1

/** What a failed call tells of its failure, for the log. */
internal fun SalesIQResponse<*>.failure(what: String): Throwable =
    Throwable("$what failed: ${error?.cause?.message ?: "no cause"}", error?.cause)
