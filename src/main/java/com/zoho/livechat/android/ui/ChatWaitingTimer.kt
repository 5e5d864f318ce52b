package com.zoho.livechat.android.ui

import android.os.CountDownTimer
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener

/**
 * Counts down how long the visitor waits for an operator, every [countDownInterval] ms, and
 * reports the milliseconds left to its listener.
 */
class ChatWaitingTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    private var listener: ChatWaitingTimerListener? = null

    fun addListener(listener: ChatWaitingTimerListener) {
        this.listener = listener
    }

    override fun onTick(millisUntilFinished: Long) {
        listener?.onWaitingTimerTick(millisUntilFinished)
    }

    override fun onFinish() {
        listener?.onWaitingTimerFinish()
    }
}
