@file:OptIn(ExperimentalContracts::class)

package com.zoho.salesiqembed.ktx

import android.app.Activity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

fun Int.isLessThanOrEquals(other: Int): Boolean = this <= other

/** Whether this is not null; called as `x.isNotNull()`, `x.isNotNull` or `isNotNull(x)`. */
@JvmName("isNotNullExtension")
fun Any?.isNotNull(): Boolean {
    // The contract lets the compiler smart-cast the receiver to non-null wherever this returned
    // true.
    contract { returns(true) implies (this@isNotNull != null) }
    return this != null
}

val Any?.isNotNull: Boolean
    /**
     * The JvmName values keep this getter and the extension function from clashing as same-named
     * static JVM methods.
     */
    @JvmName("isNotNullProperty") get() = this != null

fun isNotNull(value: Any?): Boolean {
    contract { returns(true) implies (value != null) }
    return value != null
}

/** Whether this is null; called as `x.isNull()`, `x.isNull` or `isNull(x)`. */
@JvmName("isNullExtension")
fun Any?.isNull(): Boolean {
    // A false result lets the compiler treat the receiver as non-null after the call.
    contract { returns(false) implies (this@isNull != null) }
    return this == null
}

val Any?.isNull: Boolean
    @JvmName("isNullProperty") get() = this == null

fun isNull(value: Any?): Boolean {
    contract { returns(false) implies (value != null) }
    return value == null
}

/** [json] as a [classOfT], or null when it doesn't parse. */
@JvmName("fromJsonSafeExtension")
fun <T> Gson.fromJsonSafe(json: JsonElement?, classOfT: Class<T>): T? =
    runCatching { fromJson(json, classOfT) }.getOrNull()

fun <T> fromJsonSafe(gson: Gson, json: JsonElement?, classOfT: Class<T>): T? = gson.fromJsonSafe(json, classOfT)

/** The number in this text, 0 for null or text that is not a number. */
fun String?.toLongOrZero(): Long = this?.trim()?.toLongOrNull() ?: 0L

fun emptyString(): String = ""

private val htmlEntities = mapOf(
    "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0"
)

/** [text] with its HTML character references (`&amp;`, `&#39;`, `&#x27;` ...) turned into characters. */
fun unEscapeHtml(text: String?): String? = text?.let {
    // Names missing from the map, such as "&copy;", are left as written in the text.
    Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);").replace(it) { match ->
        val name = match.groupValues[1]
        when {
            // "&#x27;" reads 27 as hex (39) and gives "'"; a number too large for an Int keeps the
            // reference as written.
            name.startsWith("#x") || name.startsWith("#X") -> name.substring(2).toIntOrNull(16)?.let { code -> String(Character.toChars(code)) }
            name.startsWith("#") -> name.substring(1).toIntOrNull()?.let { code -> String(Character.toChars(code)) }
            else -> htmlEntities[name]
        } ?: match.value
    }
}

/** Shows or hides the activity's status and navigation bars. */
fun changeStatusAndNavBarVisibility(activity: Activity?, show: Boolean) {
    val window = activity?.window ?: return
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    if (show) {
        controller.show(WindowInsetsCompat.Type.systemBars())
    } else {
        // Hidden bars come back for a moment on a swipe from the screen's edge, then hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}

/** The clock time of [time] (epoch millis), e.g. "3:05 PM". */
fun formattedTime(time: Long): String = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(time))
