package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.stubs.LiveChatServer
import com.zoho.livechat.android.stubs.LiveChatServer.ChatStatus
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Writing in an ended chat on ChatActivity reopens it. */
@RunWith(RobolectricTestRunner::class)
class ReopenChatTest {

    private val screen = ChatScreen.withOperator()
    /**
     * A getter, so screen.server is read on each use.
     */
    private val server get() = screen.server

    @After
    fun tearDown() = screen.stop()

    @Test
    fun writingInAnEndedChatReopensIt() {
        val activity = screen.openLiveChat("Where is my order?")
        server.endChat("chat_1")
        // The screen has taken the end in once its "The chat has ended" row shows, as a visitor sees it.
        screen.waitUntil { LiveChatUtil.getChat("chat_1")?.status == 4 && "The chat has ended" in screen.rowTexts(activity) }

        screen.send(activity, "One more thing")
        // A message in an ended chat moves the server's chat back to Waiting.
        screen.waitUntil { server.chat("chat_1")!!.status == ChatStatus.Waiting }
        // The message goes up as a reopen question, not a plain message.
        assertEquals(LiveChatServer.TYPE_REOPEN_QUESTION, server.messages("chat_1").last { it.text == "One more thing" }.messageType)
        // The device status follows once the server has reopened the chat.
        screen.waitUntil { LiveChatUtil.getChat("chat_1")?.status == 1 }
    }
}
