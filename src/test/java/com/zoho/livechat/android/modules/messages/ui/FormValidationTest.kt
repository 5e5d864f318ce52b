/*
 * Checks that a malformed e-mail answer in the conversational pre-chat form is refused on the
 * device. The input shows the form's e-mail error, the question stays the newest message, and the
 * server session gains no answer. A valid address then moves the form on to the department
 * question and is saved on the visitor record.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.widget.EditText
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormValidationTest {

    private val screen = ChatScreen.withForm("email", "department")

    @After
    fun tearDown() = screen.stop()

    @Test
    fun anInvalidEmailAnswerShowsTheErrorAndIsNotSent() {
        val activity = screen.open().get()
        // The fragment's message state flow is read directly, and its first element is taken as
        // the newest message in every wait below.
        val messages = screen.chatFragment(activity).chatViewModel.messagesStateFlow
        screen.send(activity, "I need help")
        screen.waitUntil { messages.value?.firstOrNull()?.text == activity.getString(R.string.livechat_messages_prechatform_inline_message) }
        screen.send(activity, "About my order")
        screen.waitUntil { messages.value?.firstOrNull()?.text == "What is your email address?" }
        // The typed answer goes in the input (a choice step hides it).
        assertTrue(activity.findViewById<EditText>(R.id.siq_message_edittext)!!.isEnabled)
        // The form session is keyed by the conversation id of the local chat stored as temp_chid.
        // It is fetched once, and its answers list is read again after each send.
        val session = screen.server.formSession(LiveChatUtil.getChat("temp_chid")!!.convID)!!

        screen.send(activity, "not-an-email")
        val input = activity.findViewById<EditText>(R.id.siq_message_edittext)!!
        screen.waitUntil { input.error != null }
        assertEquals(activity.getString(R.string.livechat_messages_prechatform_traditional_email_error), input.error.toString())
        assertEquals("What is your email address?", messages.value!!.first().text)
        assertEquals(listOf("About my order"), session.answers.map { it.text })

        screen.send(activity, "ava@example.com")
        screen.waitUntil { messages.value?.firstOrNull()?.text == "Which department would you like to chat with?" }
        assertEquals(listOf("About my order", "ava@example.com"), session.answers.map { it.text })
        // The visitor is looked up by the id the device preferences keep under VisitorWmsId.
        assertEquals("ava@example.com", screen.server.visitor(DeviceConfig.getPreferences()!!.getString(PreferenceKey.VisitorWmsId.key, null)!!)?.email)
    }
}
