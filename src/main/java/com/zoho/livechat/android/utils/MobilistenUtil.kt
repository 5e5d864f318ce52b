package com.zoho.livechat.android.utils

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.annotation.StringRes
import com.zoho.livechat.android.provider.MobilistenInitProvider

object MobilistenUtil {

    /** Whether the application's current layout direction is right to left. */
    @JvmStatic
    fun isRtl(): Boolean =
        MobilistenInitProvider.application()?.resources?.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** Shows [message] as a toast from any thread. */
    @JvmStatic
    fun showToast(message: String, duration: Int) {
        // Without an application the toast is dropped silently.
        val application = MobilistenInitProvider.application() ?: return
        runOnMain { Toast.makeText(application, message, duration).show() }
    }

    /** Shows the string [res] as a toast from any thread. */
    @JvmStatic
    fun showToast(@StringRes res: Int, duration: Int) {
        val application = MobilistenInitProvider.application() ?: return
        runOnMain { Toast.makeText(application, res, duration).show() }
    }

    private fun runOnMain(block: () -> Unit) {
        // A toast needs a looper thread. On the main thread it shows at once, and from any other
        // thread it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    object File {

        /**
         * The MIME type of [uri]: what the content provider says for a content URI, otherwise the type of
         * the file extension; "application/octet-stream" when neither is known.
         */
        @JvmStatic
        fun getMimeType(uri: Uri?): String {
            if (uri == null) return DEFAULT_MIME_TYPE
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                // A null type from the resolver falls through to the extension lookup.
                MobilistenInitProvider.application()?.contentResolver?.getType(uri)?.let { return it }
            }
            // getFileExtensionFromUrl returns an empty string for some names. The text after the
            // last dot of the last path segment is used instead, or "" when there is no dot.
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                .takeIf { it.isNotEmpty() }
                ?: uri.lastPathSegment?.substringAfterLast('.', "")
            // The map's keys are lower case, so "JPG" becomes "jpg" and finds image/jpeg. An empty
            // extension finds nothing and gives the default.
            return extension?.lowercase()?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
                ?: DEFAULT_MIME_TYPE
        }

        private const val DEFAULT_MIME_TYPE = "application/octet-stream"
    }
}
