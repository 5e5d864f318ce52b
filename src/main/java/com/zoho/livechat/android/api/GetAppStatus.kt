package com.zoho.livechat.android.api

import com.google.gson.annotations.SerializedName
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.DepartmentEntity
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fetches whether an operator of the app [appId] is online, and its departments with the online state of each
 * (GET /appstatus), and stores them where LiveChatUtil.getEmbedStatus() (setting "embed_online") and
 * DepartmentsUtil read them; then the chat screen draws itself again ("refreshchat"). A failure keeps what was
 * stored before.
 */
class GetAppStatus(private val appId: String?) {

    private data class AppStatus(
        @SerializedName("embed_online") val embedOnline: Boolean?,
        @SerializedName("departments") val departments: List<DepartmentEntity>?,
    )

    fun start(): Job = MobilistenCoroutine.applicationScope.launch {
        val response = SalesIQHttpClient.get<AppStatus>(
            "/appstatus",
            mapOf("app_id" to appId, "screen_name" to identity(PreferenceKey.ScreenName))
        )
        val status = response.data
        /**
         * A success without a body also counts as a failure, and the stored values stay as they
         * were.
         */
        if (!response.isSuccess || status == null) {
            LiveChatUtil.log(response.failure("The app status of $appId"))
            return@launch
        }
        /**
         * An absent value leaves the stored embed_online unchanged. The same holds for departments
         * below.
         */
        status.embedOnline?.let { DeviceConfig.getPreferences()?.edit()?.putBoolean("embed_online", it)?.apply() }
        status.departments?.let { DepartmentsUtil.setDepartments(it) }
        /**
         * Broadcast after any successful answer, even one with both fields absent.
         */
        sendLiveChatBroadcast("refreshchat", null)
    }
}
