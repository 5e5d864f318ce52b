package com.zoho.livechat.android.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

/**
 * Device and session state: the module's preferences and whether the chat screen is live.
 */
public class DeviceConfig {

    /** The module's SharedPreferences file: settings, the visitor's identity and the app's ids. */
    public static final String PREFERENCES_NAME = "siq_session";

    /**
     * Set by the chat screen and read by background coroutines, such as the live link deciding
     * what counts as unread.
     */
    private static volatile boolean chatUILive;
    private static volatile String liveChatID;

    /** The module's preferences, null before the app has started. */
    public static SharedPreferences getPreferences() {
        Application application = MobilistenInitProvider.application();
        // Android keeps one instance per file name, so callers share edits.
        return application == null ? null : application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Whether the chat screen is in front. */
    public static boolean getChatUILive() {
        return chatUILive;
    }

    /** The id of the chat the chat screen shows while it is live. */
    public static String getLiveChatID() {
        return liveChatID;
    }

    /**
     * Leaves liveChatID as it was.
     */
    public static void setChatUILive(boolean live) {
        chatUILive = live;
    }

    public static void setChatUILive(boolean live, String chatId) {
        chatUILive = live;
        liveChatID = chatId;
    }

    private static volatile boolean chatUiOpening;
    private static volatile ChatUIListener chatUIListener;
    private static Typeface regularFont;

    /** Told when the chat screen has opened. */
    public interface ChatUIListener {
        void onChatUIOpened(boolean opened);
    }

    /** The host app's listener of the chat screen; null when none is set. */
    public static ChatUIListener getChatUIListener() {
        return chatUIListener;
    }

    public static void setChatUIListener(ChatUIListener listener) {
        chatUIListener = listener;
    }

    /** Whether the chat screen is being opened (from the launch until it is in front). */
    public static boolean isChatUiOpening() {
        return chatUiOpening;
    }

    public static void setChatUiOpening(boolean opening) {
        chatUiOpening = opening;
    }

    /** {@code dp} density-independent pixels in pixels, rounded. */
    public static int dpToPx(float dp) {
        // For example, 16 dp at density 2.0 gives 32 px, and 1.5 dp at density 1.5 gives 2.25,
        // which rounds to 2.
        return Math.round(dp * appDisplayMetrics().density);
    }

    private static DisplayMetrics appDisplayMetrics() {
        Application application = MobilistenInitProvider.application();
        // Before the app has started, the system's metrics are used, which carry no app
        // configuration.
        return application != null ? application.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    /** The height in pixels of the screen area the app gets. */
    public static int getDeviceHeight() {
        return appDisplayMetrics().heightPixels;
    }

    /** The width in pixels of the screen area the app gets. */
    public static int getDeviceWidth() {
        return appDisplayMetrics().widthPixels;
    }

    /** The width in pixels of the whole display, system bars included. */
    public static int getFullDisplayWidth() {
        Application application = MobilistenInitProvider.application();
        WindowManager windowManager = application == null ? null : (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            // Before the app has started, this is the app area's width.
            return getDeviceWidth();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels;
    }

    /** The regular typeface of the chat's texts (sans-serif, normal weight). */
    public static synchronized Typeface getRegularFont() {
        // Created once. The method is synchronized, so concurrent first calls share one instance.
        if (regularFont == null) {
            regularFont = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return regularFont;
    }

    /** Whether the device has a network connection that reaches the internet. */
    public static boolean isConnectedToInternet() {
        Application application = MobilistenInitProvider.application();
        ConnectivityManager connectivity = application == null ? null : (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            // Before the app has started, this reports offline.
            return false;
        }
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
