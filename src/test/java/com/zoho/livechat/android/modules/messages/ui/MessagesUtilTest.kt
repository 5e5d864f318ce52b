/*
 * Robolectric tests that call MessagesUtil directly, with no activity. They cover end info and
 * feedback messages, reading info messages by mode, form message meta and new visitor messages.
 * setUp installs the content providers so CursorUtility and MessagesRepository have storage.
 * storedChat saves a chat row, and messages reads one message type through GetMessagesUseCase,
 * taking the flow's first emission. Writes that happen off the test thread are awaited with
 * waitUntil, which polls the real clock.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import com.zoho.livechat.android.AppStart
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQFormMessageMeta
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.usecases.GetMessagesUseCase
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MessagesUtilTest {

    private lateinit var application: Application

    @Before
    fun setUp() {
        application = RuntimeEnvironment.getApplication()
        // Must run before storedChat or messages, which write and read through these providers.
        AppStart.installProviders(application)
    }

    /**
     * Random conversation and chat ids keep two chats in one test apart; the chat is attended by
     * op1 (Olga) and saved through CursorUtility before it is returned.
     */
    private fun storedChat(status: Int): SalesIQChat =
        SalesIQChat(UUID.randomUUID().toString(), "chat_" + UUID.randomUUID(), "visitor_1", System.currentTimeMillis(), status)
            .apply { attenderid = "op1"; attenderName = "Olga" }
            .also { CursorUtility.syncConversation(it) }

    /**
     * Takes only the flow's first emission; data!! throws if the use case returns no data.
     */
    private fun messages(chat: SalesIQChat, type: Message.Type): List<Message> = runBlocking {
        GetMessagesUseCase(MessagesRepository.getInstance())(chat.convID, chat.chid, type).data!!.first()
    }

    /**
     * Polls every 50 ms for up to 10 000 ms of wall time, then throws IllegalStateException with
     * Timed out waiting.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(50)
        }
    }

    @Test
    fun anEndedChatGetsTheFeedbackMessageOnceAndTheEndInfo() {
        val chat = storedChat(4)
        val time = System.currentTimeMillis()
        // The last operator message comes from op2 (Oscar), not from the attender op1, and is
        // timed 10 ms before time.
        MessagesUtil.syncMessage(
            Message(chat.convID, chat.visitorid, chat.chid, Message.Type.Text, Message.Status.Sent, "${time - 10}",
                "${time - 10}", "Bye", null, time - 10, time - 10, "op2", "Oscar", "Oscar")
        )
        MessagesUtil.showEndInfoAndFeedbackMessage(application, chat, time, 0)
        waitUntil { messages(chat, Message.Type.Feedback).isNotEmpty() && messages(chat, Message.Type.InfoMessage).isNotEmpty() }
        val feedback = messages(chat, Message.Type.Feedback).single()
        // The feedback message is credited to op2, the last operator who wrote, rather than to the
        // chat's attender.
        assertEquals("op2" to "Oscar", feedback.sender to feedback.senderName)
        val endInfo = messages(chat, Message.Type.InfoMessage).single()
        // The end info is timed one millisecond after the time passed in.
        assertEquals(time + 1, endInfo.time)
        assertEquals(application.getString(R.string.livechat_messages_info_endchat), MessagesUtil.InfoMessage.getMessage(application, endInfo.infoMessage!!))

        // With feedback and rating off, a chat gets only the end info; a chat that has its feedback gets nothing more.
        DeviceConfig.getPreferences()!!.edit().putBoolean("feedback_enabled", false).putBoolean("rating_enabled", false).commit()
        // Called again on the chat that already has its feedback; the last assertion checks that
        // no second end info appears.
        MessagesUtil.showEndInfoAndFeedbackMessage(application, chat, time + 5, 0)
        val other = storedChat(4)
        // A fresh ended chat, with feedback and rating off, gets the end info alone.
        MessagesUtil.showEndInfoAndFeedbackMessage(application, other, time + 5, 0)
        waitUntil { messages(other, Message.Type.InfoMessage).isNotEmpty() }
        assertTrue(messages(other, Message.Type.Feedback).isEmpty())
        assertEquals(1, messages(chat, Message.Type.InfoMessage).size)
    }

    @Test
    fun infoMessagesReadByTheirMode() {
        // Builds an InfoMessage with time 1 and with user, operator and target users of ids u, o
        // and t, each left null when its name is not given, and returns its text.
        fun text(mode: String?, user: String? = null, operator: String? = null, to: String? = null) = MessagesUtil.InfoMessage.getMessage(
            application, Message.InfoMessage(mode, 1L, user?.let { Message.InfoMessage.User("u", it) },
                operator?.let { Message.InfoMessage.User("o", it) }, to?.let { Message.InfoMessage.User("t", it) })
        )
        // The user's name is trimmed.
        assertEquals("Olga has joined the chat", text("ADD_SUPPORT_REPRESENTATIVE", user = " Olga "))
        // For JOIN_SUPPORT the operator's name is used over the user's.
        assertEquals("Oscar has joined the chat", text("JOIN_SUPPORT", user = "Olga", operator = "Oscar"))
        assertEquals("No one was available to answer this chat", text("missed_chat"))
        assertEquals("The chat has ended", text("endchat"))
        assertEquals("Olga transferred the chat to Oscar", text("TRANSFER", operator = "Olga", to = "Oscar"))
        // A transfer with no target, an unknown mode and a null mode all give null.
        assertNull(text("TRANSFER", operator = "Olga"))
        assertNull(text("SOMETHING_ELSE"))
        assertNull(text(null))
    }

    @Test
    fun formMessagesGetTheCardsTheirAnswersNeed() {
        // An input card for visitor_email yields a skippable form message whose card validates the
        // address and carries the email error text.
        val email = MessagesUtil.getMessageMetaForForm(SalesIQFormMessageMeta(true, SalesIQFormMessageMeta.InputCard("visitor_email")))!!
        assertEquals(true, email.isSkippable)
        assertEquals(true, email.isFormMessage)
        val validation = email.displayCard!!.validation!!
        assertEquals(application.getString(R.string.livechat_messages_prechatform_traditional_email_error), validation.error)
        assertFalse(validation.validate("olga@"))
        assertTrue(validation.validate("olga@example.com"))

        // A campaign card gets Yes and No suggestions and no display card.
        val campaign = MessagesUtil.getMessageMetaForForm(SalesIQFormMessageMeta(inputCard = SalesIQFormMessageMeta.InputCard("campaign")))!!
        assertEquals(listOf("Yes", "No"), campaign.campaignSuggestions)
        assertNull(campaign.displayCard)
    }

    @Test
    fun aNewMessageOfTheVisitorIsTimedAndNamedFromItsChat() {
        // With no chat there is no message.
        assertNull(MessagesUtil.getNewMessageInstance(null, "Hi", 5L, null, null))
        val chat = storedChat(2)
        // The sender name comes from the visitor_name preference.
        DeviceConfig.getPreferences()!!.edit().putString("visitor_name", "Vera").commit()
        val message = MessagesUtil.getNewMessageInstance(chat, "Hi", 1234L, null, null)!!
        // The acknowledgement key is the conversation id and the chat id is the chid; both id and
        // uniqueID are the passed time as text.
        assertEquals(listOf(chat.convID, chat.chid, "1234", "1234", "Hi"), listOf(message.acknowledgementKey, message.chatId, message.id, message.uniqueID, message.text))
        // Sent under the visitor's anonymous id, as a text message in Sending, not from a bot.
        assertEquals(LiveChatUtil.getAnnonID() to "Vera", message.sender to message.senderName)
        assertEquals(Message.Type.Text to Message.Status.Sending, message.type to message.status)
        assertFalse(message.isBot)
    }
}
