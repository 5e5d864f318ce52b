/*
 * Opens the inline pre-chat form from the chat's form message and checks that a bad e-mail is
 * refused with the form's error. It then checks that valid answers plus a department start the
 * chat. The form is found as PrechatFormFragment by its class-name tag. Its two text fields and
 * its single button are taken in view-tree order.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.descendants
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The inline pre-chat form, opened from the form's message: checked answers, a department, then the chat starts. */
@RunWith(RobolectricTestRunner::class)
class InlineFormTest {

    private val screen = ChatScreen.withForm("name", "email", "department")

    @After
    fun tearDown() = screen.stop()

    @Test
    fun theInlineFormChecksItsAnswersAndStartsTheChatInTheChosenDepartment() {
        val activity = screen.open().get()
        screen.send(activity, "I need help")
        val list = activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!
        screen.waitUntil { list.descendants().any { it.id == R.id.siq_msg_inline_form && it.visibility == View.VISIBLE } }
        // Clicks the first inline-form view that is visible, the same condition the wait above
        // used.
        list.descendants().first { it.id == R.id.siq_msg_inline_form && it.visibility == View.VISIBLE }.performClick()
        screen.idle()

        val form = activity.supportFragmentManager.findFragmentByTag(PrechatFormFragment::class.java.name)!!.requireView()
        // Destructuring assumes the name field comes before the e-mail field in the view tree.
        val (name, email) = form.descendants().filterIsInstance<EditText>()
        val submit = form.descendants().filterIsInstance<Button>().single()
        name.setText("Ava")
        email.setText("ava@")
        submit.performClick()
        assertEquals(activity.getString(R.string.livechat_messages_prechatform_traditional_email_error), email.error.toString())

        email.setText("ava@example.com")
        // Spinner index 1 is expected to give department id 2 on the server, as asserted below.
        form.descendants().filterIsInstance<Spinner>().single().setSelection(1)
        submit.performClick()
        screen.waitUntil { screen.server.chat("chat_1") != null }
        assertEquals("2", screen.server.chat("chat_1")!!.departmentId)
        val visitor = screen.server.visitor(DeviceConfig.getPreferences()!!.getString(PreferenceKey.VisitorWmsId.key, null)!!)!!
        assertEquals("Ava" to "ava@example.com", visitor.name to visitor.email)
        // Once the chat has started, no fragment with the form's tag is left in the manager.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(PrechatFormFragment::class.java.name) == null)
    }
}
