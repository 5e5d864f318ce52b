/*
 * Robolectric tests of what a visitor can do with chat messages, run against a chat that the
 * operator of screen.server has accepted. AcceptedChat builds the ChatScreen and keeps the server
 * URL found after set-up. Its helpers read the ChatViewModel's messages, the clipboard and the
 * laid-out rows, open a failed message's sheet, write a small PNG and feed it through the file
 * picker's result. Tests make requests fail or hang by swapping the server_url preference, then
 * put the saved URL back before they need the server again. tearDown stops the screen after every
 * test.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.stubs.LiveChatServer
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.SalesIQCache
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A chat that the operator has accepted; each test is a class of its own, as the module's static state outlives a test. */
abstract class AcceptedChat {

    protected val screen = ChatScreen.withOperator()
    /**
     * Read after screen is built, so it holds the URL the screen left in preferences; tests
     * restore it with setServerUrl after pointing requests elsewhere.
     */
    protected val serverUrl = DeviceConfig.getPreferences()!!.getString("server_url", null)

    @After
    fun tearDown() = screen.stop()

    /** ChatActivity with a chat that the operator has accepted. */
    protected fun openChat(): ChatActivity = screen.openLiveChat("Where is my order?")

    /**
     * commit returns only after the write, and no caller here checks its Boolean result.
     */
    protected fun setServerUrl(url: String?) = DeviceConfig.getPreferences()!!.edit().putString("server_url", url).commit()

    /**
     * ViewModelProvider on the activity hands back the ChatViewModel the activity already owns, so
     * this is the list the screen renders from; a null value reads as an empty list.
     */
    protected fun messages(activity: ChatActivity) =
        ViewModelProvider(activity)[ChatViewModel::class.java].messagesStateFlow.value.orEmpty()

