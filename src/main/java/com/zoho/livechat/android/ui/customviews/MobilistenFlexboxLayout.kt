/*
 * Places a text view (first child) and a second child view side by side when the container fits
 * after the text's last line, and otherwise drops the container to its own line below the text.
 * onMeasure measures the children through the parent class, compares the last line's width plus
 * the container's width against the width available, picks a case, and stores the container's size
 * and whether it sits alone on the last line in fields. onLayout reads those fields to pin the
 * text to the top and the container to the bottom end corner, mirrored for right-to-left layouts.
 * onMeasure must run before onLayout in each pass, and the children must keep this order.
 */
package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.ktx.isLessThanOrEquals
import java.text.Bidi

class MobilistenFlexboxLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    /**
     * Shared monitor for every lazy property below, so they all synchronize on one object.
     */
    private val lock = Unit
    /**
     * Resolved on first use and then cached; a first child that is not a TextView throws here.
     */
    private val textView by lazy(lock) { getChildAt(0) as TextView }
    private val containerView by lazy(lock) { getChildAt(1) }
    private var isRtlLayout = false
    private var isLtrText = false
    private var isLayoutAndTextDirectionDifferent = false

    private var containerWidth = 0
    private var containerHeight = 0
    private val fourDpInPixel by lazy(lock) { 4.dpToPx() }
    private val textViewLayoutParams by lazy(lock) { textView.layoutParams as LayoutParams }
    private val containerViewLayoutParams by lazy(lock) { containerView.layoutParams as LayoutParams }
    private var isContainerAloneInLastLine = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Runs first so the children have measured sizes and the text view has a laid-out line
        // count.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        // A zero size, as with an unspecified spec, keeps the measurement the parent class just
        // made.
        if (availableWidth.isLessThanOrEquals(0)) return

        // Bidi is computed from the text of each pass, so a reused view follows its new text.
        val bidi = Bidi(textView.text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        isRtlLayout = MobilistenUtil.isRtl()
        isLtrText = bidi.isLeftToRight
        // True when layout direction and the text's base direction disagree.
        isLayoutAndTextDirectionDifferent = (isRtlLayout && isLtrText) || (!isRtlLayout && !isLtrText)
        var desiredWidth: Int
        var desiredHeight: Int

        val maxWidth = maxWidth
        val isMaxWidthSet = maxWidth > 0 && maxWidth != Int.MAX_VALUE
        // Example: available 1080 px, no max width, 1080 px screen gives 734, then 702 after 16 px
        // padding on each side.
        var maxContentWidth = if(isMaxWidthSet) availableWidth.coerceAtMost(maxWidth) else availableWidth.coerceAtMost(chatMessageContainerWidth)
        maxContentWidth -= paddingLeft + paddingRight

        val horizontalPadding = paddingLeft + paddingRight
        val textViewWidth= textView.measuredWidth + textViewLayoutParams.leftMargin + textViewLayoutParams.rightMargin
        val textViewHeight = textView.measuredHeight + textViewLayoutParams.topMargin + textViewLayoutParams.bottomMargin

        containerWidth = containerView.measuredWidth + containerViewLayoutParams.leftMargin + containerViewLayoutParams.rightMargin
        containerHeight = containerView.measuredHeight + containerViewLayoutParams.topMargin + containerViewLayoutParams.bottomMargin

        val lastLineCount = textView.lineCount
        // Read only when lines exist, since the text layout is what reports the last line's width.
        val lastLineUsedWidth = if (lastLineCount > 0) textView.layout.getLineWidth(lastLineCount - 1) else 0f
        val verticalPadding = paddingTop + paddingBottom

        val isContainerWidthRequiresNewLine = (lastLineUsedWidth + containerWidth) > maxContentWidth
        // True when the container fits inside the empty tail of the text's own width, so it
        // overlaps that space without adding height.
        val isLessThanSingleLineTextOnly = (lastLineUsedWidth + containerWidth) < textViewWidth
        isContainerAloneInLastLine = false
        // With mixed directions and several lines, the container always goes below the text.
        if (isLayoutAndTextDirectionDifferent && lastLineCount > 1) {
            desiredWidth = horizontalPadding + textViewWidth
            desiredHeight = verticalPadding + (textViewHeight + containerHeight)
            isContainerAloneInLastLine = true
        }
        else {
            val isMultiLine = lastLineCount > 1
            when {
                isMultiLine && isLessThanSingleLineTextOnly -> {
                    desiredWidth = horizontalPadding + textViewWidth
                    desiredHeight = verticalPadding + textViewHeight
                }

                isMultiLine && isContainerWidthRequiresNewLine -> {
                    desiredWidth = horizontalPadding + textViewWidth
                    desiredHeight = verticalPadding + (textViewHeight + containerHeight)
                    isContainerAloneInLastLine = true
                }

                // A single line whose full width plus the container overflows also wraps the
                // container below.
                lastLineCount == 1 && (textViewWidth + containerWidth) > maxContentWidth -> {
                    desiredWidth = horizontalPadding + textViewWidth
                    desiredHeight = verticalPadding + (textViewHeight + containerHeight)
                    isContainerAloneInLastLine = true
                }

                else -> {
                    // Otherwise both fit on one row, so their widths add up.
                    desiredWidth = horizontalPadding + (textViewWidth + containerWidth)
                    desiredHeight = verticalPadding + textViewHeight
                }
            }
        }

        // Gives the container 4 dp of top padding only when it sits alone on the last line, and
        // zero bottom padding in every case.
        val adjustedPaddingTop = adjustTopPaddingIfContainerAloneInBottom(containerView)
        containerHeight += adjustedPaddingTop

        // The container's height, padding included, is a floor, and the added padding is then
        // counted once more.
        desiredHeight = (desiredHeight.coerceAtLeast(containerHeight)) + adjustedPaddingTop
        desiredWidth = desiredWidth.coerceAtLeast(minWidth)
        setMeasuredDimension(desiredWidth, desiredHeight)
        // Measures the children again with the final exact size so the parent class resolves its
        // constraints against it.
        super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY))
    }

    /**
     * Cap of 68% of the screen width used when no max width is set; it throws if the application
     * is not available.
     */
    private val chatMessageContainerWidth: Int
        get() = (MobilistenInitProvider.application()!!.resources.displayMetrics.widthPixels * 0.68).toInt()

    private fun adjustTopPaddingIfContainerAloneInBottom(view: View): Int {
        val topPadding = if (isContainerAloneInLastLine) fourDpInPixel.toInt() else 0
        view.setPadding(view.paddingLeft, topPadding, view.paddingRight, 0)
        return topPadding
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val parentView = parent as? ViewGroup
        // The parent's padding on the end side is also kept clear of the text.
        val parentEndPadding = if(isRtlLayout) parentView?.paddingLeft ?: 0 else parentView?.paddingRight ?: 0

        if (isRtlLayout) {
            val textViewLeftPadding = paddingLeft + parentEndPadding
            textView.layout(
                right - left - (textView.width + textViewLeftPadding),
                paddingTop,
                right - left - textViewLeftPadding,
                paddingTop + textView.height
            )
            // In right-to-left layouts the container goes to the bottom left corner.
            containerView.layout(
                paddingRight,
                bottom - top - paddingBottom - containerHeight,
                containerWidth + paddingLeft,
                bottom - top - paddingBottom
            )
        }
        else {
            val textViewRightPadding = paddingRight + parentEndPadding
            textView.layout(
                paddingLeft,
                paddingTop,
                right - left - textViewRightPadding,
                paddingTop + textView.height
            )

            // In left-to-right layouts the container is flush with the right and bottom padding,
            // using the height stored by onMeasure.
            containerView.layout(
                right - left - containerWidth - paddingRight,
                bottom - top - paddingBottom - containerHeight,
                right - left - paddingRight,
                bottom - top - paddingBottom
            )
        }
    }
}
