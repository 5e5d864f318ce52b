package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.descendants
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

/**
 * Jobs 7 and 8 in a live chat: file picker with the size limit, camera photo, voice note (ChatActivity, stand-in).
 * A class a test: the module's state lives as long as the JVM, which Surefire gives each class.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LiveChatAttachments {

    /**
     * JUnit makes a new instance for each test, so every test gets its own screen and server.
     */
    protected val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    /** A chat the operator has accepted. */
    protected fun liveChat(): ChatActivity = screen.openLiveChat("Hello")

    /** Taps the attach button, then the menu's entry [option]. */
    protected fun attach(activity: ChatActivity, option: Int) {
        activity.findViewById<View>(R.id.siq_action_layout)!!.performClick()
        screen.idle()
        val title = activity.getString(option)
        // The menu entries are the list's children; the one whose title matches the string of
        // option is tapped, so this follows the app's language.
        ShadowDialog.getLatestDialog().window!!.decorView.descendants().filter { it.parent is RecyclerView }
            .first { it.findViewById<TextView>(R.id.siq_attachment_dialog_title)!!.text == title }.performClick()
        screen.idle()
    }

    /**
     * Only messages that carry a file count, so a text message of the same type is not included.
     */
    protected fun files(type: String) = screen.server.messages("chat_1").filter { it.messageType == type && it.file != null }

    /** Answers the file picker (request 0) with [file], as a content URI of the app's FileProvider. */
    protected fun pick(activity: ChatActivity, file: File) {
        // The permission request (301) is started as an activity too: the picker is the one with request code 0.
        var picker: ShadowActivity.IntentForResult? = null
        // nextStartedActivityForResult takes each intent off the queue, so the permission request
        // is consumed while waiting for the picker.
        screen.waitUntil { picker = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == 0 }; picker != null }
        // The authority must match the app's FileProvider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "com.zoho.livechat.android.siqfileprovider", file)
        shadowOf(activity).receiveResult(picker!!.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Either the size-limit dialog or the preview ends the wait; the caller checks which one
        // showed.
        screen.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true || screen.preview(activity) != null }
    }

    /** Sends the touch [action] to the send (mic) button at [x], which the recording reads as the screen x (rawX). */
    protected fun touch(activity: ChatActivity, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        // The same time is used as down time and event time; y stays 10 and only x varies between
        // calls.
        activity.findViewById<View>(R.id.siq_send_layout)!!.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
    }

    /** Keeps the finger down for [ms] (the recording's timer runs on the main looper). */
    protected fun hold(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
}

