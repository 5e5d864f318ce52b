/*
 * Robolectric test of one chat driven from the operator's side of screen.server. The operator
 * accepts, writes and ends the chat, and the visitor then rates it through the feedback dialog.
 * Every server action is followed by waitUntil on what the screen or server shows, because the app
 * takes in each change asynchronously.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.descendants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OperatorSideTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    @Test
    fun operatorJoinsWritesAndEndsTheChatThenTheVisitorRatesIt() {
        val activity = screen.open().get()
        screen.send(activity, "Where is my order?")
        // The operator can accept only once the question has created chat_1 on the server.
        screen.waitUntil { screen.server.chat("chat_1") != null }

        screen.server.acceptChat("chat_1", "op1")
        val banner = activity.findViewById<TextView>(R.id.siq_connected_to_banner)!!
        screen.waitUntil { banner.visibility == View.VISIBLE }
        // The accepting operator op1 shows as Olga in both the banner and the action bar title.
        assertEquals("Connected to Olga", banner.text.toString())
        assertEquals("Olga", activity.supportActionBar!!.title)

        screen.server.writeAsOperator("chat_1", "Let me check")
        screen.waitUntil { "Let me check" in screen.rowTexts(activity) }

        screen.server.endChat("chat_1")
        // Both the end row and the email transcript row must be shown.
        screen.waitUntil { "The chat has ended" in screen.rowTexts(activity) && "Email transcript" in screen.rowTexts(activity) }

        // The visitor rates the ended chat and comments on it.
        screen.waitUntil { screen.feedbackDialog() != null }
        val dialog = screen.feedbackDialog()!!
        // descendants walks the dialog's view tree; single throws unless there is exactly one
        // RatingBar and exactly one EditText.
        val views = dialog.window!!.decorView.descendants()
        views.filterIsInstance<RatingBar>().single().rating = 4f
        views.filterIsInstance<EditText>().single().setText("Quick and helpful")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        screen.waitUntil { screen.server.feedback("chat_1") != null }
        // The four-star rating reaches the server as the integer 4.
        assertEquals(4, screen.server.feedback("chat_1")!!.rating)
        assertEquals("Quick and helpful", screen.server.feedback("chat_1")!!.comment)
        screen.waitUntil { ShadowToast.getTextOfLatestToast() == "Thank you for your feedback" }
    }
}
