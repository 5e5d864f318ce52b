package com.zoho.livechat.android.ui

import android.os.CountDownTimer
import com.zoho.livechat.android.ui.listener.QueueTimerListener

/**
 * Counts down the estimated wait in the queue, every [countDownInterval] ms, and reports the
 * milliseconds left to its listener. Long.MAX_VALUE stands for a wait without end: it is capped
 * so that the timer's end time (now + millis) can't overflow into the past.
 */
class QueueTimer(millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture.coerceAtMost(Long.MAX_VALUE / 2), countDownInterval) {
    private var listener: QueueTimerListener? = null

    fun addListener(listener: QueueTimerListener) {
        this.listener = listener
    }

    override fun onTick(millisUntilFinished: Long) {
        listener?.onQueueTick(millisUntilFinished)
    }

    override fun onFinish() {
        listener?.onQueueFinish()
    }
}
