package com.zoho.livechat.android.ui.listener

/**
 * Reports of ChatWaitingTimer, the count-down of how long the visitor waits for an operator.
 */
interface ChatWaitingTimerListener {
    /** [time] milliseconds are left. */
    fun onWaitingTimerTick(time: Long)

    /** The waiting time is up. */
    fun onWaitingTimerFinish()
}
