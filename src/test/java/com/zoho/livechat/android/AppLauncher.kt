package com.zoho.livechat.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: the stand-in server with a department and an operator online, the manifest providers as
 * Android creates them at start, then the LAUNCHER activity (ChatActivity) pointed at the stand-in. Each
 * message of -Dmessages (split on "|") is typed into the screen's input and sent with its send button, and
 * shown as sent; then the view tree is printed and a screenshot saved. Not matched by Surefire's *Test
 * patterns; run it with:  mvn -q test -Dtest=AppLauncher -Dmessages="Hello|Is anyone there?"
 * (screenshot: target/screenshots/launcher.png, or -Dscreenshot.path=/some/file.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test fun launch() {
        val screen = ChatScreen {
            addDepartment("1", "Support")
            operatorOnline("op1", "olga@example.com", "Olga", "1")
        }
        try {
            val app = screen.application
            println("Stand-in server: ${DeviceConfig.getPreferences()?.getString("server_url", null)}")
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no LAUNCHER activity in the manifest")
            // asSubclass fails at once if the launcher activity is not a ChatActivity, which send
            // and statusShown need.
            val cls = Class.forName(intent.component!!.className).asSubclass(ChatActivity::class.java)
            // setup runs create, start and resume and makes the activity visible, so the views are
            // laid out for the dump and screenshot.
            val activity = Robolectric.buildActivity(cls, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
            screen.idle()
            println("Launched ${intent.component!!.flattenToShortString()} - title: ${activity.supportActionBar?.title}")
            // Blank pieces are dropped, so an unset property or "a||b" sends no empty messages.
            System.getProperty("messages").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }.forEach { text ->
                screen.send(activity, text)
                // Each message's row must read "Sent" before the next is typed.
                screen.waitUntil { screen.statusShown(activity, text) == "Sent" }
                println("Sent: \"$text\"")
            }
            dump(activity.window.decorView, 0)
            val out = File(System.getProperty("screenshot.path", "target/screenshots/launcher.png"))
            val root = activity.window.decorView
            // This relies on the layout from setup; a decor view of zero width or height makes
            // createBitmap throw.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            out.absoluteFile.parentFile?.mkdirs()
            // PNG is lossless, so the quality value 100 has no effect.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        } finally {
            // The test server is stopped even when the launch or a send fails.
            screen.stop()
        }
    }

    private fun dump(v: View, depth: Int) {
        // A view that is not visible is skipped together with everything below it.
        if (v.visibility != View.VISIBLE) return
        // getResourceEntryName throws for an id without an entry; such a view is printed without
        // an id.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        // An empty text falls back to the hint.
        val text = (v as? TextView)?.let { t -> (t.text?.takeIf { it.isNotEmpty() } ?: t.hint)?.let { " \"$it\"" } } ?: ""
        val description = v.contentDescription?.let { " ($it)" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + " [${v.width}x${v.height}]" + text + description)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
