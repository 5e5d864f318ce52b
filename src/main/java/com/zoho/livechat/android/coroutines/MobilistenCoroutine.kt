package com.zoho.livechat.android.coroutines

import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

/** The module's coroutine scopes and locks. */
object MobilistenCoroutine {

    /** Lives as long as the app; a failing job is logged and does not cancel the others. */
    @JvmStatic
    val applicationScope: CoroutineScope by lazy {
        // The SupervisorJob keeps one failure from cancelling the other jobs, and the handler logs
        // what a job did not catch.
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, t -> LiveChatUtil.log(t) })
    }

    object MutexLock {
        /** Held while conversation and message rows are rewritten together. */
        @JvmStatic
        val conversationAndMessage = Mutex()
    }

    /** The wait of the chat screen for a triggered bot to start typing. */
    object Trigger {
        private var botTriggerTypingJob: Job? = null

        /** Keeps [job] as the wait, cancelling the wait kept before (only one chat screen waits). */
        @JvmStatic
        fun setBotTriggerTypingJob(job: Job) {
            val previous = botTriggerTypingJob
            botTriggerTypingJob = job
            // Setting the same job again keeps it running instead of cancelling it.
            if (previous !== job) previous?.cancel()
        }

        /** The wait kept last; null when there is none. */
        @JvmStatic
        fun getBotTriggerTypingJob(): Job? = botTriggerTypingJob
    }
}
