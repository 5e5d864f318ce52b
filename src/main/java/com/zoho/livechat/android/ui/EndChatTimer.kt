package com.zoho.livechat.android.ui

import android.os.CountDownTimer
import com.zoho.livechat.android.ui.listener.EndChatTimerListener

/**
 * Counts down to the automatic end of a live chat, every [countDownInterval] ms, and reports the
 * seconds left (rounded up) to its listener.
 */
class EndChatTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    private var listener: EndChatTimerListener? = null

    fun addListener(listener: EndChatTimerListener) {
        this.listener = listener
    }

    override fun onTick(millisUntilFinished: Long) {
        listener?.onTick(((millisUntilFinished + 999) / 1000).toInt())
    }

    override fun onFinish() {
        listener?.onFinish()
    }
}
