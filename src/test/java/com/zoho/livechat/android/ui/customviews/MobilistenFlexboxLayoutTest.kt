/*
 * Checks with Robolectric how MobilistenFlexboxLayout places a 300 by 20 px view after a
 * wrap-content text. If both fit on the text's last line, the view sits beside the text; if not,
 * it drops below with top padding. Switching texts back and forth shows that padding is undone.
 * Laying out at an offset, then right to left, checks the children's edges.
 */
package com.zoho.livechat.android.ui.customviews

import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The xhdpi qualifier makes 1 dp equal 2 px, so 360 dp gives 720 px and 4 dp gives 8 px.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MobilistenFlexboxLayoutTest {

    @Test
    fun containerGoesInlineWhenTheLastLineLeavesRoomAndBelowWhenNot() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.installProviders(app)
        val layout = MobilistenFlexboxLayout(app)
        val text = TextView(app)
        val container = View(app)
        layout.addView(text, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT))
        layout.addView(container, ConstraintLayout.LayoutParams(300, 20))
        // 68% of the 720 px screen (489 px) is the widest a bubble gets.
        fun measure(value: String) {
            text.text = value
            // An UNSPECIFIED height lets the layout report its content height.
            layout.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        }

        measure("Hi")
        // Inline: the width is the text plus 300 and the height only the text's.
        assertEquals(text.measuredWidth + 300, layout.measuredWidth)
        assertEquals(text.measuredHeight, layout.measuredHeight)
        assertEquals(0, container.paddingTop)

        measure("A line too long for the time")
        // The text stays on one line, but with the 300 px view it overflows 489, so the view must
        // wrap below.
        assertEquals(1, text.lineCount)
        assertTrue(text.measuredWidth + 300 > 489)
        assertEquals(text.measuredWidth, layout.measuredWidth)
        assertEquals(8, container.paddingTop) // 4 dp
        // Stacked height: text, the 20 px view, then the 8 px padding.
        assertEquals(text.measuredHeight + 20 + 8, layout.measuredHeight)

        measure("Hi")
        // The padding must reset, or the inline case would keep a stale gap.
        assertEquals(0, container.paddingTop)
        assertEquals(text.measuredHeight, layout.measuredHeight)

        // Children are placed in the layout's own coordinates, wherever the layout sits in its parent.
        layout.layout(100, 0, 100 + layout.measuredWidth, layout.measuredHeight)
        assertEquals(layout.measuredWidth, text.right)
        assertEquals(layout.measuredWidth, container.right)
        // Right to left, the text keeps to the layout's own right edge and the container to its left.
        RuntimeEnvironment.setQualifiers("+ldrtl")
        measure("Hi")
        layout.layout(100, 0, 100 + layout.measuredWidth, layout.measuredHeight)
        assertEquals(layout.measuredWidth, text.right)
        // A right edge of 300 means the 300 px view starts at the layout's left edge, 0.
        assertEquals(300, container.right)
    }
}
