/*
 * Robolectric test of a proactive chat that the operator starts for a visitor whose first chat is
 * already connected. The visitor joins by writing in it and accepting a consent dialog. The test
 * checks the chat's stored status, the server's join flag, the last message and the title.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProactiveChatTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    @Test
    fun visitorJoinsTheOperatorsChatWithConsent() {
        // A first chat connects the visitor's live link.
        screen.send(screen.open().get(), "Hello")
        // The id the server knows the visitor by is read from preferences; the !! throws if it has
        // not been stored.
        val visitorId = DeviceConfig.getPreferences()!!.getString(PreferenceKey.VisitorWmsId.key, null)!!
        screen.waitUntil { screen.server.visitor(visitorId) != null && screen.server.chat("chat_1") != null }
        // With chat_consent_config at 1, writing in the proactive chat is expected to open a
        // dialog before the visitor joins.
        DeviceConfig.getPreferences()!!.edit().putInt("chat_consent_config", 1).commit()
        val started = screen.server.startProactiveChat(visitorId, "op1", "1", "Can I help you?")
        // The device stores the proactive chat with status 7 before the visitor has joined.
        screen.waitUntil { LiveChatUtil.getChat(started.chatId)?.status == 7 }

        val activity = screen.open("chid" to started.chatId).get()
        screen.send(activity, "Yes please")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Once the consent is given and the visitor has joined, the stored status moves to 2.
        screen.waitUntil { LiveChatUtil.getChat(started.chatId)?.status == 2 }
        assertEquals(true, screen.server.chat(started.chatId)!!.isVisitorJoined)
        assertEquals("Yes please", screen.server.messages(started.chatId).last().text)
        assertEquals("Olga", activity.supportActionBar!!.title)
    }
}
