/*
 * Every call goes through post or get, which pass the generic answer type to request. request runs
 * on the IO dispatcher, reads the base URL, builds the query and the JSON body, sends the call and
 * turns the answer into a SalesIQResponse. Each call opens its own connection and closes it again.
 * Apart from the module's shared Gson, calls share no state.
 */
package com.zoho.livechat.android.modules.common.data.remote

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Sends one request with a JSON body to the server whose base URL is the "server_url" setting, and reads the
 * JSON answer: the data on success (HTTP 2xx), otherwise `{"error": {"code", "message"}}`. Every failure (no
 * URL, no connection, an HTTP error) comes back as a failed [SalesIQResponse].
 */
internal object SalesIQHttpClient {

    /**
     * Used for both the connect and the read timeout, so each phase can wait about 15 seconds. A
     * timeout is an IOException, which becomes a failed response below.
     */
    private const val TIMEOUT_MILLIS = 15_000

    /**
     * Because T is reified, the TypeToken keeps the full generic type (for example List<String>),
     * and Gson parses the body into it.
     */
    suspend inline fun <reified T> post(path: String, body: Any): SalesIQResponse<T> =
        request("POST", path, emptyMap(), body, object : TypeToken<T>() {}.type)

    suspend inline fun <reified T> get(path: String, query: Map<String, Any?>): SalesIQResponse<T> =
        request("GET", path, query, null, object : TypeToken<T>() {}.type)

    /** Encodes an id for use as a path segment. */
    fun segment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    @PublishedApi
    internal suspend fun <T> request(
        method: String,
        path: String,
        query: Map<String, Any?>,
        body: Any?,
        type: Type,
    ): SalesIQResponse<T> = withContext(Dispatchers.IO) {
        val baseUrl = DeviceConfig.getPreferences()?.getString(PreferenceKey.ServerUrl.key, null)
        if (baseUrl.isNullOrEmpty()) {
            return@withContext SalesIQResponse<T>(
                isSuccess = false,
                error = SalesIQResponse.Error(cause = IOException("No server URL is set (${PreferenceKey.ServerUrl.key})"))
            )
        }
        // Entries with null values are dropped. Values are URL-encoded through toString, but keys
        // are not. For example, a=1, b=null, c="x y" gives "a=1&c=x+y".
        val queryString = query.filterValues { it != null }.entries.joinToString("&") { (key, value) ->
            key + "=" + URLEncoder.encode(value.toString(), "UTF-8")
        }
        // Trailing slashes of the base URL are trimmed, because every path here starts with "/"
        // and would otherwise give "//".
        val url = baseUrl.trimEnd('/') + path + if (queryString.isEmpty()) "" else "?$queryString"
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(DataModule.gson.toJson(body).toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                // errorStream can be null, for example when the server sends no body, and then the
                // text is empty.
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                if (status in 200..299) {
                    @Suppress("UNCHECKED_CAST")
                    val data = if (type == Unit::class.java) Unit as T else DataModule.gson.fromJson<T>(text, type)
                    SalesIQResponse(isSuccess = true, data = data)
                } else {
                    // The server's error body is used only if it parses and has an "error" field.
                    // Otherwise a 404 on GET /x, for example, gets code 404 and message "HTTP 404
                    // GET /x".
                    val errorResponse = try {
                        DataModule.gson.fromJson(text, SalesIQResponse.Error.ErrorResponse::class.java)
                    } catch (e: JsonParseException) {
                        null
                    }?.takeIf { it.error != null }
                        ?: SalesIQResponse.Error.ErrorResponse(
                            SalesIQResponse.Error.ErrorResponse.Error(status, "HTTP $status $method $path")
                        )
                    SalesIQResponse(isSuccess = false, error = SalesIQResponse.Error(errorResponse = errorResponse))
                }
            } finally {
                // Runs on every outcome, including the exceptions that the outer catches turn into
                // failures.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Network failures (no host, refused connection, timeout) end here. Exception types
            // other than IOException and JsonParseException are not caught and reach the caller.
            SalesIQResponse(isSuccess = false, error = SalesIQResponse.Error(cause = e))
        } catch (e: JsonParseException) {
            SalesIQResponse(isSuccess = false, error = SalesIQResponse.Error(cause = e))
        }
    }
}
