package com.zoho.livechat.android.utils

import android.os.Build
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/**
 * The request log the visitor sends into the chat when the operator asks for it: the app and the device, the
 * connection, and the module's latest log lines (kept here by [addLog], at most [MAX_LINES]).
 */
object RequestLogUtil {

    private const val MAX_LINES = 100

    private val lines = LinkedList<String>()

    /** Keeps [line], stamped with the time, among the latest log lines. */
    @JvmStatic
    fun addLog(line: String) {
        // The date is formatted outside the lock with a new formatter each call, because
        // SimpleDateFormat cannot be shared between threads.
        val stamped = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(Date()) + " " + line
        synchronized(lines) {
            lines.addLast(stamped)
            // The oldest line goes first, so the 101st line pushes out the 1st.
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    /** The request log as text. */
    @JvmStatic
    fun requestlogstring(): String = buildString {
        val application = MobilistenInitProvider.application()
        // If the package lookup fails, the version is simply left out.
        val packageInfo = application?.let { runCatching { it.packageManager.getPackageInfo(it.packageName, 0) }.getOrNull() }
        // trimEnd drops the trailing space left when there is no version.
        appendLine("App: ${application?.packageName} ${packageInfo?.versionName ?: ""}".trimEnd())
        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("Internet: ${if (DeviceConfig.isConnectedToInternet()) "connected" else "not connected"}")
        appendLine("Log:")
        // The lock stops addLog on another thread from changing the list while it is iterated.
        synchronized(lines) { lines.forEach { appendLine(it) } }
    }.trimEnd()
}
