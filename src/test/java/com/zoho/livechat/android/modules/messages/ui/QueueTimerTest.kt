package com.zoho.livechat.android.modules.messages.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** A chat queued behind another visitor's: its place and estimated wait, the wait running out, moving up. */
@RunWith(RobolectricTestRunner::class)
class QueueTimerTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    /** Another visitor's question, sent to the stand-in as that visitor's app would. */
    private fun otherVisitorAsks(conversationId: String) {
        // Posts straight to the server url the app uses, bypassing the app.
        val connection = URL(DeviceConfig.getPreferences()!!.getString("server_url", null) + "/conversations").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            // Same department "1" as the app's chat; the question id is made unique per
            // conversation.
            it.write("""{"conversation_id":"$conversationId","visitor_id":"other","question":"Hi","question_id":"q_$conversationId","department_id":"1"}""".toByteArray())
        }
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun aQueuedChatShowsItsPlaceAndWaitUntilItMovesUp() {
        // An answered chat gives the department an average response time of three seconds. The app reckons the
        // wait on the wall clock, so it is long enough that a slow machine's set-up does not use it up.
        otherVisitorAsks("other_1")
        // Just over 3 s, so the answered chat's response time averages at least three seconds.
        Thread.sleep(3100)
        // chat_1 is other_1's chat; accepting it sets the average, while other_2 stays queued
        // ahead of this visitor.
        screen.server.acceptChat("chat_1", "op1")
        otherVisitorAsks("other_2")

        val activity = screen.open().get()
        screen.send(activity, "Hello")
        val position = activity.findViewById<TextView>(R.id.siq_queue_position)!!
        // Two-digit place: other_2's chat is ahead, so this visitor is second.
        screen.waitUntil { position.text.toString() == "02" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.siq_queue_layout)!!.visibility)
        val timer = activity.findViewById<TextView>(R.id.siq_queue_timer_text)!!
        // idleFor moves the main looper's clock, not the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(timer.text.toString(), timer.text.startsWith(activity.getString(R.string.livechat_chat_queue_banner_timeremaining, "")))

        // Two places of three seconds each: after that the wait is being calculated again.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        assertEquals(activity.getString(R.string.livechat_chat_queue_banner_calculating), timer.text.toString())

        // chat_2 is other_2's; once it is accepted this visitor is first.
        screen.server.acceptChat("chat_2", "op1")
        screen.waitUntil { position.text.toString() == "01" }
    }
}
