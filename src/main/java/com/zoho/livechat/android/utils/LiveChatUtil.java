package com.zoho.livechat.android.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.text.HtmlCompat;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.api.ChatFeedback;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.models.SalesIQForm;
import com.zoho.livechat.android.models.SalesIQFormMessage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey;
import com.zoho.livechat.android.modules.messages.data.local.MessagesLocalDataSource;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.ZohoLDContract;

/**
 * The module's static helpers: settings, identity, chat look-ups, logging.
 */
public class LiveChatUtil {

    private static final String TAG = "LiveChat";

    /** The chat id of a chat made by a trigger before the visitor answers it. */
    private static final String TRIGGER_CHAT_ID = "trigger_temp_chid";

    /**
     * Writes to logcat and to the request log an operator can ask for. A null throwable logs
     * "null" and adds an empty stack trace entry.
     */
    public static void log(Throwable t) {
        Log.e(TAG, t == null ? "null" : t.getMessage(), t);
        RequestLogUtil.addLog(Log.getStackTraceString(t));
    }

    public static void log(String message) {
        // String.valueOf turns a null message into "null", so neither log gets null.
        Log.d(TAG, String.valueOf(message));
        RequestLogUtil.addLog(String.valueOf(message));
    }

    // ---- Chat screen: settings (stored in DeviceConfig.getPreferences(), plain defaults) ----

