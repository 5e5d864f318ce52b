package com.zoho.livechat.android.utils;

import android.content.SharedPreferences;
import android.net.Uri;

import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.models.SalesIQForm;
import com.zoho.livechat.android.models.SalesIQFormMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.Job;

/**
 * In-memory state of requests in flight and uploads.
 */
public class SalesIQCache {

    /** The sending jobs of messages with a file or attachment, keyed "chatId_clientMessageId", so they can be cancelled. */
    public static final Map<String, Job> uploadJobs = new ConcurrentHashMap<>();

    /** Where the camera writes the photo the visitor is taking; null when no photo is being taken. */
    public static Uri cameraimageuri = null;

    /**
     * These fields are volatile, so a write on one thread is seen by readers on others. A read
     * followed by a set is still two separate steps.
     */
    private static volatile SalesIQForm salesIQForm;
    private static volatile SalesIQFormMessage currentSalesIQFormMessage;
    private static volatile boolean noFormFields;
    private static volatile boolean joinProactiveRequested;

    /** The app's pre-chat form as the server last gave it (LiveChatUtil.syncFormConfiguration); null when there is none. */
    public static SalesIQForm getSalesIQForm() {
        return salesIQForm;
    }

    /**
     * Null means the app has no pre-chat form.
     */
    public static void setSalesIQForm(SalesIQForm form) {
        salesIQForm = form;
    }

    /** The step of the conversational form the visitor is answering now; null when none is. */
    public static SalesIQFormMessage getCurrentSalesIQFormMessage() {
        return currentSalesIQFormMessage;
    }

    public static void setCurrentSalesIQFormMessage(SalesIQFormMessage formMessage) {
        currentSalesIQFormMessage = formMessage;
    }

    /** Whether the pre-chat form turned out to ask nothing (no fields left), so the chat starts without it. */
    public static boolean isNoFormFields() {
        return noFormFields;
    }

    public static void setNoFormFields(boolean value) {
        noFormFields = value;
    }

    /** Whether a request to join a proactive chat is in flight. */
    public static boolean isJoinProactiveRequested() {
        return joinProactiveRequested;
    }

    public static void setJoinProactiveRequested(boolean requested) {
        joinProactiveRequested = requested;
    }

    /** Whether the offline message shows while no operator is online (setting "offline_message_enabled", default true). */
    public static boolean canShowOfflineMessage() {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        // Without preferences the default applies, so the offline message shows.
        return preferences == null || preferences.getBoolean("offline_message_enabled", true);
    }

    /** Whether a new chat may start with a file (setting "file_sharing_as_first_message", default true). */
    public static boolean canAllowFileSharingAsFirstMessage() {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        // Without preferences the default applies, so a file may open a chat.
        return preferences == null || preferences.getBoolean("file_sharing_as_first_message", true);
    }

    /**
     * Null means no such request is in flight.
     */
    private static volatile String onGoingAddVisitRequestId;
    private static volatile String onGoingNewConversationRequestId;

    /** The id of the visit being registered, null when none is in flight. */
    public static String getOnGoingAddVisitRequestId() {
        return onGoingAddVisitRequestId;
    }

    public static void clearOnGoingAddVisitRequestId() {
        onGoingAddVisitRequestId = null;
    }

    /** Marks the conversation (acknowledgement key) whose start request is in flight. */
    public static void setOnGoingNewConversationRequestId(String id) {
        // Null clears the mark.
        onGoingNewConversationRequestId = id;
    }
}
