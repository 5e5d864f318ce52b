/*
 * Ends a live chat through the activity's options menu and dismisses the feedback dialog. It then
 * requests the transcript by e-mail from the first menu slot. That slot's item id goes from 2
 * before the chat ends to 1 after, which the test asserts before each click. Each confirmation
 * presses the positive button of whichever dialog was shown last.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.descendants
import com.zoho.livechat.android.stubs.LiveChatServer.ChatStatus
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Ending a live chat from ChatActivity's menu, then e-mailing its transcript from the menu. */
@RunWith(RobolectricTestRunner::class)
class EndChatTest {

    private val screen = ChatScreen.withOperator()
    /**
     * A getter, so each use reads screen.server at that moment.
     */
    private val server get() = screen.server

    @After
    fun tearDown() = screen.stop()

    /** Presses the shown dialog's positive button. */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.idle()
    }

    @Test
    fun endChatFromTheMenuThenEmailItsTranscript() {
        val activity = screen.openLiveChat("Where is my order?")

        assertEquals(2, shadowOf(activity).optionsMenu.getItem(0).itemId)
        shadowOf(activity).clickMenuItem(2)
        screen.idle()
        confirm()
        // Waiting for the local record's status to reach 4 keeps the server status check below
        // from running before the end has been processed.
        screen.waitUntil { LiveChatUtil.getChat("chat_1")?.status == 4 }
        assertEquals(ChatStatus.Ended, server.chat("chat_1")!!.status)
        screen.waitUntil { screen.feedbackDialog() != null }
        screen.feedbackDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        screen.idle()
        assertEquals(1, shadowOf(activity).optionsMenu.getItem(0).itemId)
        shadowOf(activity).clickMenuItem(1)
        screen.idle()
        ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<EditText>().single().setText("ann@example.com")
        confirm()
        // The second confirm presses the positive button of the dialog the first confirm brought
        // up.
        confirm()
        screen.waitUntil { server.transcriptEmails().isNotEmpty() }
        assertEquals(listOf("ann@example.com"), server.transcriptEmails().single().emails)
        // Declining the feedback dialog with its negative button leaves no feedback recorded on
        // the server for this chat.
        assertNull(server.feedback("chat_1"))
    }
}