    private static void putBooleanSetting(String key, boolean value) {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        // When preferences are not available, the value is not stored and readers keep getting the
        // default.
        if (preferences != null) {
            // apply() writes to disk in the background; readers of the same preferences see the
            // value at once.
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    /** The language of the chat's texts (setting "language", e.g. "fr", "zh_TW"); null for the device's. */
    public static String getLanguage() {
        return preference("language");
    }

    /** Whether the visitor may send files (setting "file_sharing_enabled", default true). */
    public static boolean isFileSharingEnabled() {
        return preference("file_sharing_enabled", true);
    }

    /** Whether the attachment menu offers "take screenshot" (setting "screenshot_option_enabled", default true). */
    public static boolean canShowScreenshotOption() {
        return preference("screenshot_option_enabled", true);
    }

    /** Whether the attachment menu offers "share file" (setting "file_share_option_enabled", default true). */
    public static boolean showFileShare() {
        return preference("file_share_option_enabled", true);
    }

    /** Whether the visitor may record voice notes (setting "voice_message_enabled", default true). */
    public static boolean isVoiceMessageEnabled() {
        return preference("voice_message_enabled", true);
    }

    /** Whether an ended chat can be reopened by writing in it (setting "reopen_enabled", default true). */
    public static boolean isReopenEnabled() {
        return preference("reopen_enabled", true);
    }

    /**
     * Whether the visitor may not start another chat now: the app allows one chat at a time
     * ({@link #isMultipleChatsDisabled()}) and a chat is open (waiting, live or triggered: status 1, 2, 5, 6).
     */
    public static boolean checkMultipleChatRestriction() {
        // When several chats are allowed, the database is not queried at all.
        if (!isMultipleChatsDisabled()) {
            return false;
        }
        // One matching row is enough. The cursor is closed by try-with-resources, and a null
        // cursor counts as no open chat.
        try (Cursor cursor = CursorUtility.query(ZohoLDContract.ChatConversation.STATUS + " IN (?, ?, ?, ?)", new String[]{"1", "2", "5", "6"})) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /** Whether the "powered by" badge shows in the chat (setting "advertise_badge_enabled", default false). */
    public static boolean canShowAdvertiseBadge() {
        return preference("advertise_badge_enabled", false);
    }

    /** Whether card numbers in a message are offered to be masked before sending (setting "credit_card_mask_enabled", default true). */
    public static boolean creditCardMaskEnabled() {
        return preference("credit_card_mask_enabled", true);
    }

    /** Whether the app lists the visitor's conversations (setting "conversations_enabled", default true). */
    public static boolean isConversationEnabled() {
        return preference("conversations_enabled", true);
    }

    /** Whether the app shows FAQ articles (setting "faq_enabled", default false). */
    public static boolean isFAQEnabled() {
        return preference("faq_enabled", false);
    }

    /**
     * Whether an operator of the app is online, as the server last said (setting "embed_online", written from the
     * server's app status; true until the server says otherwise).
     */
    public static boolean getEmbedStatus() {
        // Defaults to online, so before the first server status the chat is offered as if an
        // operator were there.
        return preference("embed_online", true);
    }

    /** The text shown while no operator is online (setting "offline_message", with a plain default text). */
    public static CharSequence getOfflineMessage(Context context) {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        String defaultMessage = "We are offline now. Leave a message and we will get back to you.";
        // The stored text is returned as it is, without HTML or formatting.
        return preferences == null ? defaultMessage : preferences.getString("offline_message", defaultMessage);
    }

    /** Whether the server allows e-mailing the transcript of a chat (setting "email_transcript_enabled", default true). */
    public static boolean isEmailTranscriptOptionEnabled() {
        return preference("email_transcript_enabled", true);
    }

    /** Whether the app shows the "e-mail transcript" option (setting "show_email_transcript", default true). */
    public static boolean showEmailTranscript() {
        return preference("show_email_transcript", true);
    }

    /** Whether a pre-chat form asks for the visitor's details before a chat (setting "form_enabled", default false). */
    public static boolean isFormEnabled() {
        return preference("form_enabled", false);
    }

    /**
     * Whether chats need the visitor's GDPR consent (setting "gdpr_consent_required", default false) that was not
     * given yet (setting "chat_gdpr_consent", written when the visitor accepts).
     */
    public static boolean requireChatGDPRConsent() {
        // Consent is needed only while the app requires it and the visitor has not accepted yet.
        return preference("gdpr_consent_required", false) && !preference("chat_gdpr_consent", false);
    }

    /** How chat consent is asked (setting "chat_consent_config", default 0): 1 asks before every chat, 0 never. */
    public static int getChatConsentConfig() {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        return preferences == null ? 0 : preferences.getInt("chat_consent_config", 0);
    }

    /** The address of the privacy policy the consent dialogs link to (setting "chat_consent_policy_url"); null for none. */
    public static String getChatConsentPolicyUrl() {
        return preference("chat_consent_policy_url");
    }

    /** The text of the chat consent dialog (setting "chat_consent_content"); null for the module's text. */
    public static String getChatConsentContent() {
        return preference("chat_consent_content");
    }

    /** The accept button's text of the chat consent dialog (setting "chat_consent_positive_button"); null for the module's text. */
    public static String getChatConsentPositiveButtonContent() {
        return preference("chat_consent_positive_button");
    }

    /** The decline button's text of the chat consent dialog (setting "chat_consent_negative_button"); null for the module's text. */
    public static String getChatConsentNegativeButttonContent() {
        return preference("chat_consent_negative_button");
    }

    // ---- Chat screen: identity (made at start, MobilistenInitProvider) ----

    /** The app's id. */
    public static String getAppID() {
        return preference(PreferenceKey.AppId.getKey());
    }

    /** The visitor's app-visitor id. */
    public static String getAVUID() {
        return preference(PreferenceKey.AVUID.getKey());
    }

    /** The id of the visitor's session. */
    public static String getSID() {
        return preference(PreferenceKey.SessionId.getKey());
    }

    // ---- Chat screen: state ----

    private static volatile Object currentChatPKID;
    private static volatile String currentChatID;

    /** Remembers the row (primary key) of the chat the chat screen shows. */
    public static void setCurrentChatPKID(Object pkid) {
        // Each field is volatile on its own, so a write is seen by reads on other threads; the two
        // fields are not updated as one unit.
        currentChatPKID = pkid;
    }

    /** Remembers the id of the chat the chat screen shows. */
    public static void setCurrentChatID(String chatId) {
        currentChatID = chatId;
    }

    /** The row (primary key) of the chat the chat screen shows; null when it shows none. */
    public static Object getCurrentChatPKID() {
        return currentChatPKID;
    }

    /** The id of the chat the chat screen shows; null when it shows none. */
    public static String getCurrentChatID() {
        return currentChatID;
    }

    /** Forgets the chat the chat screen showed (its row was deleted). */
    public static void removeActiveChatPKID() {
        // Same effect as removeCurrentChatPKID: both the row and the chat id are cleared.
        currentChatPKID = null;
        currentChatID = null;
    }

    /** Forgets the chat the chat screen showed (the screen is closed). */
    public static void removeCurrentChatPKID() {
        currentChatPKID = null;
        currentChatID = null;
    }

    /** Whether a conversational pre-chat form is being answered in a new chat (setting "form_context_started"). */
    public static boolean isFormContextStarted() {
        return preference("form_context_started", false);
    }

    /**
     * Only sets the flag; it is cleared, together with the proactive one, by
     * setFormContextCompleted.
     */
    public static void setFormContextStarted() {
        putBooleanSetting("form_context_started", true);
    }

    /** Whether a conversational pre-chat form is being answered in a proactive chat (setting "proactive_form_context_started"). */
    public static boolean isProActiveFormContextStarted() {
        return preference("proactive_form_context_started", false);
    }

    public static void setProActiveFormContextStarted() {
        putBooleanSetting("proactive_form_context_started", true);
    }

    /** The form has been answered: no form context is started any more. */
    public static void setFormContextCompleted() {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        if (preferences != null) {
            // Removing the keys reads the same as false, because both getters default to false.
            preferences.edit().remove("form_context_started").remove("proactive_form_context_started").apply();
        }
    }

    /**
     * Whether the form offers exactly one department: of the departments it lists (all valid ones when it lists
     * none), one is valid. False without a form.
     */
    public static boolean hasOnlySingleDepartment(SalesIQForm form) {
        // Passing false counts every department, online or not. A null list from the form means
        // all departments; an empty list means none, so the answer is false.
        return form != null && DepartmentsUtil.getValidDepartments(false, form.getDepartments()).size() == 1;
    }

    /** Whether the form message offers exactly one department (one valid department). False without a form message. */
    public static boolean hasOnlySingleDepartment(SalesIQFormMessage formMessage) {
        // Every stored department counts; the form message does not limit them.
        return formMessage != null && DepartmentsUtil.getValidDepartments(false, null).size() == 1;
    }

    /** Whether the only thing the form asks is the department. */
    public static boolean hasOnlyDepartmentsSuggestions(SalesIQForm form) {
        // Exactly one field, and it is "department"; any other field means the form asks more.
        return form != null && form.getFields() != null && form.getFields().size() == 1 && "department".equals(form.getFields().get(0));
    }

    /** Whether the form message only asks to choose a department (it has suggestions and no input card). */
    public static boolean hasOnlyDepartmentsSuggestions(SalesIQFormMessage formMessage) {
        return formMessage != null && formMessage.getMeta() != null
                && formMessage.getMeta().getSuggestions() != null && formMessage.getMeta().getInputCard() == null;
    }

    /** Fetches the app's pre-chat form from the server into {@link SalesIQCache#getSalesIQForm()}, then runs {@code onDone} on the main thread. */
    public static void syncFormConfiguration(Runnable onDone) {
        FormConfiguration.sync(onDone);
    }

    /** The host app's listener of the unread badge, or null. */
    public interface BadgeListener {
        void onBadgeChange(int count);
    }

    private static volatile BadgeListener badgeListener;

    /**
     * Null removes the listener.
     */
    public static void setBadgeListener(BadgeListener listener) {
        badgeListener = listener;
    }

    /** Tells the host app's badge listener (if any) the number of unread messages. */
    public static void updateBadgeListener(int count) {
        // Read into a local once, so a listener cleared on another thread between the check and
        // the call is not used as null.
        BadgeListener listener = badgeListener;
        if (listener != null) {
            listener.onBadgeChange(count);
        }
    }

    // ---- Chat screen: text and numbers ----

    private static final Pattern CARD_NUMBER = Pattern.compile("(?<!\\d)(?:\\d[ -]?){12,18}\\d(?!\\d)");

    /** Whether {@code text} holds a card number (13 to 19 digits, spaces or dashes between them, passing the Luhn check). */
    public static boolean hasCreditCardNumberOccurence(String text) {
        if (text == null) {
            return false;
        }
        // The pattern takes 13 to 19 digits, each but the last optionally followed by one space or
        // dash, with no digit just before or after. "4111 1111 1111 1111" matches whole, while a
        // run of 20 digits does not match at all.
        Matcher matcher = CARD_NUMBER.matcher(text);
        while (matcher.find()) {
            // Separators are stripped before the Luhn check. A run that fails it is ignored and
            // the search goes on.
            if (isLuhnValid(matcher.group().replaceAll("[ -]", ""))) {
                return true;
            }
        }
        return false;
    }

    /** {@code text} with every card number's digits but the last four replaced by "X". */
    public static String getMaskedMessage(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = CARD_NUMBER.matcher(text);
        // appendReplacement here takes a StringBuffer.
        StringBuffer masked = new StringBuffer();
        while (matcher.find()) {
            String number = matcher.group();
            String replacement = number;
            if (isLuhnValid(number.replaceAll("[ -]", ""))) {
                // Counted without separators, so the last four digits stay whatever the grouping.
                int digits = number.replaceAll("[ -]", "").length();
                StringBuilder builder = new StringBuilder();
                int seen = 0;
                for (char c : number.toCharArray()) {
                    if (Character.isDigit(c)) {
                        seen++;
                        // Only digits are counted and replaced; spaces and dashes stay.
                        // "4111-1111-1111-1111" becomes "XXXX-XXXX-XXXX-1111".
                        builder.append(seen <= digits - 4 ? 'X' : c);
                    } else {
                        builder.append(c);
                    }
                }
                replacement = builder.toString();
            }
            // quoteReplacement keeps any "$" or "\" literal. A run that fails the Luhn check is
            // written back unchanged.
            matcher.appendReplacement(masked, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(masked);
        return masked.toString();
    }

    private static boolean isLuhnValid(String digits) {
        int sum = 0;
        boolean twice = false;
        // From the rightmost digit, every second digit is doubled and 9 is taken off results above
        // 9. For example, "79927398713" sums to 70 and is valid.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /** {@code value} as an Integer (a number, or a text of one); null when it is neither. */
    public static Integer getInteger(Object value) {
        if (value instanceof Number) {
            // intValue drops any fraction, e.g. 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                // Surrounding spaces are allowed. A text with a fraction, e.g. "2.5", is not an
                // integer here and gives null.
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** {@code value} as a long (a number, or a text of one); 0 when it is neither. */
    public static long getLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                // An unparseable text gives 0, the same as a real 0.
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The seconds left of a period of {@code endTime} seconds that started at {@code startTime} (server time); negative once it is over. */
    public static int getTimeRemaining(long startTime, int endTime) {
        // Server time is in milliseconds and the elapsed time is whole seconds, rounded toward
        // zero. Start 1000000, server time 1065500 and endTime 120 give 65 seconds elapsed and 55
        // left.
        long elapsedSeconds = (LDChatConfig.getServerTime() - startTime) / 1000;
        return (int) (endTime - elapsedSeconds);
    }

    /** Whether {@code fileName} names an image (by its extension). */
    public static boolean isImage(String fileName) {
        if (fileName == null || !fileName.contains(".")) {
            return false;
        }
        // Only the text after the last dot counts. Locale.ROOT keeps "GIF" from lower-casing to a
        // dotless ı on a Turkish device. A name ending in "." gives no type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return mimeType != null && mimeType.startsWith("image/");
    }

    /** {@code text} with its HTML entities ("&amp;lt;", "&amp;amp;" ...) decoded; null for null. */
    public static String unescapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Line breaks become <br> first, because HTML parsing would otherwise fold them into
        // spaces.
        return HtmlCompat.fromHtml(text.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
    }

    // ---- Chat screen: views ----

    /** Hides the soft keyboard from the window of {@code view}; nothing for null. */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows the soft keyboard for {@code view}. */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // SHOW_IMPLICIT asks without forcing, so the system may decline to show the keyboard.
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** The drawable {@code drawableRes} tinted with {@code color}; null when it does not exist. */
    public static Drawable changeDrawableColor(Context context, int drawableRes, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // mutate() keeps the tint from reaching other users of the same drawable resource.
        drawable = drawable.mutate();
        // SRC_ATOP paints the color over the drawable's opaque pixels only, keeping its shape.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /** Gives {@code view} the theme's touch feedback background (selectableItemBackground). */
    public static void applySelectableItemBackground(View view) {
        TypedValue value = new TypedValue();
        // Following references gives the resource id. When the theme lacks the attribute, the
        // background is left as it was.
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setBackgroundResource(value.resourceId);
        }
    }

    /** Opens {@code url} in the app that handles it (a browser). */
    public static void openUrl(String url) {
        Activity activity = ZohoLiveChat.getApplicationManager() == null ? null : ZohoLiveChat.getApplicationManager().getCurrentActivity();
        // The current activity is preferred; the application context is the fallback.
        Context context = activity != null ? activity : MobilistenInitProvider.application();
        if (context == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log(e);
        }
    }

    /** The text of [value], "" for null. */
    public static String getString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String preference(String key) {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        return preferences == null ? null : preferences.getString(key, null);
    }

    private static boolean preference(String key, boolean defaultValue) {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    /** The visitor's sender id in chats: "$" and the visitor's live-link id. Null before the identity is made. */
    public static String getAnnonID() {
        String visitorId = preference(PreferenceKey.VisitorWmsId.getKey());
        // The "$" prefix marks visitor senders; isBotSender relies on it.
        return visitorId == null ? null : "$" + visitorId;
    }

    public static String getVisitorName() {
        return preference(PreferenceKey.VisitorName.getKey());
    }

    /** Whether [sender] is a bot: the bot placeholder "bot", or the attender of a chat attended by a bot. */
    public static boolean isBotSender(String sender) {
        // Senders starting with "$" are visitors and never bots, so no query is made for them.
        if (sender == null || sender.startsWith("$")) return false;
        if ("bot".equals(sender)) return true;
        // Any other sender counts as a bot only if some stored chat has it as attender with the
        // bot flag set.
        try (Cursor cursor = CursorUtility.query(
                ZohoLDContract.ChatConversation.ATTENDER_ID + "=? AND " + ZohoLDContract.ChatConversation.ISBOTATTENDER + "=1",
                new String[]{sender})) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /** Whether the chat's end offers the visitor to write feedback (setting "feedback_enabled", default on). */
    public static boolean canShowFeedback() {
        return preference("feedback_enabled", true);
    }

    /** Whether the chat's end offers the visitor to rate it (setting "rating_enabled", default on). */
    public static boolean canShowRating() {
        return preference("rating_enabled", true);
    }

    /** Seconds a new chat waits for an operator before it counts as missed (setting "embed_waiting_time"); 0: no waiting timer. */
    public static long getEmbedWaitingTime() {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        // 0 when preferences are not available, meaning no waiting timer.
        return preferences == null ? 0 : preferences.getLong("embed_waiting_time", 0);
    }

    /** Whether the visitor may have only one chat at a time (setting "multiple_chats_disabled", default off). */
    public static boolean isMultipleChatsDisabled() {
        return preference("multiple_chats_disabled", false);
    }

    /** The stored chat with the chat id, null when there is none. */
    public static SalesIQChat getChat(String chatId) {
        return chatId == null ? null : firstChat(ZohoLDContract.ChatConversation.CHATID + "=?", chatId);
    }

    /** The stored chat with the conversation id (acknowledgement key), null when there is none. */
    public static SalesIQChat getChatFromConvID(String convId) {
        return convId == null ? null : firstChat(ZohoLDContract.ChatConversation.CONVID + "=?", convId);
    }

    private static SalesIQChat firstChat(String selection, String arg) {
        try (Cursor cursor = CursorUtility.query(selection, new String[]{arg})) {
            // Only the first matching row is read.
            return cursor != null && cursor.moveToFirst() ? new SalesIQChat(cursor) : null;
        }
    }

    /** Whether a chat made by a trigger is waiting for the visitor's answer. */
    public static boolean isTriggerChatAvailable() {
        // The trigger chat has a fixed id, so at most one is looked up.
        return getChat(TRIGGER_CHAT_ID) != null;
    }

    /** Removes the chat made by a trigger and its messages. */
    public static void deleteTriggerChat() {
        Application application = MobilistenInitProvider.application();
        if (application == null) return;
        // The chat row and its messages are removed by the same fixed id.
        CursorUtility.delete(application.getContentResolver(), ZohoLDContract.ChatConversation.contenturi,
                ZohoLDContract.ChatConversation.CHATID + "=?", new String[]{TRIGGER_CHAT_ID});
        new MessagesLocalDataSource().deleteMessages(TRIGGER_CHAT_ID, null);
    }

    /**
     * Tells the visitor, on [activity], that the chat has ended, and asks for a rating (when canShowRating()) and
     * a comment (when canShowFeedback()); submitting sends them to the server for [chat], cancelling sends nothing.
     */
    public static void showFeedbackDialog(Activity activity, SalesIQChat chat) {
        // Showing a dialog on a finishing activity can fail with a window error, so nothing is
        // shown.
        if (activity == null || activity.isFinishing() || chat == null) return;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(DeviceConfig.dpToPx(16f), DeviceConfig.dpToPx(8f), DeviceConfig.dpToPx(16f), 0);
        // Each part is built only when its setting is on; a null part is left out, and the submit
        // handler checks for it.
        RatingBar rating = canShowRating() ? new RatingBar(activity) : null;
        if (rating != null) {
            rating.setNumStars(5);
            rating.setStepSize(1f);
            layout.addView(rating, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        EditText comment = canShowFeedback() ? new EditText(activity) : null;
        if (comment != null) {
            comment.setHint(com.zoho.livechat.android.R.string.livechat_feedback_hint);
            layout.addView(comment, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog.getAlertDialogBuilder(activity)
                .setTitle(com.zoho.livechat.android.R.string.livechat_messages_chat_ended)
                .setMessage(com.zoho.livechat.android.R.string.livechat_feedback_title)
                .setView(layout)
                .setPositiveButton(com.zoho.livechat.android.R.string.livechat_feedback_submit, (dialog, which) -> {
                    // A blank or missing comment and an untouched or missing rating are sent as
                    // null rather than "" or 0.
                    String text = comment == null ? "" : comment.getText().toString().trim();
                    new ChatFeedback(chat.getChid(), chat.getVisitorid(),
                            rating == null || rating.getRating() == 0 ? null : (int) rating.getRating(),
                            text.isEmpty() ? null : text).start();
                })
                .setNegativeButton(com.zoho.livechat.android.R.string.livechat_common_cancel, null)
                .show();
    }

    /** Tells of a chat event ("CHAT_OPEN", "CHATVIEW_CLOSE" ...); the module's log records it. */
    public static void triggerChatListener(String event, SalesIQChat chat) {
        // Only logs; a null chat shows as "null".
        log(event + ": " + (chat == null ? null : chat.getChid()));
    }
}
