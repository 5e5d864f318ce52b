/*
 * Reads and writes chat rows through the content resolver of the application that
 * MobilistenInitProvider keeps, so it works without a context of its own. Each method asks for the
 * resolver first; when there is none it does nothing, returning null or 0. syncConversation copies
 * a SalesIQChat into one ContentValues and tries an update, first by the row id the chat carries
 * and then by its conversation id, inserting only when no row changed. deleteConversation removes
 * the chat's messages before its chat rows.
 */
package com.zoho.livechat.android.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.data.local.MessagesLocalDataSource;
import com.zoho.livechat.android.provider.ZohoLDContract.ChatConversation;

/**
 * Reads and writes the chats table through the module's content provider.
 */
public class CursorUtility {

    /**
     * Null until MobilistenInitProvider.onCreate has stored the application, or when its context
     * was not an Application.
     */
    private static ContentResolver resolver() {
        Application application = MobilistenInitProvider.application();
        return application == null ? null : application.getContentResolver();
    }

    /** The chats matching [selection], newest first; null before the app has started. */
    public static Cursor query(String selection, String[] selectionArgs) {
        ContentResolver resolver = resolver();
        // The caller owns the returned Cursor and must close it.
        return resolver == null ? null
                : resolver.query(ChatConversation.contenturi, null, selection, selectionArgs, ChatConversation.LMTIME + " DESC");
    }

    /**
     * Writes the chat to its row: the row it was read from, else the row of its conversation id; a chat with
     * no row yet gets one.
     */
    public static void syncConversation(SalesIQChat chat) {
        ContentResolver resolver = resolver();
        if (chat == null || resolver == null) return;
        // Every column but _ID is put, so an update overwrites the whole row with the chat's
        // current values.
        ContentValues values = new ContentValues();
        values.put(ChatConversation.CONVID, chat.getConvID());
        values.put(ChatConversation.CHATID, chat.getChid());
        values.put(ChatConversation.VISITORID, chat.getVisitorid());
        values.put(ChatConversation.RCHATID, chat.getRchatid());
        values.put(ChatConversation.VISITID, chat.getVisitid());
        values.put(ChatConversation.DEPTID, chat.getDeptid());
        values.put(ChatConversation.DEPTNAME, chat.getDepartmentName());
        values.put(ChatConversation.STATUS, chat.getStatus());
        // Stored as 1 or 0 in an INTEGER column that defaults to 0.
        values.put(ChatConversation.ISBOTATTENDER, chat.isBotAttender() ? 1 : 0);
        values.put(ChatConversation.ATTENDER, chat.getAttenderName());
        values.put(ChatConversation.ATTENDER_EMAIL, chat.getAttenderEmail());
        values.put(ChatConversation.ATTENDER_ID, chat.getAttenderid());
        values.put(ChatConversation.ATTENDER_IMGKEY, chat.getAttenderImgkey());
        values.put(ChatConversation.DRAFT, chat.getDraft());
        values.put(ChatConversation.QUESTION, chat.getQuestion());
        values.put(ChatConversation.TIME, chat.getTime());
        values.put(ChatConversation.LMTIME, chat.getLastmsgtime());
        values.put(ChatConversation.TIMER_START_TIME, chat.getTimerStartTime());
        values.put(ChatConversation.TIMER_END_TIME, chat.getTimerEndTime());
        values.put(ChatConversation.QUEUE_START_TIME, chat.getQueueStartTime());
        values.put(ChatConversation.QUEUE_POSITION, chat.getQueuePosition());
        values.put(ChatConversation.QUEUE_END_TIME, chat.getQueueEndTime());
        values.put(ChatConversation.WAITING_TIMER_START_TIME, chat.getWaitingTimerStartTime());
        values.put(ChatConversation.UNREAD_COUNT, chat.getUnreadCount());
        // Worked case: a chat with pkid 0 and convID "c1" is updated where CONVID = "c1"; if no
        // row has that id, updated stays 0 and a row is inserted.
        int updated = 0;
        // Row ids from the AUTOINCREMENT key start at 1, so a pkid of 0 or less means the chat has
        // no known row.
        if (chat.getPkid() > 0) {
            updated = resolver.update(ChatConversation.contenturi, values, ChatConversation._ID + "=?",
                    new String[]{String.valueOf(chat.getPkid())});
        } else if (chat.getConvID() != null) {
            // CONVID is not unique in the table, so every row sharing the id gets these values.
            updated = resolver.update(ChatConversation.contenturi, values, ChatConversation.CONVID + "=?",
                    new String[]{chat.getConvID()});
        }
        // Also reached when pkid points at a deleted row: the conversation id is then not tried,
        // and a new row with a new id is inserted.
        if (updated == 0) {
            Uri row = resolver.insert(ChatConversation.contenturi, values);
            // parseId reads the id that ZohoLDProvider.insert appends to the uri. A failed insert
            // returns null and leaves pkid unchanged.
            if (row != null) chat.setPkid(ContentUris.parseId(row));
        }
    }

    /** Deletes the rows of [uri] matching [where]; 0 without a resolver. */
    public static int delete(ContentResolver resolver, Uri uri, String where, String[] args) {
        return resolver == null ? 0 : resolver.delete(uri, where, args);
    }

    /**
     * Deletes the chat [chatId] of the visitor, with its messages when [deleteMessages]; with
     * [deleteAllChatsOfVisitor], every chat of the visitor [visitorId].
     */
    public static void deleteConversation(ContentResolver resolver, String visitorId, String chatId,
                                          boolean deleteMessages, boolean deleteAllChatsOfVisitor) {
        if (resolver == null) return;
        if (deleteMessages) {
            // Runs before the chat rows are deleted, but only when a resolver exists, because of
            // the early return above.
            new MessagesLocalDataSource().deleteMessages(chatId, null);
        }
        // The visitor-wide delete runs only with a non-empty visitor id.
        if (deleteAllChatsOfVisitor && visitorId != null && !visitorId.isEmpty()) {
            resolver.delete(ChatConversation.contenturi, ChatConversation.VISITORID + "=?", new String[]{visitorId});
        }
        // Always runs, and removes every row with this chat id, even after the visitor-wide
        // delete.
        resolver.delete(ChatConversation.contenturi, ChatConversation.CHATID + "=?", new String[]{chatId});
    }
}
