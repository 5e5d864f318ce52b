/*
 * Walks the conversational pre-chat form through a skipped phone step, a yes on the campaign
 * question and a department pick. It then checks what the stub server recorded. Each step first
 * waits for the newest row of the chat list to show the expected question, because the next
 * question appears only after the previous answer is handled.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversational pre-chat form's skip, campaign choice and department choice, up to the chat's start. */
@RunWith(RobolectricTestRunner::class)
class FormChoicesTest {

    private val screen = ChatScreen.withForm("phone", "campaign", "department")

    @After
    fun tearDown() = screen.stop()

    /** The latest row of the chat, once it shows [text]. */
    private fun latestRow(activity: ChatActivity, text: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!
        // Adapter position 0 is read as the newest row, and the wait holds until that row's
        // message text equals the expected question.
        screen.waitUntil { list.findViewHolderForAdapterPosition(0)?.itemView?.let { (it.findViewById<android.widget.TextView>(R.id.siq_msg_text))?.text?.toString() == text } == true }
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /**
     * Finds exactly one suggestion button with the given text in the row and clicks it. single
     * fails the test if none or several buttons match.
     */
    private fun choose(row: View, text: String) = (0 until row.findViewById<android.view.ViewGroup>(R.id.siq_msg_suggestions)!!.childCount)
        .map { row.findViewById<android.view.ViewGroup>(R.id.siq_msg_suggestions)!!.getChildAt(it) as Button }
        .single { it.text == text }.performClick()

    @Test
    fun skipCampaignAndDepartmentChoicesCompleteTheFormAndStartTheChat() {
        val activity = screen.open().get()
        screen.send(activity, "I need help")
        latestRow(activity, activity.getString(R.string.livechat_messages_prechatform_inline_message))
        screen.send(activity, "About my order")

        latestRow(activity, "What is your phone number?").findViewById<View>(R.id.siq_msg_skip)!!.performClick()
        screen.idle()
        choose(latestRow(activity, "Would you like to hear from us about offers and news?"),
            activity.getString(R.string.livechat_messages_prechatform_conversation_campaign_yes))
        screen.idle()
        choose(latestRow(activity, "Which department would you like to chat with?"), "Sales")

        screen.waitUntil { screen.server.chat("chat_1") != null }
        val chat = screen.server.chat("chat_1")!!
        assertEquals("2", chat.departmentId)
        val answers = screen.server.formSession(chat.conversationId)!!.answers
        // The first recorded answer has no field and holds the typed reason. Phone is the only
        // answer marked skipped; the next assertion shows it stored as a dash and the campaign yes
        // stored as true.
        assertEquals(listOf(null to false, "phone" to true, "campaign" to false, "department" to false), answers.map { it.field to it.isSkipped })
        assertEquals(listOf("About my order", "-", "true", "Sales"), answers.map { it.text })
    }
}
