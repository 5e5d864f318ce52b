package com.zoho.livechat.android.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.R

/** Colours and shapes from the screen's theme. */
object ResourceUtil {

    /** The colour the theme of [context] gives [attr]; transparent without a context or when the theme does not set it. */
    @JvmStatic
    fun getColorAttribute(context: Context?, @AttrRes attr: Int): Int {
        val theme = context?.theme ?: return Color.TRANSPARENT
        val value = TypedValue()
        if (!theme.resolveAttribute(attr, value, true)) return Color.TRANSPARENT
        // With references resolved, a non-zero resourceId names a colour resource, which
        // ContextCompat reads. Otherwise data holds the literal colour.
        return if (value.resourceId != 0) {
            ContextCompat.getColor(context, value.resourceId)
        } else {
            value.data
        }
    }

    /** "DARK" when the theme of [context] is a dark one, "LIGHT" otherwise; null without a context. */
    @JvmStatic
    fun getThemeName(context: Context?): String? {
        val theme = context?.theme ?: return null
        val value = TypedValue()
        // A theme without isLightTheme counts as light. Any non-zero data means true.
        val isLight = !theme.resolveAttribute(R.attr.isLightTheme, value, true) || value.data != 0
        return if (isLight) "LIGHT" else "DARK"
    }

    /** The accent colour of the theme of [context]. */
    @JvmStatic
    fun fetchAccentColor(context: Context?): Int = getColorAttribute(context, R.attr.colorAccent)

    /** A filled shape in [color]; [shape] is a [GradientDrawable] shape (0 rectangle, 1 oval). */
    @JvmStatic
    fun getBackgroundShape(shape: Int, color: Int): Drawable = GradientDrawable().apply {
        this.shape = shape
        setColor(color)
    }
}
