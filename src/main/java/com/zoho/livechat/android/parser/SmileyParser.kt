package com.zoho.livechat.android.parser

import android.text.SpannableStringBuilder

/**
 * Turns the text emoticons of a message (":)", ";-)", "<3" ...) into emoji. An emoticon is replaced only
 * where it stands alone: at the start or end of the text or next to white space.
 */
class SmileyParser private constructor() {

    /**
     * Longest keys first, so an emoticon that starts with a shorter one is tried before it. The
     * lookarounds need start, end or white space on both sides, so "a:)" and ":))" stay as text.
     * Regex.escape keeps "(", ")" and "|" literal.
     */
    private val pattern = Regex(
        "(?<=^|\\s)(" + SMILEYS.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) } + ")(?=$|\\s)"
    )

    /** [text] with its emoticons replaced by emoji, keeping the spans of the rest; "" for null. */
    fun addSmileySpans(text: CharSequence?): CharSequence {
        if (text.isNullOrEmpty()) return ""
        val matches = pattern.findAll(text).toList()
        if (matches.isEmpty()) return text
        val builder = SpannableStringBuilder(text)
        // From the end, so that earlier ranges stay where they are.
        for (match in matches.asReversed()) {
            // range.last is inclusive. In "hi :)" the match covers 3..4, so this is replace(3, 5,
            // ...).
            builder.replace(match.range.first, match.range.last + 1, SMILEYS.getValue(match.value))
        }
        return builder
    }

    companion object {

        private val SMILEYS = mapOf(
            ":)" to "\uD83D\uDE42", ":-)" to "\uD83D\uDE42",
            ":(" to "\uD83D\uDE41", ":-(" to "\uD83D\uDE41",
            ":D" to "\uD83D\uDE03", ":-D" to "\uD83D\uDE03",
            ";)" to "\uD83D\uDE09", ";-)" to "\uD83D\uDE09",
            ":P" to "\uD83D\uDE1B", ":-P" to "\uD83D\uDE1B", ":p" to "\uD83D\uDE1B", ":-p" to "\uD83D\uDE1B",
            ":O" to "\uD83D\uDE2E", ":-O" to "\uD83D\uDE2E", ":o" to "\uD83D\uDE2E", ":-o" to "\uD83D\uDE2E",
            ":'(" to "\uD83D\uDE22", ":|" to "\uD83D\uDE10", ":-|" to "\uD83D\uDE10",
            "<3" to "\u2764\uFE0F", "</3" to "\uD83D\uDC94",
        )

        @Volatile
        private var instance: SmileyParser? = null

        @JvmStatic
        fun getInstance(): SmileyParser =
            instance ?: synchronized(this) { instance ?: SmileyParser().also { instance = it } }
    }
}
