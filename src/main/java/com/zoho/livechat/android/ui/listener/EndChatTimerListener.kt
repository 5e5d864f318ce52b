package com.zoho.livechat.android.ui.listener

/**
 * Reports of EndChatTimer, the count-down to the automatic end of a live chat.
 */
interface EndChatTimerListener {
    /** [time] seconds are left. */
    fun onTick(time: Int)

    /** The time is up. */
    fun onFinish()
}
