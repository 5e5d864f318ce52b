/*
 * A single instance for the whole process that reads strings and one boolean from the module's
 * private SharedPreferences. Each string getter returns the stored value or null when the key is
 * absent.
 */
package com.zoho.livechat.android.modules.commonpreferences.data.local.entities

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey

/**
 * The stored preferences (the "siq_session" file): the visitor's identity, the app's ids and the settings.
 */
class CommonPreferencesLocalDataSource private constructor(application: Application) {

    /**
     * The file is opened once. Since the instance is shared, the Application of the first
     * getInstance call is the one used.
     */
    private val preferences: SharedPreferences =
        application.getSharedPreferences(DeviceConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A value stored under the key that is not a string makes getString throw ClassCastException,
     * which these getters pass on to the caller.
     */
    private fun get(key: PreferenceKey): String? = preferences.getString(key.key, null)

    fun getAppId(): String? = get(PreferenceKey.AppId)
    fun getScreenName(): String? = get(PreferenceKey.ScreenName)
    /** The visitor's id on the live link, sent as the visitor's alias. */
    fun getVisitorWmsId(): String? = get(PreferenceKey.VisitorWmsId)
    fun getSessionId(): String? = get(PreferenceKey.SessionId)
    fun getAVUID(): String? = get(PreferenceKey.AVUID)
    fun getCVUID(): String? = get(PreferenceKey.CVUID)
    fun getVisitorName(): String? = get(PreferenceKey.VisitorName)
    fun getVisitorEmail(): String? = get(PreferenceKey.VisitorEmail)
    fun getVisitorPhone(): String? = get(PreferenceKey.VisitorPhone)
    fun getZldp(): String? = get(PreferenceKey.Zldp)
    fun getZldt(): String? = get(PreferenceKey.Zldt)

    /**
     * Unlike the string getters, any exception, such as a non-boolean value under the key, becomes
     * a failed result. An absent key gives success with defVal.
     */
    fun getBoolean(key: PreferenceKey, defVal: Boolean): SalesIQResult<Boolean> =
        runCatching { preferences.getBoolean(key.key, defVal) }
            .fold({ SalesIQResult.success(it) }, { SalesIQResult.failure(it) })

    companion object {
        @Volatile
        private var instance: CommonPreferencesLocalDataSource? = null

        @JvmStatic
        fun getInstance(application: Application): CommonPreferencesLocalDataSource =
            instance ?: synchronized(this) {
                instance ?: CommonPreferencesLocalDataSource(application).also { instance = it }
            }
    }
}
