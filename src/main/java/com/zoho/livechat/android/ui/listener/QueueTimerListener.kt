package com.zoho.livechat.android.ui.listener

/**
 * Reports of QueueTimer, the count-down of the estimated wait in the queue.
 */
interface QueueTimerListener {
    /** [timeMillis] milliseconds are left. */
    fun onQueueTick(timeMillis: Long)

    /** The estimated wait has run out. */
    fun onQueueFinish()
}
