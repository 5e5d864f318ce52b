package com.zoho.livechat.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the module's content provider ({@link ZohoLDProvider}): its authority, and the chats table
 * with its columns.
 */
public final class ZohoLDContract {

    /**
     * Has to equal the authority ZohoLDProvider is registered under, or resolver calls on these
     * URIs find no provider.
     */
    public static final String AUTHORITY = "com.zoho.livechat.android.zoholdprovider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private ZohoLDContract() {
    }

    /** The chats (conversations) of the visitor, one row per chat; see SalesIQChat. */
    public static final class ChatConversation implements BaseColumns {

        /**
         * Also the SQLite table name, and the column values below are its column names. Renaming
         * any of them needs a VERSION change in ZohoLDDatabase, because onCreate runs only for a
         * new database.
         */
        public static final String TABLE_NAME = "SIQ_CONVERSATION";
        public static final Uri contenturi = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /** The conversation id made on this device (the acknowledgement key). */
        public static final String CONVID = "CONVID";
        /** The server's chat id, or a placeholder ("temp_chid", "trigger_temp_chid") before it. */
        public static final String CHATID = "CHATID";
        /**
         * deleteConversation matches on this to remove every chat of a visitor.
         */
        public static final String VISITORID = "VISITORID";
        /** The live link's (WMS) chat id. */
        public static final String RCHATID = "RCHATID";
        public static final String VISITID = "VISITID";
        public static final String DEPTID = "DEPTID";
        public static final String DEPTNAME = "DEPTNAME";
        public static final String STATUS = "STATUS";
        /**
         * 1 when a bot attends the chat, 0 otherwise.
         */
        public static final String ISBOTATTENDER = "ISBOTATTENDER";
        public static final String ATTENDER = "ATTENDER";
        public static final String ATTENDER_EMAIL = "ATTENDER_EMAIL";
        public static final String ATTENDER_ID = "ATTENDER_ID";
        public static final String ATTENDER_IMGKEY = "ATTENDER_IMGKEY";
        public static final String DRAFT = "DRAFT";
        public static final String QUESTION = "QUESTION";
        /** When the chat was made. */
        public static final String TIME = "TIME";
        /** The time of the chat's last message. */
        public static final String LMTIME = "LMTIME";
        public static final String TIMER_START_TIME = "TIMER_START_TIME";
        public static final String TIMER_END_TIME = "TIMER_END_TIME";
        public static final String QUEUE_START_TIME = "QUEUE_START_TIME";
        public static final String QUEUE_POSITION = "QUEUE_POSITION";
        /** The waiting time per queue position. */
        public static final String QUEUE_END_TIME = "QUEUE_END_TIME";
        public static final String WAITING_TIMER_START_TIME = "WAITING_TIMER_START_TIME";
        public static final String UNREAD_COUNT = "UNREAD_COUNT";

        private ChatConversation() {
        }
    }
}
