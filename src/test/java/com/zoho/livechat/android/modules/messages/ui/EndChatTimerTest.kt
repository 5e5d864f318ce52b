package com.zoho.livechat.android.modules.messages.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.stubs.LiveChatServer.ChatStatus
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The countdown the server sets on an idle live chat shows on the screen until it runs out, when the server ends the chat. */
@RunWith(RobolectricTestRunner::class)
class EndChatTimerTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    @Test
    fun theEndChatCountdownShowsTheSecondsLeftAndHidesWhenItRunsOutAndTheServerEndsTheChat() {
        val activity = screen.open().get()
        screen.send(activity, "Hello?")
        screen.waitUntil { screen.server.chat("chat_1") != null }
        screen.server.acceptChat("chat_1", "op1")
        // The countdown is started only on an accepted chat, so the banner is awaited first.
        screen.waitUntil { activity.findViewById<View>(R.id.siq_connected_to_banner)!!.visibility == View.VISIBLE }

        screen.server.startEndChatTimer("chat_1", 30)
        val timer = activity.findViewById<View>(R.id.siq_endchat_timer_layout)!!
        val text = activity.findViewById<TextView>(R.id.siq_endchat_timer_text)!!
        screen.waitUntil { timer.visibility == View.VISIBLE }
        // The seconds left count from the server's start of the countdown, so a second may have passed.
        val left = Regex("\\d+").find(text.text)!!.value.toInt()
        // 28..30 allows up to two seconds between the server's start and the first display.
        assertTrue("$left seconds left", left in 28..30)
        assertEquals(activity.getString(R.string.livechat_messages_endchattimer, "$left"), text.text.toString())

        // After 10 s the text must read left - 10, for example 30 then 20, so the count follows
        // the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(activity.getString(R.string.livechat_messages_endchattimer, "${left - 10}"), text.text.toString())

        // Skipping the remaining left - 10 seconds brings the count to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left - 10L))
        // Runs any work left from the last tick before visibility is checked.
        screen.idle()
        assertEquals(View.GONE, timer.visibility)

        // A new countdown replaces it; when the server's countdown runs out, it ends the chat, and the strip,
        // not yet counted down here, goes with the chat.
        screen.server.startEndChatTimer("chat_1", 3)
        screen.waitUntil { timer.visibility == View.VISIBLE }
        // The end is checked both in the stored chat and in the shown rows, so the screen has
        // caught up too.
        screen.waitUntil { LiveChatUtil.getChat("chat_1")?.status == 4 && "The chat has ended" in screen.rowTexts(activity) }
        assertEquals(ChatStatus.Ended, screen.server.chat("chat_1")!!.status)
        screen.idle()
        assertEquals(View.GONE, timer.visibility)
    }
}
