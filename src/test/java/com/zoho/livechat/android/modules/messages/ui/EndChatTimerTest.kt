package com.zoho.livechat.android.modules.messages.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The countdown the server sets on an idle live chat shows on the screen until it runs out or the chat ends. */
@RunWith(RobolectricTestRunner::class)
class EndChatTimerTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    @Test
    fun theEndChatCountdownShowsTheSecondsLeftAndHidesWhenItRunsOutOrTheChatEnds() {
        val activity = screen.open().get()
        screen.send(activity, "Hello?")
        screen.waitUntil { screen.server.chat("chat_1") != null }
        screen.server.acceptChat("chat_1", "op1")
        screen.waitUntil { activity.findViewById<View>(R.id.siq_connected_to_banner)!!.visibility == View.VISIBLE }

        screen.server.startEndChatTimer("chat_1", 30)
        val timer = activity.findViewById<View>(R.id.siq_endchat_timer_layout)!!
        val text = activity.findViewById<TextView>(R.id.siq_endchat_timer_text)!!
        screen.waitUntil { timer.visibility == View.VISIBLE }
        // The seconds left count from the server's start of the countdown, so a second may have passed.
        val left = Regex("\\d+").find(text.text)!!.value.toInt()
        assertTrue("$left seconds left", left in 28..30)
        assertEquals(activity.getString(R.string.livechat_messages_endchattimer, "$left"), text.text.toString())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(activity.getString(R.string.livechat_messages_endchattimer, "${left - 10}"), text.text.toString())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left - 10L))
        screen.idle()
        assertEquals(View.GONE, timer.visibility)

        // A new countdown cut short by the operator ending the chat goes with the chat.
        screen.server.startEndChatTimer("chat_1", 30)
        screen.waitUntil { timer.visibility == View.VISIBLE }
        screen.server.endChat("chat_1")
        screen.waitUntil { LiveChatUtil.getChat("chat_1")?.status == 4 }
        screen.idle()
        assertEquals(View.GONE, timer.visibility)
    }
}
