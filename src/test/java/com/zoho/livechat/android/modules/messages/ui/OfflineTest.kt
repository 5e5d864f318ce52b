/*
 * Robolectric test of a chat started when the only department has no operator online. The offline
 * message shows on opening, and the question sent ends as a missed chat on the server and on the
 * device, with a single missed-chat row.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.View
import android.widget.TextView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.stubs.LiveChatServer.ChatStatus
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A question no operator is online to answer is left as a missed chat; the offline message shows meanwhile. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {

    /**
     * Only a department is added, with no operator brought online.
     */
    private val screen = ChatScreen { addDepartment("1", "Support") }

    @After
    fun tearDown() = screen.stop()

    /**
     * Stores the embed_waiting_time preference in seconds; commit writes it before the screen is
     * opened.
     */
    private fun setWaitingTime(seconds: Long) =
        DeviceConfig.getPreferences()!!.edit().putLong("embed_waiting_time", seconds).commit()

    @Test
    fun withNoOperatorOnlineTheQuestionIsLeftAsAMissedChat() {
        setWaitingTime(60)
        val activity = screen.open().get()
        val offlineMessage = activity.findViewById<TextView>(R.id.siq_offline_message)!!
        assertEquals(View.VISIBLE, offlineMessage.visibility)
        assertEquals(LiveChatUtil.getOfflineMessage(activity), offlineMessage.text.toString())

        screen.send(activity, "Hello, anyone there?")
        val missed = activity.getString(R.string.livechat_messages_info_missedchat)
        screen.waitUntil { screen.rowTexts(activity).contains(missed) }
        val chat = screen.server.chat("chat_1")!!
        assertEquals(ChatStatus.Missed, chat.status)
        assertEquals("Hello, anyone there?", chat.messages.first().text)
        // The device's stored chat, found by conversation id, is expected to have status 3 after
        // the miss.
        assertEquals(3, LiveChatUtil.getChatFromConvID(chat.conversationId)!!.status)
        // The count waits for the bottom sync, so a sync arriving late that added the row again
        // would show as a second missed row.
        screen.waitUntil { screen.chatFragment(activity).chatViewModel.syncedMessageDataStateFlow.value.isBottomSyncCompleted }
        assertEquals(1, screen.rowTexts(activity).count { it == missed })
    }
}
