/*
 * Checks that tapping a bot card's main image, and one of its carousel images, each start the
 * full-screen viewer with that image's URI. The card is built from PNG files written to the app
 * cache and synced into the chat as a sent bot message. It is then found by view id in the chat
 * list. Started intents are read from the activity's shadow. The viewer activity is built from the
 * first intent to check its title and its loaded bitmap.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.descendants
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A bot card's image and a carousel's images open full screen in ViewBotCardImageActivity. */
@RunWith(RobolectricTestRunner::class)
class BotCardImageTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    /**
     * Writes an 8 by 6 PNG into the cache directory and returns its file URI, so images load from
     * local files. The width of 8 is what the viewer's intrinsicWidth check waits for.
     */
    private fun image(name: String): String = Uri.fromFile(File(screen.application.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }).toString()

    @Test
    fun theCardImageAndACarouselImageOpenFullScreen() {
        val activity = screen.openLiveChat("Show me shoes")
        val card = Message.Meta.DisplayCard(image = image("card.png"), elements = listOf(
            Message.Meta.DisplayCard.Element("e1", image("red.png")), Message.Meta.DisplayCard.Element("e2", image("blue.png"))))
        // The bot's card reaches the chat as the live link stores it.
        MessagesUtil.syncMessage(MessagesUtil.getNewMessageInstance(LiveChatUtil.getChat("chat_1"), "Our shoes", null, "bot", "Zia", status = Message.Status.Sent)!!
            .copy(meta = Message.Meta(displayCard = card)))
        val list = activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!
        screen.waitUntil { list.descendants().any { it.id == R.id.siq_msg_card_image && it.visibility == View.VISIBLE } }

        list.descendants().first { it.id == R.id.siq_msg_card_image }.performClick()
        // nextStartedActivity hands out each started intent once. Reading it here after the first
        // tap leaves the carousel tap's intent as the next one read.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(card.image, opened.getStringExtra("IMAGEURI"))
        val viewer = Robolectric.buildActivity(ViewBotCardImageActivity::class.java, opened).setup().get()
        assertEquals("Zia", viewer.supportActionBar!!.title)
        screen.waitUntil { (viewer.window.decorView.descendants().single { it is ImageView && it.drawable != null } as ImageView).drawable.intrinsicWidth == 8 }

        val carousel = list.descendants().first { it.id == R.id.siq_msg_carousel } as ViewGroup
        // Child index 1 is the second carousel element, so its intent should carry that element's
        // image and the id e2.
        carousel.getChildAt(1).performClick()
        val element = shadowOf(activity).nextStartedActivity
        assertEquals(card.elements!![1].image, element.getStringExtra("IMAGEURI"))
        assertEquals("e2", element.getStringExtra("id"))
    }
}
