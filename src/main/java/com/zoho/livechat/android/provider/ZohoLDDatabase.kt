/*
 * Opens the module's SQLite file as a single shared helper and defines its two tables. Chat
 * columns come from ZohoLDContract, so the provider's selections and the values written by
 * CursorUtility name the same columns. Message columns come from [Messages]. Tables are made the
 * first time the file is opened. Raising VERSION wipes both tables on the next open.
 */
package com.zoho.livechat.android.provider

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zoho.livechat.android.provider.ZohoLDContract.ChatConversation

/**
 * The module's database: the chats table (served by [ZohoLDProvider]) and the messages table (read and written
 * by MessagesLocalDataSource).
 */
class ZohoLDDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, NAME, null, VERSION) {

    /**
     * SQLiteOpenHelper calls this only when the file does not exist yet, on the first
     * readableDatabase or writableDatabase access, not when the helper is constructed.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT never reuses a deleted row's id. Numeric columns default to 0, so an
        // insert that leaves them out reads back 0. No chat column is unique.
        db.execSQL(
            "CREATE TABLE ${ChatConversation.TABLE_NAME} (" +
                "${ChatConversation._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${ChatConversation.CONVID} TEXT, " +
                "${ChatConversation.CHATID} TEXT, " +
                "${ChatConversation.VISITORID} TEXT, " +
                "${ChatConversation.RCHATID} TEXT, " +
                "${ChatConversation.VISITID} TEXT, " +
                "${ChatConversation.DEPTID} TEXT, " +
                "${ChatConversation.DEPTNAME} TEXT, " +
                "${ChatConversation.STATUS} INTEGER DEFAULT 0, " +
                "${ChatConversation.ISBOTATTENDER} INTEGER DEFAULT 0, " +
                "${ChatConversation.ATTENDER} TEXT, " +
                "${ChatConversation.ATTENDER_EMAIL} TEXT, " +
                "${ChatConversation.ATTENDER_ID} TEXT, " +
                "${ChatConversation.ATTENDER_IMGKEY} TEXT, " +
                "${ChatConversation.DRAFT} TEXT, " +
                "${ChatConversation.QUESTION} TEXT, " +
                "${ChatConversation.TIME} INTEGER DEFAULT 0, " +
                "${ChatConversation.LMTIME} INTEGER DEFAULT 0, " +
                "${ChatConversation.TIMER_START_TIME} INTEGER DEFAULT 0, " +
                "${ChatConversation.TIMER_END_TIME} INTEGER DEFAULT 0, " +
                "${ChatConversation.QUEUE_START_TIME} INTEGER DEFAULT 0, " +
                "${ChatConversation.QUEUE_POSITION} INTEGER DEFAULT 0, " +
                "${ChatConversation.QUEUE_END_TIME} INTEGER DEFAULT 0, " +
                "${ChatConversation.WAITING_TIMER_START_TIME} INTEGER DEFAULT 0, " +
                "${ChatConversation.UNREAD_COUNT} INTEGER DEFAULT 0)"
        )
        // A row needs CHAT_ID, MESSAGE_TYPE, STATUS, MESSAGE_ID and the three times. A second row
        // with the same chat id and message id breaks the UNIQUE constraint; what happens then is
        // up to the writer's conflict handling.
        db.execSQL(
            "CREATE TABLE ${Messages.TABLE_NAME} (" +
                "${Messages.ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Messages.ACKNOWLEDGEMENT_KEY} TEXT, " +
                "${Messages.VISITOR_ID} TEXT, " +
                "${Messages.CHAT_ID} TEXT NOT NULL, " +
                "${Messages.RCHAT_ID} TEXT, " +
                "${Messages.SENDER} TEXT, " +
                "${Messages.MESSAGE_TYPE} TEXT NOT NULL, " +
                "${Messages.STATUS} INTEGER NOT NULL, " +
                "${Messages.MESSAGE_ID} TEXT NOT NULL, " +
                "${Messages.UNIQUE_ID} TEXT, " +
                "${Messages.MESSAGE} TEXT, " +
                "${Messages.DISPLAY_NAME} TEXT, " +
                "${Messages.SENDER_NAME} TEXT, " +
                "${Messages.ATTACHMENT} TEXT, " +
                "${Messages.EXTRAS} TEXT, " +
                "${Messages.META} TEXT, " +
                "${Messages.IS_BOT} INTEGER DEFAULT 0, " +
                "${Messages.RESPONDED_MESSAGE} TEXT, " +
                "${Messages.IS_TYPING} INTEGER, " +
                "${Messages.IS_READ} INTEGER, " +
                "${Messages.SEQUENCE_ID} INTEGER, " +
                "${Messages.PROGRESS} INTEGER, " +
                "${Messages.SERVER_TIME} INTEGER NOT NULL, " +
                "${Messages.CLIENT_TIME} INTEGER NOT NULL, " +
                "${Messages.SYNCED_TIME} INTEGER NOT NULL, " +
                "UNIQUE (${Messages.CHAT_ID}, ${Messages.MESSAGE_ID}))"
        )
    }

    /**
     * Called when the stored version is below VERSION. Both tables are dropped, losing all chats
     * and messages, because the CREATE TABLE statements in onCreate have no IF NOT EXISTS and
     * would fail on existing tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS ${ChatConversation.TABLE_NAME}")
        db.execSQL("DROP TABLE IF EXISTS ${Messages.TABLE_NAME}")
        onCreate(db)
    }

    /** The messages table: one row per message of a chat (MessageEntity). */
    object Messages {
        const val TABLE_NAME = "SIQ_MESSAGES"
        /**
         * Same name as BaseColumns._ID, the key name the chats table uses.
         */
        const val ID = "_id"
        const val ACKNOWLEDGEMENT_KEY = "ACKNOWLEDGEMENT_KEY"
        const val VISITOR_ID = "VISITOR_ID"
        const val CHAT_ID = "CHAT_ID"
        const val RCHAT_ID = "RCHAT_ID"
        const val SENDER = "SENDER"
        const val MESSAGE_TYPE = "MESSAGE_TYPE"
        const val STATUS = "STATUS"
        const val MESSAGE_ID = "MESSAGE_ID"
        const val UNIQUE_ID = "UNIQUE_ID"
        /** The body as JSON (MessageResponse.Message). */
        const val MESSAGE = "MESSAGE"
        const val DISPLAY_NAME = "DISPLAY_NAME"
        const val SENDER_NAME = "SENDER_NAME"
        const val ATTACHMENT = "ATTACHMENT"
        const val EXTRAS = "EXTRAS"
        const val META = "META"
        const val IS_BOT = "IS_BOT"
        const val RESPONDED_MESSAGE = "RESPONDED_MESSAGE"
        const val IS_TYPING = "IS_TYPING"
        const val IS_READ = "IS_READ"
        const val SEQUENCE_ID = "SEQUENCE_ID"
        /** Upload progress in percent while a file is sent. */
        const val PROGRESS = "PROGRESS"
        /**
         * All three times are NOT NULL in the table, so every insert must supply them.
         */
        const val SERVER_TIME = "SERVER_TIME"
        const val CLIENT_TIME = "CLIENT_TIME"
        const val SYNCED_TIME = "SYNCED_TIME"
    }

    companion object {
        const val NAME = "siq_livechat.db"
        /**
         * Only this number drives onUpgrade; raising it recreates both tables empty.
         */
        private const val VERSION = 1

        @Volatile
        private var instance: ZohoLDDatabase? = null

        /**
         * Only the first call's context is used, and only its application context is kept; later
         * calls ignore their argument.
         */
        @JvmStatic
        fun getInstance(context: Context): ZohoLDDatabase =
            instance ?: synchronized(this) { instance ?: ZohoLDDatabase(context).also { instance = it } }
    }
}
