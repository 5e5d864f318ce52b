package com.zoho.livechat.android.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.zoho.livechat.android.api.GetAppStatus
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.utils.LiveChatUtil
import java.util.UUID

/**
 * The module's start-up provider: Android creates it before Application.onCreate, so it keeps the
 * application for code that has no context of its own, and makes the visitor's identity and the app's ids
 * the first time the app starts.
 */
class MobilistenInitProvider : ContentProvider() {

    /**
     * Runs on the main thread before Application.onCreate, so work here delays app start.
     */
    override fun onCreate(): Boolean {
        application = context?.applicationContext as? Application
        // Comes before register and the server calls, so the ids are already stored when those
        // run.
        createIdentityIfAbsent()
        application?.let { com.zoho.livechat.android.SalesIQApplicationManager.register(it) }
        // Which operators and departments are online comes from the server.
        GetAppStatus(LiveChatUtil.getAppID()).start()
        // So is the pre-chat form, when forms are on: the chat screen's first send reads it.
        if (LiveChatUtil.isFormEnabled()) LiveChatUtil.syncFormConfiguration {}
        return true
    }

    /**
     * Stores, where absent, the app id, the screen name ("livechat"), the visitor's live-link id, the
     * session id and the visitor's avuid and cvuid: random UUIDs, kept across starts.
     */
    private fun createIdentityIfAbsent() {
        // Without preferences nothing is stored, and every key is tried again on the next start.
        val preferences = DeviceConfig.getPreferences() ?: return
        val editor = preferences.edit()
        fun putIfAbsent(key: PreferenceKey, value: () -> String) {
            // An empty stored value counts as absent and is replaced. The value is made only when
            // needed, so an existing id is never regenerated.
            if (preferences.getString(key.key, null).isNullOrEmpty()) editor.putString(key.key, value())
        }
        putIfAbsent(PreferenceKey.AppId) { UUID.randomUUID().toString() }
        putIfAbsent(PreferenceKey.ScreenName) { "livechat" }
        putIfAbsent(PreferenceKey.VisitorWmsId) { UUID.randomUUID().toString() }
        putIfAbsent(PreferenceKey.SessionId) { UUID.randomUUID().toString() }
        putIfAbsent(PreferenceKey.AVUID) { UUID.randomUUID().toString() }
        putIfAbsent(PreferenceKey.CVUID) { UUID.randomUUID().toString() }
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply()
    }

    /**
     * The provider serves no data; its only work is in onCreate.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        /**
         * Set once in onCreate. It is null before that, or when the context is not an Application.
         */
        private var application: Application? = null

        @JvmStatic
        fun application(): Application? = application
    }
}