class FileUploadTest : LiveChatAttachments() {
    @Test
    fun pickedFileIsUploadedAndAnOversizedOneShowsTheSizeLimitDialog() {
        val activity = liveChat()
        attach(activity, R.string.livechat_messages_option_sharefile)
        // Storage is asked for from the activity; its answer goes through ChatActivity to the chat screen.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(301, request.requestCode)
        // Granting alone is not enough: the result still has to reach the activity, as the system
        // would deliver it.
        shadowOf(screen.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(301, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val big = File(screen.application.cacheDir, "big.bin")
        // setLength gives the file its size without writing 50 MB of data.
        RandomAccessFile(big, "rw").use { it.setLength(50_000_000) }
        pick(activity, big)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.mobilisten_file_upload_size_limit_exceeded),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The oversized file is never uploaded.
        assertEquals(0, screen.server.messages("chat_1").count { it.file != null })

        // Its OK opens the picker again; a small file is previewed, and sent with its content once the preview's send is tapped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pick(activity, File(screen.application.cacheDir, "notes.txt").apply { writeText("shopping list") })
        val preview = screen.preview(activity)!!
        assertEquals(activity.getString(R.string.livechat_messages_option_sharefile), preview.findViewById<TextView>(R.id.siq_imgpreview_title)!!.text.toString())
        // Nothing is uploaded until the preview's send is tapped.
        assertEquals(0, screen.server.messages("chat_1").count { it.file != null })
        screen.sendPreview(activity)
        screen.waitUntil { files("file").isNotEmpty() }
        // The preview window is removed once the file is sent.
        assertEquals(null, screen.preview(activity))
        assertEquals("shopping list", String(files("file").single().file!!.content))
    }
}

class CameraPhotoTest : LiveChatAttachments() {
    @Test
    fun cameraPhotoIsUploaded() {
        val activity = liveChat()
        attach(activity, R.string.livechat_messages_option_takephoto)
        // peek leaves the intent in the queue for the next line to take.
        screen.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, camera.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera writes the photo where it was told to.
        val photo = ByteArrayOutputStream().also {
            // A real 4x3 JPEG; the exact byte comparison below shows the upload sends the file's
            // bytes unchanged.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The test writes the photo where the camera would, through the output URI the app put in
        // the intent.
        activity.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
        // Null data: the photo is read from EXTRA_OUTPUT, not from the result intent.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        screen.waitUntil { files("image").isNotEmpty() }
        assertArrayEquals(photo, files("image").single().file!!.content)
    }
}

class VoiceNoteTest : LiveChatAttachments() {
    @Test
    fun holdingTheMicRecordsAVoiceNoteAndSlidingCancelsIt() {
        shadowOf(screen.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = liveChat()
        val recording = activity.findViewById<View>(R.id.siq_record_audio_parent)!!
        // Slid to the left past a quarter of the screen: cancelled.
        touch(activity, MotionEvent.ACTION_DOWN, 300f)
        // The recording view shows only after the hold; 1.5 seconds of looper time pass at once.
        hold(1500)
        assertEquals(View.VISIBLE, recording.visibility)
        touch(activity, MotionEvent.ACTION_MOVE, 20f)
        assertEquals(View.GONE, recording.visibility)
        // Lifting after a cancel sends nothing; the single audio file checked below proves it.
        touch(activity, MotionEvent.ACTION_UP, 20f)
        // Held and released: recorded and sent.
        touch(activity, MotionEvent.ACTION_DOWN, 300f)
        hold(1500)
        touch(activity, MotionEvent.ACTION_UP, 300f)
        screen.waitUntil { files("audio").isNotEmpty() }
        assertEquals(1, files("audio").size)
    }
}

class RightToLeftVoiceNoteTest : LiveChatAttachments() {
    @Test
    @Config(qualifiers = "ar")
    fun slidingToTheRightCancelsARecordingInARightToLeftLayout() {
        shadowOf(screen.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = liveChat()
        val recording = activity.findViewById<View>(R.id.siq_record_audio_parent)!!
        // The screen is mirrored: the mic is on the left, with room to its right for the slide that cancels.
        val mic = activity.findViewById<View>(R.id.siq_send_layout)!!
        // The mic's centre in screen pixels, the same frame of reference as rawX.
        val micX = IntArray(2).also { mic.getLocationOnScreen(it) }[0] + mic.width / 2f
        val screenWidth = activity.resources.displayMetrics.widthPixels
        // Confirms the "ar" layout is mirrored before relying on a slide to the right.
        assertTrue(micX < screenWidth / 2)
        touch(activity, MotionEvent.ACTION_DOWN, micX)
        hold(1500)
        assertEquals(View.VISIBLE, recording.visibility)
        // A third of the screen to the right is past the quarter that cancels.
        touch(activity, MotionEvent.ACTION_MOVE, micX + screenWidth / 3)
        assertEquals(View.GONE, recording.visibility)
    }
}

class ScreenshotTest : LiveChatAttachments() {
    @Test
    fun screenshotChoiceShowsACaptureWindowWhoseCaptureIsSentInTheChat() {
        val activity = liveChat()
        attach(activity, R.string.livechat_messages_option_takescreenshot)
        // single fails unless exactly one capture button shows, found by its content description.
        val capture = activity.window.decorView.descendants().single { it.contentDescription == "screenshot" }
        capture.performClick()
        screen.waitUntil { files("image").isNotEmpty() }
        val image = files("image").single()
        // The capture window is gone once the capture is taken.
        assertEquals(null, activity.window.decorView.descendants().firstOrNull { it.contentDescription == "screenshot" })
        assertEquals(true, image.file!!.content.isNotEmpty())
    }
}
