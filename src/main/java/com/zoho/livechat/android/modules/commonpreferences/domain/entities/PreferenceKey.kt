package com.zoho.livechat.android.modules.commonpreferences.domain.entities

/**
 * The keys of the module's stored preferences (DeviceConfig.getPreferences()), with the name each is
 * stored under.
 */
enum class PreferenceKey(val key: String) {
    /**
     * These names are the stored keys. Renaming one loses any value already saved under the old
     * name.
     */
    ServerUrl("server_url"),
    AppId("app_id"),
    ScreenName("screen_name"),
    VisitorWmsId("visitor_wms_id"),
    SessionId("session_id"),
    AVUID("avuid"),
    CVUID("cvuid"),
    VisitorName("visitor_name"),
    VisitorEmail("visitor_email"),
    VisitorPhone("visitor_phone"),
    Zldp("zldp"),
    Zldt("zldt"),
    IsLoggerEnabled("is_logger_enabled"),
}
