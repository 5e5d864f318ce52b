package com.zoho.livechat.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.ZohoLDContract;

/**
 * The chat's public API for the host app: the visitor's details, the chat window, the unread badge, and
 * the module's view of the running app.
 */
public class ZohoLiveChat {

    /** The module's view of the running app; null until the module started (MobilistenInitProvider). */
    public static SalesIQApplicationManager getApplicationManager() {
        // Null until the module has started.
        return SalesIQApplicationManager.getInstance();
    }

    private static SharedPreferences preferences() {
        return DeviceConfig.getPreferences();
    }

    private static String getString(String key) {
        SharedPreferences preferences = preferences();
        // The preferences are null before the module starts. Getters then return null and setters
        // do nothing.
        return preferences == null ? null : preferences.getString(key, null);
    }

    private static void putString(String key, String value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            // apply writes to disk in the background, but the new value can be read from the same
            // preferences at once.
            preferences.edit().putString(key, value).apply();
        }
    }

    /** The visitor's details, stored in the module's preferences. */
    public static class Visitor {

        /** The question the host app set for the visitor's next chat (setting "visitor_question"); null when none. */
        public static String getQuestion() {
            return getString("visitor_question");
        }

        public static void setName(String name) {
            putString(PreferenceKey.VisitorName.getKey(), name);
        }

        public static void setEmail(String email) {
            putString(PreferenceKey.VisitorEmail.getKey(), email);
        }

        public static String getEmail() {
            return getString(PreferenceKey.VisitorEmail.getKey());
        }

        public static void setContactNumber(String number) {
            putString(PreferenceKey.VisitorPhone.getKey(), number);
        }
    }

    /** The chat window. */
    public static class Chat {

        /** The title the host app set for the chat window (setting "chat_title"); null for the default title. */
        public static String getTitle() {
            return getString("chat_title");
        }
    }

    /** The unread-messages badge. */
    public static class Notification {

        /** The number of operator messages the visitor has not read yet, over all chats. */
        public static int getBadgeCount() {
            Application application = MobilistenInitProvider.application();
            // Before the module has started there is no badge, so the count is 0.
            if (application == null) {
                return 0;
            }
            int count = 0;
            // try-with-resources closes the cursor. A null cursor is allowed here and simply
            // counts as 0.
            try (Cursor cursor = application.getContentResolver().query(ZohoLDContract.ChatConversation.contenturi,
                    new String[]{ZohoLDContract.ChatConversation.UNREAD_COUNT}, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    // Sums the unread column over every stored conversation. The query runs on the
                    // calling thread.
                    count += cursor.getInt(0);
                }
            }
            return count;
        }
    }
}
