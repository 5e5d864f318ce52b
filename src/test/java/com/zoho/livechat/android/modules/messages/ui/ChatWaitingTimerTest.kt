/*
 * Sets a 60-second waiting time and sends a first message. It then advances the main looper past
 * that time and checks that the unanswered chat turns missed, both on screen and on the stub
 * server.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.os.Looper
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.stubs.LiveChatServer.ChatStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A chat no operator takes within the waiting time is missed. */
@RunWith(RobolectricTestRunner::class)
class ChatWaitingTimerTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    /**
     * commit() writes the preference synchronously, so the value is stored before open() is
     * called.
     */
    private fun setWaitingTime(seconds: Long) =
        DeviceConfig.getPreferences()!!.edit().putLong("embed_waiting_time", seconds).commit()

    @Test
    fun theWaitingTimerRunningOutLeavesTheChatMissed() {
        setWaitingTime(60)
        val activity = screen.open().get()
        screen.send(activity, "Hello?")
        screen.waitUntil { screen.chatFragment(activity).waitingTimer != null }
        assertEquals(ChatStatus.Waiting, screen.server.chat("chat_1")!!.status)

        // 61 seconds is one more than the 60 set above, so the waiting timer has run out by the
        // time the looper stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        screen.waitUntil { screen.rowTexts(activity).contains(activity.getString(R.string.livechat_messages_info_missedchat)) }
        assertEquals(ChatStatus.Missed, screen.server.chat("chat_1")!!.status)
        assertEquals(true, screen.server.chat("chat_1")!!.isWaitingTimeOver)
    }
}
