package com.zoho.livechat.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.messages.ui.ChatFragment
import com.zoho.livechat.android.stubs.LiveChatServer
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

object AppStart {
    /**
     * On a device, ActivityThread creates every manifest <provider> before Application.onCreate.
     * Robolectric creates one lazily, on the first ContentResolver call for its authority, so tests
     * call this where they need the app's start.
     */
    fun installProviders(context: Context): List<String> {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        // A package without providers gives an empty list rather than failing.
        return info.providers.orEmpty().map { p ->
            context.contentResolver.acquireContentProviderClient(p.authority)!!.close()
            p.name
        }
    }
}

/**
 * The app started against a fresh stand-in server: [setUp] runs on the server before the app starts (so
 * the app status fetched at start sees it), then the app's server_url points at it and the providers
 * are created as Android does at start.
 */
class ChatScreen(setUp: LiveChatServer.() -> Unit = {}) {
    // A new server for each screen, so no chats or operators carry over from an earlier screen.
    val server = LiveChatServer()
    val application = RuntimeEnvironment.getApplication()

    init {
        // Started first, because its URL is written into the preferences below.
        val url = server.start()
        server.setUp()
        application.getSharedPreferences(DeviceConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString("server_url", url).commit()
        AppStart.installProviders(application)
        // Each test has its own data dir, but FileProvider keeps the folders of the first one in a static cache.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The app status (departments, who is online) that the start fetches has been stored.
        waitUntil { DeviceConfig.getPreferences()!!.contains("departments") }
    }

    /** Opens ChatActivity as the launcher does, with [extras] ("chid", "question", ...). */
    fun open(vararg extras: Pair<String, String>): ActivityController<ChatActivity> {
        val intent = Intent(application, ChatActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // idle then runs what setup posted to the main looper before the activity is returned.
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { idle() }
    }

    /** Opens ChatActivity and sends [question]; the stand-in's operator "op1" accepts the chat ("chat_1"), which goes live. */
    fun openLiveChat(question: String): ChatActivity {
        val activity = open().get()
        send(activity, question)
        waitUntil { server.chat("chat_1") != null }
        server.acceptChat("chat_1", "op1")
        waitUntil { LiveChatUtil.getChat("chat_1")?.status == 2 }
        // The screen has taken the accepted chat in once its "connected to" banner shows.
        waitUntil { activity.findViewById<android.view.View>(R.id.siq_connected_to_banner)!!.visibility == android.view.View.VISIBLE }
        return activity
    }

    /** Types [text] into the screen's input and presses its send button. */
    fun send(activity: ChatActivity, text: String) {
        activity.findViewById<EditText>(R.id.siq_message_edittext)!!.setText(text)
        activity.findViewById<android.view.View>(R.id.siq_send_layout)!!.performClick()
        idle()
    }

    /** The send status that the screen's row of the message [text] shows ("Sent" ...), null when no row shows it. */
    fun statusShown(activity: ChatActivity, text: String): CharSequence? {
        val list = activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!
        // Only rows currently attached to the list are searched, so a message scrolled out of view
        // gives null.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() == text }
            ?.findViewById<ImageView>(R.id.siq_msg_status_icon)?.contentDescription
    }

    /** The texts that the rows of the chat list show (their visible text views). */
    fun rowTexts(activity: ChatActivity): List<String> = visibleTexts(activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!)

    // A hidden group hides its children's texts too; other views contribute only through their
    // children.
    private fun visibleTexts(view: android.view.View): List<String> = when {
        view.visibility != android.view.View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The chat screen (ChatFragment) that ChatActivity shows. */
    fun chatFragment(activity: ChatActivity) = activity.supportFragmentManager.findFragmentById(R.id.siq_chat_container) as ChatFragment

    /** The preview that a picked file shows over the screen before it is sent; null when none shows. */
    fun preview(activity: ChatActivity): android.view.View? = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        .firstOrNull { it.findViewById<android.view.View>(R.id.siq_imagepreview) != null }

    /** The shown dialog that asks for the ended chat's rating (LiveChatUtil.showFeedbackDialog); null when none shows. */
    fun feedbackDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing && it.window!!.decorView.descendants().any { view -> view is RatingBar } }

    /** Waits for the preview of a picked file and taps its send. */
    fun sendPreview(activity: ChatActivity) {
        waitUntil { preview(activity) != null }
        preview(activity)!!.findViewById<android.view.View>(R.id.siq_imagepreview_send_layout)!!.performClick()
        idle()
    }

    /** Runs the main looper, with time for background work, until [done] holds (or fails after [timeoutMs]). */
    fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        // Wall-clock time is used because background work runs on real threads that the paused
        // main looper's clock does not drive.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper runs before every check, so a condition already met returns after a
            // single idle.
            idle()
            if (done()) return
            // The deadline is checked after done(), so a success that lands just in time still
            // counts.
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            // The pause gives background threads time to post their results to the main looper.
            Thread.sleep(50)
        }
    }

    // Runs every task due now on the paused main looper; delayed tasks wait until its clock
    // reaches them.
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Only the server is stopped; the activity and the module's state stay as they are.
    fun stop() = server.stop()

    companion object {
        /** The set-up most tests need: department "1" (Support) with its operator "op1" (Olga) online. */
        fun withOperator() = ChatScreen {
            addDepartment("1", "Support")
            operatorOnline("op1", "olga@example.com", "Olga", "1")
        }

        /**
         * Forms on, departments "1" (Support) and "2" (Sales) with "op1" online in both, and the app's form asking
         * [fields]; it returns once the form fetched at the start is stored, so the first send takes the form's path.
         */
        fun withForm(vararg fields: String) = ChatScreen {
            // Set inside setUp, so it is in place before the providers start and the app's start
            // reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences(DeviceConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("form_enabled", true).commit()
            addDepartment("1", "Support")
            addDepartment("2", "Sales")
            operatorOnline("op1", "olga@example.com", "Olga", "1", "2")
            setForm("Ava", "Welcome", fields.toList())
        }.also { screen -> screen.waitUntil { SalesIQCache.getSalesIQForm() != null } }
    }
}

/** This view and all the views below it. */
fun android.view.View.descendants(): List<android.view.View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())
