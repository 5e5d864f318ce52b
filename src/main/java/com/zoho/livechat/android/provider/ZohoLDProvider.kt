/*
 * Serves the chats table of [ZohoLDDatabase] over one exact uri. Every operation maps the uri to
 * its table through the matcher and throws for any other uri. Writes notify observers of that uri
 * only when a row changed. Queries register the same uri, so their cursors hear of those changes.
 */
package com.zoho.livechat.android.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import com.zoho.livechat.android.provider.ZohoLDContract.ChatConversation

/**
 * The module's content provider: the chats table of [ZohoLDDatabase] at [ChatConversation.contenturi].
 */
class ZohoLDProvider : ContentProvider() {

    /**
     * Returns the same shared helper on every access; context is non-null once the provider is
     * attached.
     */
    private val database get() = ZohoLDDatabase.getInstance(context!!)

    override fun onCreate(): Boolean = true

    /**
     * Only the exact table path matches. The uri insert returns, with an id appended such as
     * .../SIQ_CONVERSATION/5, does not match and throws here.
     */
    private fun table(uri: Uri): String = when (matcher.match(uri)) {
        CHATS -> ChatConversation.TABLE_NAME
        else -> throw IllegalArgumentException("Unknown uri $uri")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        database.readableDatabase.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder).apply {
            setNotificationUri(context!!.contentResolver, uri)
        }

    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/vnd.${ZohoLDContract.AUTHORITY}.${table(uri)}"

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = database.writableDatabase.insert(table(uri), null, values ?: ContentValues())
        // SQLiteDatabase.insert returns -1 on failure; no notification is sent then.
        if (id < 0) return null
        notifyChange(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        database.writableDatabase.delete(table(uri), selection, selectionArgs).also { if (it > 0) notifyChange(uri) }

    /** Nothing to write (empty [values]) changes no row. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // SQLiteDatabase.update rejects empty values with an exception, so this returns 0 instead.
        if (values == null || values.size() == 0) return 0
        return database.writableDatabase.update(table(uri), values, selection, selectionArgs).also { if (it > 0) notifyChange(uri) }
    }

    private fun notifyChange(uri: Uri) {
        context?.contentResolver?.notifyChange(uri, null)
    }

    private companion object {
        const val CHATS = 1
        /**
         * Built once and shared by every call.
         */
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ZohoLDContract.AUTHORITY, ChatConversation.TABLE_NAME, CHATS)
        }
    }
}
