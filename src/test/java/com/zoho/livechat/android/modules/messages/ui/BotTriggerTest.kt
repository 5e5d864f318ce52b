package com.zoho.livechat.android.modules.messages.ui

import android.os.Looper
import android.widget.EditText
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.conversations.ui.TriggerWaitingChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Job 11's wait for a bot trigger. The trigger is the host app's call (not in this module): the test makes its
 * triggered chat ("trigger_temp_chid") and the waiting bot, as that call does, then opens the chat screen.
 */
@RunWith(RobolectricTestRunner::class)
class BotTriggerTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    private fun trigger(): ChatActivity {
        // Stores the triggered chat under the fixed chid that the screen is then opened with.
        CursorUtility.syncConversation(SalesIQChat(UUID.randomUUID().toString(), "trigger_temp_chid", null, System.currentTimeMillis(), 6))
        // Set before the screen opens, so the screen finds a bot to wait for.
        ConversationsUtil.globalTriggerWaitingChat = TriggerWaitingChat("bot_1", "Zia")
        return screen.open("chid" to "trigger_temp_chid").get()
    }

    /**
     * Advances the main looper's clock, so the 5 s timeout runs without real waiting.
     */
    private fun waitSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    @Test
    fun theWaitTimesOutWithTheFailureToastUnlessTheBotWritesWithinIt() {
        // The bot never writes: after 5 s the failure toast shows.
        trigger()
        // 4 s is inside the 5 s wait, so no toast may show yet; the next 2 s cross the limit.
        waitSeconds(4)
        assertNull(ShadowToast.getLatestToast())
        waitSeconds(2)
        assertEquals(screen.application.getString(R.string.mobilisten_general_failure_error), ShadowToast.getTextOfLatestToast())
        // The timeout clears the current waiting chat, so the second trigger starts a fresh wait.
        assertNull(ConversationsUtil.currentTriggerWaitingChat)

        // Triggered again, the bot writes within the 5 s: the wait ends with no failure, and the input is usable.
        ShadowToast.reset()
        val activity = trigger()
        val chat = LiveChatUtil.getChat("trigger_temp_chid")
        MessagesUtil.syncMessage(MessagesUtil.getNewMessageInstance(chat, "Hi, I am Zia", null, "bot", "Zia", status = Message.Status.Sent)!!)
        screen.waitUntil { ConversationsUtil.currentTriggerWaitingChat == null }
        // 6 s passes the 5 s limit; a wait ended by the bot's message must leave no timeout that
        // still fires.
        waitSeconds(6)
        assertNull(ShadowToast.getLatestToast())
        assertEquals(true, activity.findViewById<EditText>(R.id.siq_message_edittext)!!.isEnabled)
    }
}
