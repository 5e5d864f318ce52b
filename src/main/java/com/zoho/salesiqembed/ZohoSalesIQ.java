package com.zoho.salesiqembed;

import android.app.Activity;

import com.zoho.livechat.android.SalesIQApplicationManager;

/** The module's entry point for the host app. */
public class ZohoSalesIQ {

    /** The module's view of the running app; null until the module started (MobilistenInitProvider). */
    public static SalesIQApplicationManager getApplicationManager() {
        return SalesIQApplicationManager.getInstance();
    }

    /** What is known of the page the visitor is on. */
    public static class Tracking {

        /** The title of the page {@code activity} shows (its title); null without an activity or title. */
        public static String getPageTitle(Activity activity) {
            // Both null cases return null, so an activity without a title gives null rather than a
            // NullPointerException or the text "null".
            if (activity == null || activity.getTitle() == null) {
                return null;
            }
            // The CharSequence title becomes a plain String here, losing any styling spans.
            return activity.getTitle().toString();
        }
    }
}
