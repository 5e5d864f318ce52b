package com.zoho.livechat.android.modules.messages.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperatorSideTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(activity: ChatActivity) = texts(activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!)

    @Test
    fun operatorJoinsWritesAndEndsTheChat() {
        val activity = screen.open().get()
        screen.send(activity, "Where is my order?")
        screen.waitUntil { screen.server.chat("chat_1") != null }

        screen.server.acceptChat("chat_1", "op1")
        val banner = activity.findViewById<TextView>(R.id.siq_connected_to_banner)!!
        screen.waitUntil { banner.visibility == View.VISIBLE }
        assertEquals("Connected to Olga", banner.text.toString())
        assertEquals("Olga", activity.supportActionBar!!.title)

        screen.server.writeAsOperator("chat_1", "Let me check")
        screen.waitUntil { "Let me check" in rows(activity) }

        screen.server.endChat("chat_1")
        screen.waitUntil { "The chat has ended" in rows(activity) && "Email transcript" in rows(activity) }
    }
}
