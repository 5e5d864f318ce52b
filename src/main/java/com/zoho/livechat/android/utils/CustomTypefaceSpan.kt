package com.zoho.livechat.android.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Draws its text in [typeface], keeping the style (bold, italic) of the text it spans. A null typeface changes nothing. */
class CustomTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {

    /**
     * Applied when drawing and when measuring, so the measured width matches the drawn text.
     */
    override fun updateDrawState(paint: TextPaint) = apply(paint)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    private fun apply(paint: Paint) {
        val newTypeface = typeface ?: return
        val oldStyle = paint.typeface?.style ?: Typeface.NORMAL
        // The styles the old typeface had but the new one lacks. For example, an old BOLD_ITALIC
        // (3) with a new BOLD (1) leaves ITALIC (2), which is then faked.
        val missingStyle = oldStyle and newTypeface.style.inv()
        if (missingStyle and Typeface.BOLD != 0) paint.isFakeBoldText = true
        // A leftward skew draws the missing italic.
        if (missingStyle and Typeface.ITALIC != 0) paint.textSkewX = -0.25f
        paint.typeface = newTypeface
    }
}
