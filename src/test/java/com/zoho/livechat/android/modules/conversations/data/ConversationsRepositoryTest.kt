package com.zoho.livechat.android.modules.conversations.data

import android.app.Application
import com.zoho.livechat.android.AppStart
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.usecases.GetMessagesUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessageUseCase
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.stubs.LiveChatServer
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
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
class ConversationsRepositoryTest {

    private val server = LiveChatServer()
    private lateinit var application: Application
    private lateinit var repository: ConversationsRepository
    /**
     * A getter, so every use asks MessagesRepository.getInstance() again instead of keeping one
     * reference.
     */
    private val messagesRepository get() = MessagesRepository.getInstance()

    @Before
    fun setUp() {
        application = RuntimeEnvironment.getApplication()
        AppStart.installProviders(application)
        // The URL that server.start() returns must be stored before the repository makes any call,
        // or its requests would not reach this test's server.
        DeviceConfig.getPreferences()!!.edit().putString("server_url", server.start()).commit()
        server.addDepartment("1", "Support")
        repository = ConversationsRepository.getInstance(application)
    }

    @After
    fun tearDown() = server.stop()

    /** Stores a new chat with the visitor's question, as the chat screen does before starting it. */
    private fun storeQuestion(text: String, departmentId: String?): String = runBlocking {
        val conversationId = UUID.randomUUID().toString()
        val time = LDChatConfig.getServerTime()
        // The chat is stored under the placeholder id "temp_chid". A successful start replaces it
        // with the server's chat id, while a refused start leaves it as it is.
        CursorUtility.syncConversation(SalesIQChat(conversationId, "temp_chid", null, time, 1).apply {
            deptid = departmentId
            question = text
        })
        // The question starts as Sending. Starting the conversation moves it to Sent, or to
        // Failure when the server refuses.
        SyncMessageUseCase(messagesRepository)(
            Message.newInstance(
                conversationId, null, "temp_chid", Message.Type.Question, Message.Status.Sending, time,
                time.toString(), text, time, -1, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName()
            )
        )
        conversationId
    }

    private fun storedMessages(conversationId: String, type: Message.Type): List<Message> = runBlocking {
        // first() takes only the flow's first emission, the rows stored at that moment. data!!
        // fails the test when the use case returns no data.
        GetMessagesUseCase(messagesRepository)(conversationId, null, type).data!!.first()
    }

    private fun start(conversationId: String, departmentId: String?, chatIdCallback: ((String) -> Unit)? = null) =
        runBlocking {
            // chatIdCallback, when given, receives the chat id that the server assigns. The first
            // test checks it against the server's record.
            repository.startConversation(conversationId, departmentId, false, false, "Home", null, null, chatIdCallback)
        }

    @Test
    fun `a started conversation takes the server's chat id, and a waiting second one its queue position`() {
        val conversationId = storeQuestion("Where is my order?", "1")
        var chatIdFromCallback: String? = null

        assertTrue(start(conversationId, "1") { chatIdFromCallback = it }.isSuccess)

        val serverChat = server.chatOfConversation(conversationId)!!
        assertEquals(listOf("Where is my order?"), server.messages(serverChat.chatId).map { it.text })
        assertEquals(serverChat.chatId, chatIdFromCallback)
        val chat = LiveChatUtil.getChatFromConvID(conversationId)
        assertEquals(serverChat.chatId, chat.chid)
        assertEquals(serverChat.wmsChatId, chat.rchatid)
        assertEquals(serverChat.visitorChatId, chat.visitorid)
        assertEquals("1", chat.deptid)
        val question = storedMessages(conversationId, Message.Type.Question).single()
        assertEquals(serverChat.chatId, question.chatId)
        assertEquals(Message.Status.Sent, question.status)

        // A second chat waits in the same department behind the first, so it gets queue position
        // 2.
        val secondConversationId = storeQuestion("Anyone there?", "1")
        assertTrue(start(secondConversationId, "1").isSuccess)
        assertEquals(2, LiveChatUtil.getChatFromConvID(secondConversationId).queuePosition)
    }

