package com.zoho.livechat.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import java.io.File
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * The module's view of the running app, registered as the application's activity lifecycle callbacks at start
 * (MobilistenInitProvider): the [application], the activity in front ([currentActivity]), a main-thread
 * [handler], the screenshot windows, and the chat bubble.
 *
 * Screenshot windows: once the visitor chose "take screenshot" in a chat ([SystemUtil.istakescreenshot]), every
 * activity that comes to the front shows a small window with a capture button and a cancel button. Capture saves
 * the activity's screen as a JPEG, keeps it in [SystemUtil.screenurl] and shares it in the chat that asked for it
 * (MessagesUtil.sendScreenshot), opening that chat when the chat screen is not in front; cancel ends the mode.
 *
 * Chat bubble: while the setting "chat_bubble_visible" (default false) is on, the activities of the app other
 * than the chat screen show a round button with the number of unread messages; tapping it opens the chat screen.
 */
class SalesIQApplicationManager private constructor(val application: Application) : Application.ActivityLifecycleCallbacks {

    /** The activity in front (resumed last); null before the first one. */
    var currentActivity: Activity? = null
        private set

    /** A handler of the main thread. */
    val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * At most one window and one bubble per activity. onActivityDestroyed drops the entry, so a
     * destroyed activity leaves nothing in either map.
     */
    private val screenshotWindows = WeakHashMap<Activity, View>()
    private val chatBubbles = WeakHashMap<Activity, TextView>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    /** The activity comes to the front: it becomes [currentActivity] and gets a screenshot window while the mode is on. */
    override fun onActivityResumed(activity: Activity) {
        // Set first, because refreshChatBubble below works on currentActivity, which must already
        // be this activity.
        currentActivity = activity
        if (SystemUtil.istakescreenshot) {
            showScreenshotWindow(activity)
        }
        // Runs on every resume, so the unread count is current each time an activity comes back to
        // the front.
        refreshChatBubble()
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        screenshotWindows.remove(activity)
        chatBubbles.remove(activity)
        // Cleared only when the destroyed activity is still the front one. An activity resumed
        // since then stays current.
        if (currentActivity === activity) currentActivity = null
    }

    /** Ends the screenshot mode: removes the screenshot window from every activity. */
    fun removeAllScreenshotWindows() {
        // The flag goes off first, so a resume after this adds no new window.
        SystemUtil.istakescreenshot = false
        removeScreenshotWindows()
    }

    private fun removeScreenshotWindows() {
        // Walks a copy of the values, because the map is cleared right after.
        for (window in screenshotWindows.values.toList()) {
            (window.parent as? ViewGroup)?.removeView(window)
        }
        screenshotWindows.clear()
    }

