/*
 * Runs one live chat through several message features in order: the typing preview reaching the
 * server, a draft through a pause and resume, the read time on an operator message, and tapping an
 * operator suggestion. It ends with masking a card number. Each step waits on the stub server or
 * the chat list, because sending and receiving happen asynchronously.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.descendants
import com.zoho.livechat.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Messages in a live chat on ChatActivity: send, typing preview, read receipt, an operator's suggestion, card masking. */
@RunWith(RobolectricTestRunner::class)
class LiveChatTest {

    private val screen = ChatScreen.withOperator()
    /**
     * A getter, so each use reads screen.server at that moment.
     */
    private val server get() = screen.server

    @After
    fun tearDown() = screen.stop()

    @Test
    fun sendTypingPreviewReadReceiptSuggestionAndCardMasking() {
        val activity = screen.openLiveChat("Where is my order?")

        activity.findViewById<EditText>(R.id.siq_message_edittext)!!.setText("It was du")
        // Text that is typed but not sent should reach the server as the chat's typing preview.
        screen.waitUntil { server.chat("chat_1")!!.typingPreview == "It was du" }

        // Typed text kept as a draft while the screen was paused is sent once, and not put back afterwards.
        val input = activity.findViewById<EditText>(R.id.siq_message_edittext)!!
        input.setText("It was due on Monday")
        val fragment = screen.chatFragment(activity)
        // Capping the fragment at STARTED and then RESUMED pauses and resumes it while the typed
        // text is still in the input.
        activity.supportFragmentManager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow()
        activity.supportFragmentManager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow()
        screen.send(activity, "It was due on Monday")
        screen.waitUntil { screen.statusShown(activity, "It was due on Monday") == activity.getString(R.string.siq_adapter_status_sent) }
        screen.waitUntil { server.messages("chat_1").any { it.text == "It was due on Monday" } }

        val asked = server.writeAsOperator("chat_1", "Which size did you order?", listOf("Small", "Large"))
        // The operator's message should gain a read time once the open chat shows it.
        screen.waitUntil { asked.readTime != null }

        val list = activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!
        screen.waitUntil { list.descendants().any { it is Button && it.text == "Large" } }
        assertEquals("", input.text.toString())
        list.descendants().first { it is Button && it.text == "Large" }.performClick()
        // The reply counts as the visitor's when its sender id starts with a dollar sign.
        screen.waitUntil { server.messages("chat_1").last().let { it.text == "Large" && it.sender.startsWith("$") } }

        // A card number is offered to be masked: taken, only its last four digits are sent.
        screen.send(activity, "Card 4111 1111 1111 1111")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.waitUntil { server.messages("chat_1").last().text == "Card XXXX XXXX XXXX 1111" }
    }
}
