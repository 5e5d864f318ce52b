/*
 * Sends two images into a live chat through the fragment's file-pick result and opens the viewer
 * on the newest one. It then checks the pager, the toolbar toggle, sharing and saving. Sharing is
 * verified by reading back the chooser's stream URI. Saving is verified through a test media store
 * provider registered under MediaStore.AUTHORITY, which creates a temp file for each inserted
 * display name. Last, the viewer is closed and a third image is sent while uncaught errors on the
 * test thread are recorded, to show the closed viewer causes no crash.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    @Test
    fun opensOnTheTappedImageWhichItSharesAndSaves() {
        val activity = screen.openLiveChat("Where is my order?")
        val first = picture("first.png", Color.RED)
        val second = picture("second.png", Color.BLUE)
        // Each picture goes through onActivityResult as if it had been picked, and its preview is
        // then sent. The wait ends once the server holds a file whose name starts with the
        // picture's base name, so an added suffix or changed extension still matches.
        val send = { file: File ->
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".siqfileprovider", file)
            @Suppress("DEPRECATION")
            screen.chatFragment(activity)
                .onActivityResult(0, Activity.RESULT_OK, Intent().setData(uri))
            screen.sendPreview(activity)
            screen.waitUntil { screen.server.messages("chat_1").any { it.file?.name?.startsWith(file.nameWithoutExtension) == true } }
        }
        listOf(first, second).forEach(send)
        // The newest image is the lowest position of the list, which runs from the bottom.
        val recycler = activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!
        // Only attached children whose image view is visible count, so the wait for two also needs
        // both image rows laid out.
        val images = { (0 until recycler.childCount).map { recycler.getChildAt(it) }.filter { it.findViewById<View>(R.id.siq_msg_image)?.visibility == View.VISIBLE } }
        screen.waitUntil { images().size == 2 }
        // Tapping the second picture should open the pager on index 1 of its two pages.
        images().minByOrNull { recycler.getChildAdapterPosition(it) }!!.findViewById<View>(R.id.siq_msg_image)!!.performClick()

        val pager = { activity.findViewById<ViewPager>(R.id.siq_imagepager) }
        screen.waitUntil { pager()?.adapter?.count == 2 }
        assertEquals(1, pager()!!.currentItem)
        val toolbar = activity.findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)!!
        // Tapping the page image hides the toolbar, and a second tap shows it again.
        pager()!!.findViewById<View>(R.id.siq_image_pager_image)!!.performClick()
        screen.idle()
        assertEquals(View.INVISIBLE, toolbar.visibility)
        pager()!!.findViewById<View>(R.id.siq_image_pager_image)!!.performClick()
        screen.idle()
        assertEquals(View.VISIBLE, toolbar.visibility)

        toolbar.menu.performIdentifierAction(R.id.share_image, 0)
        val chooser = shadowOf(activity).nextStartedActivity!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI must resolve to exactly the bytes of the second picture, the page that is
        // open.
        assertArrayEquals(second.readBytes(), activity.contentResolver.openInputStream(shared)!!.use { it.readBytes() })

        val pictures = Robolectric.buildContentProvider(Pictures::class.java).create(MediaStore.AUTHORITY).get()
        // The provider is created before the download action so that the save's insert and
        // openFile reach it. The storage permission is granted here so the save goes ahead.
        shadowOf(screen.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        toolbar.menu.performIdentifierAction(R.id.download_image, 0)
        assertArrayEquals(second.readBytes(), pictures.saved["second.png"]!!.readBytes())

        // A closed viewer takes no part in the chat's later images: one more arrives without a crash.
        var crash: Throwable? = null
        // Uncaught errors on this thread are stored in crash and checked once the third image has
        // settled.
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crash = e }
        activity.onBackPressed()
        assertNull(pager())
        send(picture("third.png", Color.GREEN))
        val viewModel = ViewModelProvider(activity)[ImageViewerViewModel::class.java]
        // The view model held by the activity must see all three messages. Idling afterwards runs
        // any pending work before crash is checked.
        screen.waitUntil { viewModel.messagesFlow.value.size == 3 }
        screen.idle()
        assertNull(crash)
    }

    private fun picture(name: String, color: Int): File = File(screen.application.cacheDir, name).apply {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The device's media store, as far as saving a picture uses it: a file per inserted name. */
    class Pictures : ContentProvider() {
        /**
         * Maps each inserted display name to its temp file. openFile looks the name up again from
         * the URI's last path segment, which insert appended.
         */
        val saved = mutableMapOf<String, File>()

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            // A repeated display name replaces the earlier entry with a new temp file.
            saved[name] = File.createTempFile("saved", name)
            return uri.buildUpon().appendPath(name).build()
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(saved.getValue(uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