    @Test
    fun `a start the server refuses for a missing department id marks the question failed`() {
        // With no department id, the server refuses the start and creates no chat.
        val conversationId = storeQuestion("Hello", null)

        assertFalse(start(conversationId, null).isSuccess)

        assertNull(server.chatOfConversation(conversationId))
        assertEquals(Message.Status.Failure, storedMessages(conversationId, Message.Type.Question).single().status)
        // The refused start leaves the local chat under its placeholder id.
        assertEquals("temp_chid", LiveChatUtil.getChatFromConvID(conversationId).chid)
    }

    @Test
    fun `a conversation is joined once until the joined ids are cleared`() {
        val conversationId = storeQuestion("Join me", "1")
        start(conversationId, "1")
        val chatId = server.chatOfConversation(conversationId)!!.chatId

        assertTrue(runBlocking { repository.joinConversation(chatId, conversationId) }.isSuccess)
        // A second join with the same ids fails without reaching the server, so its join count
        // stays at 1.
        assertFalse(runBlocking { repository.joinConversation(chatId, conversationId) }.isSuccess)
        assertEquals(1, server.chatOfConversation(conversationId)!!.joinCount)

        // Once the cached joined ids are cleared, the same conversation can be joined again, and
        // the server counts a second join.
        repository.clearCachedJoinedConversationIds()
        assertTrue(runBlocking { repository.joinConversation(chatId, conversationId) }.isSuccess)
        assertEquals(2, server.chatOfConversation(conversationId)!!.joinCount)
        // A null chat id with an unknown conversation id does not join.
        assertFalse(runBlocking { repository.joinConversation(null, "unknown") }.isSuccess)
    }

    @Test
    fun `a missed-chat message ends the chat, and starts a conversation while an operator is online`() {
        val conversationId = storeQuestion("Call me back", "1")

        // No operator is online yet, so the server records a missed chat. Locally, the chat takes
        // the server's id, its status becomes 3, and a MISSED_CHAT info message is stored.
        val left = runBlocking {
            repository.leaveAsMissedConversation("temp_chid", conversationId, "1", "Call me back", "Home")
        }.data!!

        val serverChat = server.chatOfConversation(conversationId)!!
        assertEquals(LiveChatServer.ChatStatus.Missed, serverChat.status)
        assertEquals(serverChat.chatId, left.chatId)
        assertTrue(left.isLeaveMessageSuccess)
        assertFalse(left.callStartConversation)
        val chat = LiveChatUtil.getChatFromConvID(conversationId)
        assertEquals(3, chat.status)
        assertEquals(serverChat.chatId, chat.chid)
        assertEquals("MISSED_CHAT", storedMessages(conversationId, Message.Type.InfoMessage).single().infoMessage?.mode)

        // With "op1" online, the same call starts a waiting conversation instead. The question is
        // sent to the server, callStartConversation is true, and isLeaveMessageSuccess is false.
        server.operatorOnline("op1", "olivia@example.com", "Olivia", "1")
        val onlineConversationId = storeQuestion("Are you there?", "1")

        val started = runBlocking {
            repository.leaveAsMissedConversation("temp_chid", onlineConversationId, "1", "Are you there?", "Home")
        }.data!!

        val startedChat = server.chatOfConversation(onlineConversationId)!!
        assertEquals(LiveChatServer.ChatStatus.Waiting, startedChat.status)
        assertEquals(listOf("Are you there?"), server.messages(startedChat.chatId).map { it.text })
        assertTrue(started.callStartConversation)
        assertFalse(started.isLeaveMessageSuccess)
        assertEquals(startedChat.chatId, started.chatId)
        assertEquals(startedChat.chatId, LiveChatUtil.getChatFromConvID(onlineConversationId).chid)
    }
}