    /**
     * Text of the first item of the primary clip; the !! throws if nothing has been copied yet.
     */
    protected fun clipboardText() =
        (screen.application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    protected fun recycler(activity: ChatActivity) = activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!

    /**
     * Only the children RecyclerView has laid out, so rows scrolled off screen are not included.
     */
    protected fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    /**
     * Rows without a siq_msg_text view are skipped; first throws NoSuchElementException when no
     * laid-out row has exactly this text.
     */
    protected fun row(activity: ChatActivity, text: String): View =
        recycler(activity).rows().first { it.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() == text }

    /** The sheet that the failed message's status icon opens. */
    protected fun sheet(activity: ChatActivity, text: String): android.app.Dialog {
        // The row is looked up again on every poll, since RecyclerView may bind a different view
        // to the message while this waits.
        screen.waitUntil { row(activity, text).findViewById<View>(R.id.siq_msg_status_icon)!!.isClickable }
        row(activity, text).findViewById<View>(R.id.siq_msg_status_icon)!!.performClick()
        screen.idle()
        // The sheet is taken to be the latest dialog shown, so every call opens and returns a
        // fresh one.
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Writes a 4 by 4 ARGB image as PNG into the app's cache directory under the given name,
     * replacing any file there, and returns that File.
     */
    protected fun picture(name: String): File = File(screen.application.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The file picker's answer (request 0) with [file], sent from its preview. */
    protected fun pickFile(activity: ChatActivity, file: File) {
        // The authority is the package name plus .siqfileprovider; getUriForFile throws
        // IllegalArgumentException if no FileProvider with that authority covers the file.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".siqfileprovider", file)
        val fragment = screen.chatFragment(activity)
        @Suppress("DEPRECATION")
        fragment.onActivityResult(0, Activity.RESULT_OK, Intent().setData(uri))
        screen.sendPreview(activity)
    }
}

@RunWith(RobolectricTestRunner::class)
class MessageActionsTest : AcceptedChat() {
    @Test
    fun longPressCopiesAndTheFailedMessageSheetResendsCopiesAndDeletes() {
        val activity = openChat()
        // A long press on the bubble is expected to copy the message text, as the next assertion
        // checks.
        row(activity, "Where is my order?").findViewById<View>(R.id.siq_msg_bubble)!!.performLongClick()
        assertEquals("Where is my order?", clipboardText())

        // With the URL replaced, the next two sends are expected to fail; the wait requires
        // exactly two messages in Failure.
        setServerUrl("")
        screen.send(activity, "It was due Monday")
        screen.send(activity, "Hello?")
        screen.waitUntil { messages(activity).count { it.status == Message.Status.Failure } == 2 }
        // The URL is restored before the resend, so the message can only reach the server through
        // the sheet's resend action.
        setServerUrl(serverUrl)

        sheet(activity, "It was due Monday").findViewById<View>(R.id.siq_resend_layout)!!.performClick()
        screen.waitUntil { screen.server.messages("chat_1").any { it.text == "It was due Monday" } }
        // Each sheet call clicks the status icon again and opens a new dialog, so copy and delete
        // each act on a sheet of their own.
        sheet(activity, "Hello?").findViewById<View>(R.id.siq_copy_layout)!!.performClick()
        assertEquals("Hello?", clipboardText())
        sheet(activity, "Hello?").findViewById<View>(R.id.siq_delete_layout)!!.performClick()
        screen.waitUntil { messages(activity).none { it.text == "Hello?" } }
        // The deleted message had only failed, so the server must never have received it.
        assertTrue(screen.server.messages("chat_1").none { it.text == "Hello?" })
    }
}

@RunWith(RobolectricTestRunner::class)
class CancelUploadTest : AcceptedChat() {
    @Test
    fun aCancelledUploadFailsAndItsRetryReachesTheServer() {
        val activity = openChat()
        // A server that takes the upload and never answers keeps it going until it is cancelled.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        setServerUrl("http://localhost:${silent.localPort}")
        // Evaluated anew on each call: the first laid-out row whose image view is visible, or
        // null.
        val upload = { recycler(activity).rows().firstOrNull { it.findViewById<View>(R.id.siq_msg_image)?.visibility == View.VISIBLE } }
        // single throws unless exactly one image message is in the list.
        val image = { messages(activity).single { it.messageType == Message.Type.Image } }
        // use closes the socket even if an assertion inside fails.
        silent.use {
            pickFile(activity, picture("photo.png"))
            screen.waitUntil { upload()?.findViewById<View>(R.id.siq_msg_upload)?.visibility == View.VISIBLE }
            // The upload's job is keyed by chat_1_ plus the message id, and getValue throws if it
            // is absent. It is taken before the cancel so that its state can be checked
            // afterwards.
            val job = SalesIQCache.uploadJobs.getValue("chat_1_" + image().id)
            upload()!!.findViewById<View>(R.id.siq_msg_cancel)!!.performClick()
            screen.waitUntil { image().status == Message.Status.Failure }
            assertTrue(job.isCancelled)
            // Closing the silent server ends the cancelled request (as the network would), so that it can't
            // mark the retried upload failed afterwards.
            it.close()
            // Waiting for completion makes sure the cancelled request has finished before the URL
            // is restored and the retry starts.
            screen.waitUntil { job.isCompleted }
        }
        setServerUrl(serverUrl)

        // The failed icon on the image row starts the retry, now against the restored server URL.
        upload()!!.findViewById<View>(R.id.siq_msg_failed)!!.performClick()
        // The check only asks that a file whose name starts with photo has reached the server.
        screen.waitUntil { screen.server.messages("chat_1").any { it.file?.name?.startsWith("photo") == true } }
        screen.waitUntil { image().status == Message.Status.Sent }
    }
}

@RunWith(RobolectricTestRunner::class)
class LoadOlderTest : AcceptedChat() {
    @Test
    fun scrollingToTheTopLoadsTheMessagesBeforeTheOldestShown() {
        val first = openChat()
        // Fills one transcript page with operator replies numbered from 1 to TRANSCRIPT_PAGE_SIZE;
        // the wait below looks for Reply 20.
        repeat(LiveChatServer.TRANSCRIPT_PAGE_SIZE) { screen.server.writeAsOperator("chat_1", "Reply ${it + 1}") }
        screen.waitUntil { messages(first).any { it.text == "Reply 20" } }
        // Opened by id with all its messages on the device, the chat has nothing older to load.
        val stored = screen.open("chid" to "chat_1").get()
        // Waiting for the bottom sync lets the stored messages settle before the list is scrolled
        // and checked.
        screen.waitUntil { ViewModelProvider(stored)[ChatViewModel::class.java].syncedMessageDataStateFlow.value.isBottomSyncCompleted }
        // The last adapter position is where the opening question shows, as the next wait checks,
        // so this reaches the oldest message.
        recycler(stored).scrollToPosition(recycler(stored).adapter!!.itemCount - 1)
        screen.waitUntil { "Where is my order?" in screen.rowTexts(stored) }
        // With every message already stored, no load-older row may appear.
        assertTrue("Load older messages" !in screen.rowTexts(stored))
        // The device keeps the chat but has lost its messages; opened again, it gets the newest page.
        runBlocking { MessagesRepository.getInstance().deleteMessages("chat_1", null as String?) }
        val activity = screen.open("chid" to "chat_1").get()
        screen.waitUntil { messages(activity).any { it.text == "Reply 1" } }
        // Only the newest page came back, which starts at Reply 1 and leaves out the opening
        // question.
        assertTrue(messages(activity).none { it.text == "Where is my order?" })

        // Scrolling to the oldest shown row triggers the load of the messages before it, which
        // brings the opening question back.
        recycler(activity).scrollToPosition(recycler(activity).adapter!!.itemCount - 1)
        screen.waitUntil { messages(activity).any { it.text == "Where is my order?" } }
    }
}
