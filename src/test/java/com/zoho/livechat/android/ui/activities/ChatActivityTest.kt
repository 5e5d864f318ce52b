/*
 * Robolectric tests of ChatActivity's first message. They cover a preset question in the input,
 * the conversation started on the server, picking one of two departments, waiting for consent, and
 * ignoring a blank message. Each test calls start first, which builds the ChatScreen with its
 * departments and their operators and keeps it for tearDown. The tests check that the server has
 * no chat_1 until the message is really sent.
 */
package com.zoho.livechat.android.ui.activities

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    /**
     * Set only by start; tearDown throws UninitializedPropertyAccessException if a test never
     * calls it.
     */
    private lateinit var screen: ChatScreen

    /** Starts the app against a stand-in with each of [departments] online (ids "1", "2" ...). */
    private fun start(vararg departments: String) = ChatScreen {
        departments.forEachIndexed { i, name ->
            addDepartment("${i + 1}", name)
            operatorOnline("op${i + 1}", "op${i + 1}@example.com", "Operator ${i + 1}", "${i + 1}")
        }
    }.also { screen = it }

    @After
    fun tearDown() = screen.stop()

    /**
     * Depth-first search that returns the first view of the type, checking the given view itself
     * first, or null when there is none.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun opensWithThePresetQuestionInTheInput() {
        start("Support")
        // The visitor_question preference is written before the activity opens, and the input is
        // checked right after opening.
        DeviceConfig.getPreferences()!!.edit().putString("visitor_question", "Where is my order?").commit()
        val activity = screen.open().get()
        assertEquals("Where is my order?", activity.findViewById<EditText>(R.id.siq_message_edittext)!!.text.toString())
    }

    @Test
    fun theFirstMessageStartsAConversationAndShowsAsSentWithTheServersChatId() {
        start("Support")
        val activity = screen.open().get()
        screen.send(activity, "Where is my order?")
        // statusShown reads the status text on the message's row; the test waits for it to read
        // Sent.
        screen.waitUntil { screen.statusShown(activity, "Where is my order?") == "Sent" }
        val chat = screen.server.chat("chat_1")!!
        assertEquals("Where is my order?", chat.messages.single().text)
        // The device's chat for the server's conversation id carries the chid the server gave,
        // chat_1.
        assertEquals("chat_1", LiveChatUtil.getChatFromConvID(chat.conversationId)!!.chid)
    }

    @Test
    fun withTwoDepartmentsOnlineTheDepartmentIsAskedFirst() {
        start("Support", "Sales")
        val activity = screen.open().get()
        screen.send(activity, "Do you ship abroad?")
        // The department choice is a ListView inside the latest dialog, found by searching its
        // view tree.
        val list = find(ShadowDialog.getLatestDialog()!!.window!!.decorView, ListView::class.java)!!
        val names = (0 until list.count).map { (list.getItemAtPosition(it) as Department).name }
        assertEquals(setOf("Support", "Sales"), names.toSet())
        // No chat exists on the server until a department is picked.
        assertNull(screen.server.chat("chat_1"))

        val sales = names.indexOf("Sales")
        // The index comes from the names because their order is not fixed, as the set comparison
        // above allows; the item's view comes from the adapter.
        list.performItemClick(list.adapter.getView(sales, null, list), sales, list.getItemIdAtPosition(sales))
        screen.waitUntil { screen.statusShown(activity, "Do you ship abroad?") == "Sent" }
        // Sales was the second name passed to start, so it has id 2.
        assertEquals("2", screen.server.chat("chat_1")!!.departmentId)
    }

    @Test
    fun whenConsentIsRequiredTheFirstMessageWaitsForIt() {
        start("Support")
        DeviceConfig.getPreferences()!!.edit().putBoolean("gdpr_consent_required", true).commit()
        val activity = screen.open().get()
        screen.send(activity, "Hello")
        val consent = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.livechat_gdpr_chatconsent), consent.findViewById<TextView>(R.id.siq_dialog_textview)!!.text.toString())
        // The send waits for consent, so no chat exists on the server yet.
        assertNull(screen.server.chat("chat_1"))

        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.waitUntil { screen.statusShown(activity, "Hello") == "Sent" }
        assertEquals("Hello", screen.server.chat("chat_1")!!.messages.single().text)
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        start("Support")
        val activity = screen.open().get()
        // A message of spaces only creates neither a temporary chat on the device nor a chat on
        // the server.
        screen.send(activity, "   ")
        assertNull(LiveChatUtil.getChat("temp_chid"))
        assertNull(screen.server.chat("chat_1"))
    }
}