    private fun showScreenshotWindow(activity: Activity) {
        // A second resume of the same activity adds no second window.
        if (screenshotWindows.containsKey(activity)) return
        val decor = activity.window?.decorView as? ViewGroup ?: return
        // 48 dp for the capture button; at density 2.0 that is 96 px.
        val size = dp(activity, 48)
        val capture = ImageView(activity).apply {
            setImageResource(R.drawable.salesiq_vector_screenshot)
            setColorFilter(Color.WHITE)
            val padding = dp(activity, 12)
            setPadding(padding, padding, padding, padding)
            background = ResourceUtil.getBackgroundShape(GradientDrawable.OVAL, ResourceUtil.fetchAccentColor(activity))
            contentDescription = "screenshot"
            setOnClickListener { capture(activity) }
        }
        val cancel = TextView(activity).apply {
            text = "\u2715"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = ResourceUtil.getBackgroundShape(GradientDrawable.OVAL, Color.DKGRAY)
            contentDescription = "cancel screenshot"
            setOnClickListener { removeAllScreenshotWindows() }
        }
        val window = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(cancel, LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28)).apply { bottomMargin = dp(activity, 8) })
            addView(capture, LinearLayout.LayoutParams(size, size))
        }
        val margin = dp(activity, 24)
        decor.addView(window, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            // The bottom margin is 4 × 24 = 96 dp. The chat bubble reaches 24 + 56 = 80 dp from
            // the bottom, so the window sits above it.
            setMargins(margin, margin, margin, margin * 4)
        })
        // Recorded so every window can be removed together and a window is never added twice.
        screenshotWindows[activity] = window
    }

    /** Draws the screen of [activity] without the screenshot window, saves it and hands it to the chat. */
    private fun capture(activity: Activity) {
        val decor = activity.window?.decorView ?: return
        // A view that is not laid out yet has no size, and a 0-sized bitmap cannot be created.
        if (decor.width == 0 || decor.height == 0) return
        // Removed before drawing so the window is not in the image. The mode flag stays as it is.
        removeScreenshotWindows()
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The time after the first "_" is the screenshot's time (MessagesUtil.sendScreenshot reads it).
        val file = File(ImageUtils.fileCache.cacheDir, "siqscreenshot_${LDChatConfig.getServerTime()}_.jpg")
        // Read on the main thread before the work moves off it. When the chat screen is not live,
        // sendScreenshot opens the chat.
        val openChatWindow = !DeviceConfig.getChatUILive()
        Thread {
            try {
                // Compressed to JPEG at quality 90 on this worker thread, not on the main thread.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                bitmap.recycle()
                SystemUtil.screenurl = file
                MessagesUtil.sendScreenshot(openChatWindow)
            } catch (e: Exception) {
                LiveChatUtil.log(e)
                // Views are touched only on the main thread, so ending the mode is posted there.
                handler.post { removeAllScreenshotWindows() }
            }
        }.start()
    }

    /** Shows, updates or removes the chat bubble of [currentActivity] (see the class comment). */
    fun refreshChatBubble() {
        val activity = currentActivity ?: return
        // The setting defaults to off, and the chat screen itself never shows the bubble.
        val visible = DeviceConfig.getPreferences()?.getBoolean(CHAT_BUBBLE_VISIBLE, false) == true &&
            activity.javaClass.name != CHAT_ACTIVITY
        val bubble = chatBubbles[activity]
        if (!visible) {
            // Removed from both the layout and the map, so switching the setting on again creates
            // a new bubble.
            bubble?.let { (it.parent as? ViewGroup)?.removeView(it) }
            chatBubbles.remove(activity)
            return
        }
        val unread = ZohoLiveChat.Notification.getBadgeCount()
        // An activity without a ViewGroup decor gets no bubble. The next refresh tries again.
        val view = bubble ?: createChatBubble(activity) ?: return
        // With no unread messages, the fixed symbol is shown instead of a 0.
        view.text = if (unread > 0) unread.toString() else "\uD83D\uDCAC"
    }

    private fun createChatBubble(activity: Activity): TextView? {
        val decor = activity.window?.decorView as? ViewGroup ?: return null
        val size = dp(activity, 56)
        val bubble = TextView(activity).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 18f
            background = ResourceUtil.getBackgroundShape(GradientDrawable.OVAL, ResourceUtil.fetchAccentColor(activity))
            contentDescription = "chat"
            setOnClickListener {
                // Started by class name, so no class reference to the chat screen is needed here.
                activity.startActivity(Intent().setClassName(activity, CHAT_ACTIVITY))
            }
        }
        val margin = dp(activity, 24)
        decor.addView(bubble, FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(margin, margin, margin, margin)
        })
        chatBubbles[activity] = bubble
        return bubble
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 56 dp at density 2.75
     * gives 154 px.
     */
    private fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).roundToInt()

    companion object {

        private const val CHAT_BUBBLE_VISIBLE = "chat_bubble_visible"
        private const val CHAT_ACTIVITY = "com.zoho.livechat.android.ui.activities.ChatActivity"

        // Volatile so that getInstance on any thread sees the manager that register stored.
        @Volatile
        private var instance: SalesIQApplicationManager? = null

        /** The manager; null until [register] ran. */
        @JvmStatic
        fun getInstance(): SalesIQApplicationManager? = instance

        /** Creates the manager of [application] and registers it for the application's activity lifecycle (once). */
        @JvmStatic
        fun register(application: Application): SalesIQApplicationManager = synchronized(this) {
            // The same application gets back its existing manager. A different one replaces it,
            // and the old manager is unregistered first so the callbacks never run twice.
            instance?.takeIf { it.application === application } ?: SalesIQApplicationManager(application).also {
                instance?.let { old -> old.application.unregisterActivityLifecycleCallbacks(old) }
                application.registerActivityLifecycleCallbacks(it)
                instance = it
            }
        }
    }
}
