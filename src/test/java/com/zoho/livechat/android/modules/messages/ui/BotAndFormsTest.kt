/*
 * Drives a bot-to-operator handover end to end. The visitor's first message creates the chat on
 * the stub server. The bot's answer carries a transfer question, and accepting it moves the chat
 * to an operator. The test polls screen state with waitUntil because the UI reacts to server
 * events asynchronously.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.View
import android.widget.TextView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BotAndFormsTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    @Test
    fun botHandsTheChatToAnOperator() {
        val activity = screen.open().get()
        screen.send(activity, "I need help")
        // The bot can only answer a chat the server already holds, so this wait has to come before
        // botAnswer.
        screen.waitUntil { screen.server.chat("chat_1") != null }
        screen.server.botAnswer("chat_1", "Zia", "I can help, or find you an operator", "Talk to an operator?")
        val transfer = activity.findViewById<View>(R.id.siq_bot_transfer_layout)!!
        screen.waitUntil { transfer.visibility == View.VISIBLE }
        assertEquals("Talk to an operator?", activity.findViewById<TextView>(R.id.siq_bot_transfer_text)!!.text.toString())

        activity.findViewById<View>(R.id.siq_bot_transfer_accept_layout)!!.performClick()
        screen.waitUntil { activity.supportActionBar!!.title == "Olga" }
        assertEquals("Olga", screen.server.chat("chat_1")!!.attender!!.name)
        assertEquals(View.GONE, transfer.visibility)
    }
}
