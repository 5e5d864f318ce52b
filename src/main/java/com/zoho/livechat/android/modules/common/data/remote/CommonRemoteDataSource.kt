package com.zoho.livechat.android.modules.common.data.remote

import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse

/**
 * Server calls shared by every module.
 */
class CommonRemoteDataSource {

    /**
     * Sends a debug or exception log line of this screen name (POST /debuglogs), e.g.
     * `logDebugInfo(screenName, "type" to "exception", "message" to message)`.
     */
    suspend fun logDebugInfo(screenName: String, vararg info: Pair<String, String>): SalesIQResponse<Unit> =
        SalesIQHttpClient.post(
            "/debuglogs",
            mapOf(
                "screen_name" to screenName,
                "info" to info.toMap()
            )
        )
}
