package com.zoho.livechat.android.utils

import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQForm
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.config.DeviceConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's pre-chat form, fetched from the server (GET /form) into [SalesIQCache]. */
internal object FormConfiguration {

    /** Fetches the form; a failure keeps the form fetched before. Then runs [onDone] on the main thread. */
    @JvmStatic
    fun sync(onDone: Runnable) {
        // Returns at once; the fetch runs in the application scope, not tied to any screen.
        MobilistenCoroutine.applicationScope.launch {
            val preferences = DeviceConfig.getPreferences()
            val response = SalesIQHttpClient.get<SalesIQForm>(
                "/form",
                mapOf(
                    "screen_name" to preferences?.getString(PreferenceKey.ScreenName.key, null),
                    "app_id" to preferences?.getString(PreferenceKey.AppId.key, null),
                )
            )
            // Only a successful response replaces the cached form. A failed fetch leaves the
            // earlier form in use.
            if (response.isSuccess) {
                SalesIQCache.setSalesIQForm(response.data)
            } else {
                // An error may carry no cause; a plain Throwable still gives the request log an
                // entry.
                LiveChatUtil.log(response.error?.cause ?: Throwable("The form could not be fetched"))
            }
            // onDone always runs, after a success or a failure, and after the cache is written, so
            // it sees the new form.
            withContext(Dispatchers.Main) { onDone.run() }
        }
    }
}
