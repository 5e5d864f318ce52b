package com.zoho.livechat.android.modules.messages.data.local

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDDatabase
import com.zoho.livechat.android.provider.ZohoLDDatabase.Messages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The messages table. Reads that return a [Flow] emit the matching rows now and again after every change to
 * the table. Rows are in time order, oldest first.
 */
class MessagesLocalDataSource {

    /**
     * The database is looked up on every access. Before the application is known this throws, and
     * result turns that into a failure.
     */
    private val database: SQLiteDatabase
        get() = ZohoLDDatabase.getInstance(checkNotNull(MobilistenInitProvider.application()) {
            "The application is not known yet"
        }).writableDatabase

    /**
     * Any exception thrown in block becomes a failure instead of reaching the caller.
     */
    private inline fun <T> result(block: () -> T): SalesIQResult<T> =
        runCatching(block).fold({ SalesIQResult.success(it) }, { SalesIQResult.failure(it) })

    /** A where clause of the given column=value pairs, leaving out null values. */
    private fun where(vararg pairs: Pair<String, String?>): Pair<String?, Array<String>> {
        // A null value drops its column, so null means "any", not "IS NULL". For example, (A to
        // "k", B to null) gives "A=?" with ["k"]. When every value is null, the selection is null
        // and matches every row.
        val present = pairs.filter { it.second != null }
        return (if (present.isEmpty()) null else present.joinToString(" AND ") { "${it.first}=?" }) to
            present.map { it.second!! }.toTypedArray()
    }

    private fun query(selection: String?, args: Array<String>, orderBy: String = ORDER, limit: String? = null): List<MessageEntity> =
        database.query(Messages.TABLE_NAME, null, selection, args, null, null, orderBy, limit).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toEntity() else null }.toList()
        }

    /**
     * With CONFLICT_REPLACE, an update that would clash with a unique constraint replaces the
     * clashing row. changed() fires only when rows were affected, so a no-op update never re-runs
     * the flows.
     */
    private fun update(values: ContentValues, selection: String?, args: Array<String>): Int =
        database.updateWithOnConflict(Messages.TABLE_NAME, values, selection, args, SQLiteDatabase.CONFLICT_REPLACE)
            .also { if (it > 0) changed() }

    /**
     * Only a delete that removed rows wakes the flows.
     */
    private fun delete(selection: String?, args: Array<String>): Int =
        database.delete(Messages.TABLE_NAME, selection, args).also { if (it > 0) changed() }

    /** The rows of [acknowledgementKey], [chatId] and [type] (each only when given), as they change. */
    fun getMessages(acknowledgementKey: String?, chatId: String?, type: Message.Type?): SalesIQResult<Flow<List<MessageEntity>>> = result {
        val (selection, args) = where(
            Messages.ACKNOWLEDGEMENT_KEY to acknowledgementKey,
            Messages.CHAT_ID to chatId,
            Messages.MESSAGE_TYPE to type?.stringValue
        )
        // The query runs at collection time, not inside result, so a query error reaches the
        // flow's collector and not the returned SalesIQResult. The StateFlow holds a value from
        // the start, so the first collection queries at once. Fast bursts of changes may merge
        // into one re-query. distinctUntilChanged drops a re-query whose rows equal the last list
        // by data class equality.
        changes.map { query(selection, args) }.distinctUntilChanged().flowOn(Dispatchers.IO)
    }

    /** The row of the message [messageId] in [chatId]. */
    fun getMessage(chatId: String, messageId: String): SalesIQResult<MessageEntity?> = result {
        query("${Messages.CHAT_ID}=? AND ${Messages.MESSAGE_ID}=?", arrayOf(chatId, messageId)).firstOrNull()
    }

    /** The message with the server id [uniqueId], in the conversation, chat or live-link chat given. */
    fun getMessageWithUniqueId(acknowledgementKey: String?, chatId: String?, rChatId: String?, uniqueId: String): SalesIQResult<MessageEntity?> = result {
        val (selection, args) = where(
            Messages.UNIQUE_ID to uniqueId,
            Messages.ACKNOWLEDGEMENT_KEY to acknowledgementKey,
            Messages.CHAT_ID to chatId,
            Messages.RCHAT_ID to rChatId
        )
        query(selection, args).firstOrNull()
    }

    fun getLastMessageWithChatId(chatId: String): SalesIQResult<MessageEntity?> = result {
        query("${Messages.CHAT_ID}=?", arrayOf(chatId), ORDER_NEWEST, "1").firstOrNull()
    }

    /**
     * The newest message of the conversation or chat given; with [operatorOnly], the newest not sent by the
     * visitor (whose sender starts with "$").
     */
    fun getLastMessage(acknowledgementKey: String?, chatId: String?, operatorOnly: Boolean): SalesIQResult<MessageEntity?> = result {
        val (selection, args) = where(Messages.ACKNOWLEDGEMENT_KEY to acknowledgementKey, Messages.CHAT_ID to chatId)
        // A visitor's sender starts with "$". A null sender is not counted as an operator here.
        val operator = if (operatorOnly) "${Messages.SENDER} IS NOT NULL AND substr(${Messages.SENDER}, 1, 1) != '$'" else null
        // The operator clause has no placeholders, so args still line up with the where clause.
        // With no filter at all, the selection is null and this returns the newest row of the
        // whole table.
        query(listOfNotNull(selection, operator).joinToString(" AND ").ifEmpty { null }, args, ORDER_NEWEST, "1").firstOrNull()
    }

    /** Whether the chat has a message of [type]. */
    fun hasMessage(chatId: String, type: Message.Type): SalesIQResult<Boolean> = result {
        query("${Messages.CHAT_ID}=? AND ${Messages.MESSAGE_TYPE}=?", arrayOf(chatId, type.stringValue), limit = "1").isNotEmpty()
    }

    /**
     * Writes the row over the stored one of the same chat and message id; when there is none, adds it if
     * [insertIfAbsent].
     */
    fun updateMessage(entity: MessageEntity, insertIfAbsent: Boolean): SalesIQResult<Unit> = result {
        val values = entity.toContentValues()
        // The update is tried first, and an insert happens only when no row matched. insertOrThrow
        // throws on a constraint error, which result reports as a failure.
        val updated = update(values, "${Messages.CHAT_ID}=? AND ${Messages.MESSAGE_ID}=?", arrayOf(entity.chatId, entity.messageId))
        if (updated == 0 && insertIfAbsent) {
            database.insertOrThrow(Messages.TABLE_NAME, null, values)
            // The insert bypasses the update and delete helpers, so the flows are woken here.
            changed()
        }
    }

    /**
     * Adds the rows; a row whose chat and message id are stored already replaces the stored one when
     * [replace], else it is left out.
     */
    fun insertMessages(entities: List<MessageEntity>, replace: Boolean): SalesIQResult<Unit> = result {
        val conflict = if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE
        // One transaction: a failure part way leaves none of the rows, and the flows see all of
        // them at once.
        database.beginTransaction()
        try {
            entities.forEach { database.insertWithOnConflict(Messages.TABLE_NAME, null, it.toContentValues(), conflict) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Notifies even when every row was ignored or the list was empty.
        changed()
    }

    fun updateStatusWithAcknowledgementKey(acknowledgementKey: String, type: Message.Type, status: Message.Status): SalesIQResult<Unit> = result {
        // The status is stored as its ordinal. Reordering Message.Status changes the meaning of
        // rows already stored.
        update(
            ContentValues().apply { put(Messages.STATUS, status.ordinal) },
            "${Messages.ACKNOWLEDGEMENT_KEY}=? AND ${Messages.MESSAGE_TYPE}=?",
            arrayOf(acknowledgementKey, type.stringValue)
        )
    }

    /** Sets the status of the [type] messages of the chat visitor [visitorId] (the visitor's id in one chat). */
    fun updateStatus(visitorId: String?, type: Message.Type, status: Message.Status): SalesIQResult<Unit> = result {
        // A null visitor id changes nothing and still succeeds.
        if (visitorId != null) {
            update(
                ContentValues().apply { put(Messages.STATUS, status.ordinal) },
                "${Messages.VISITOR_ID}=? AND ${Messages.MESSAGE_TYPE}=?",
                arrayOf(visitorId, type.stringValue)
            )
        }
    }

    /** Sets the given columns of the message [messageId] in [chatId]. */
    fun updateMessage(chatId: String, messageId: String, values: ContentValues): SalesIQResult<Unit> = result {
        update(values, "${Messages.CHAT_ID}=? AND ${Messages.MESSAGE_ID}=?", arrayOf(chatId, messageId))
    }

    /**
     * Moves the messages of [previousChatId] (or, when it is null, of [acknowledgementKey]) to [chatId], with
     * the visitor's id and the live-link chat id when given.
     */
    fun updateChatId(previousChatId: String?, acknowledgementKey: String?, visitorId: String?, chatId: String, wmsChatId: String?): SalesIQResult<Unit> = result {
        val values = ContentValues().apply {
            put(Messages.CHAT_ID, chatId)
            // The visitor id and the live-link chat id are put only when given, so stored values
            // are kept otherwise.
            visitorId?.let { put(Messages.VISITOR_ID, it) }
            wmsChatId?.let { put(Messages.RCHAT_ID, it) }
        }
        when {
            // previousChatId wins over the key. When both are null, nothing changes and the call
            // succeeds.
            previousChatId != null -> update(values, "${Messages.CHAT_ID}=?", arrayOf(previousChatId))
            acknowledgementKey != null -> update(values, "${Messages.ACKNOWLEDGEMENT_KEY}=?", arrayOf(acknowledgementKey))
        }
    }

    /** Marks the chat's messages up to [time] read, or unread. */
    fun updateReadStatus(chatId: String, time: Long, read: Boolean): SalesIQResult<Unit> = result {
        // Inclusive: the message at exactly time is marked as well.
        update(
            ContentValues().apply { put(Messages.IS_READ, read) },
            "${Messages.CHAT_ID}=? AND ${Messages.SERVER_TIME}<=?",
            arrayOf(chatId, time.toString())
        )
    }

    /** Marks the chat's messages still being sent as failed. */
    fun failPendingMessages(chatId: String): SalesIQResult<Unit> = result {
        update(
            ContentValues().apply { put(Messages.STATUS, Message.Status.Failure.ordinal) },
            "${Messages.CHAT_ID}=? AND ${Messages.STATUS}=?",
            arrayOf(chatId, Message.Status.Sending.ordinal.toString())
        )
    }

    /** Clears what only a running app keeps up to date: typing previews and upload progress. */
    fun resetRedundantMessages(): SalesIQResult<Unit> = result {
        // Both columns are cleared on every row matching either condition. A row with IS_TYPING=0
        // and no progress is left alone.
        update(
            ContentValues().apply {
                putNull(Messages.IS_TYPING)
                putNull(Messages.PROGRESS)
            },
            "${Messages.IS_TYPING}=1 OR ${Messages.PROGRESS} IS NOT NULL",
            emptyArray()
        )
    }

    /** Deletes the messages of [chatId], and of the conversation [acknowledgementKey] when given. */
    fun deleteMessages(chatId: String, acknowledgementKey: String?): SalesIQResult<Unit> = result {
        if (acknowledgementKey != null) {
            // OR: a row of the chat or of the conversation is deleted.
            delete("${Messages.CHAT_ID}=? OR ${Messages.ACKNOWLEDGEMENT_KEY}=?", arrayOf(chatId, acknowledgementKey))
        } else {
            delete("${Messages.CHAT_ID}=?", arrayOf(chatId))
        }
    }

    fun deleteMessage(chatId: String, messageId: String): SalesIQResult<Unit> = result {
        delete("${Messages.CHAT_ID}=? AND ${Messages.MESSAGE_ID}=?", arrayOf(chatId, messageId))
    }

    /** Deletes the chat's messages of [type]. */
    fun deleteMessagesOfType(chatId: String, type: Message.Type): SalesIQResult<Unit> = result {
        delete("${Messages.CHAT_ID}=? AND ${Messages.MESSAGE_TYPE}=?", arrayOf(chatId, type.stringValue))
    }

    /** Deletes the invitation messages of a trigger chat (those not sent by the visitor), if any. */
    fun deleteTriggerChatInviteMessagesIfAvailable(): SalesIQResult<Unit> = result {
        // Unlike getLastMessage, a null sender counts here as not sent by the visitor.
        delete(
            "${Messages.CHAT_ID}=? AND (${Messages.SENDER} IS NULL OR substr(${Messages.SENDER}, 1, 1) != '$')",
            arrayOf(TRIGGER_CHAT_ID)
        )
    }

    /**
     * Every column is written, nulls included. An updateMessage with an entity overwrites stored
     * values, so a default null progress clears a stored progress. Booleans are stored as 1 and 0.
     */
    private fun MessageEntity.toContentValues() = ContentValues().apply {
        put(Messages.ACKNOWLEDGEMENT_KEY, acknowledgementKey)
        put(Messages.VISITOR_ID, visitorId)
        put(Messages.CHAT_ID, chatId)
        put(Messages.RCHAT_ID, rChatId)
        put(Messages.SENDER, sender)
        put(Messages.MESSAGE_TYPE, messageType)
        put(Messages.STATUS, status)
        put(Messages.MESSAGE_ID, messageId)
        put(Messages.UNIQUE_ID, uniqueID)
        put(Messages.MESSAGE, message)
        put(Messages.DISPLAY_NAME, displayName)
        put(Messages.SENDER_NAME, senderName)
        put(Messages.ATTACHMENT, attachment)
        put(Messages.EXTRAS, extras)
        put(Messages.META, meta)
        put(Messages.IS_BOT, isBot)
        put(Messages.RESPONDED_MESSAGE, respondedMessage)
        put(Messages.IS_TYPING, isTyping)
        put(Messages.IS_READ, isRead)
        put(Messages.SEQUENCE_ID, sequenceId)
        put(Messages.PROGRESS, progress)
        put(Messages.SERVER_TIME, time.serverTime)
        put(Messages.CLIENT_TIME, time.clientTime)
        put(Messages.SYNCED_TIME, time.syncedTime)
    }

    /**
     * getColumnIndexOrThrow throws when the column is missing from the table.
     */
    private fun Cursor.string(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }
    private fun Cursor.long(column: String): Long? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    /**
     * A null in chat id, type, status, message id or any time throws here and fails the whole
     * query. A null isBot reads as false, while isTyping and isRead keep null.
     */
    private fun Cursor.toEntity() = MessageEntity(
        acknowledgementKey = string(Messages.ACKNOWLEDGEMENT_KEY),
        visitorId = string(Messages.VISITOR_ID),
        chatId = string(Messages.CHAT_ID)!!,
        rChatId = string(Messages.RCHAT_ID),
        sender = string(Messages.SENDER),
        messageType = string(Messages.MESSAGE_TYPE)!!,
        status = long(Messages.STATUS)!!.toInt(),
        messageId = string(Messages.MESSAGE_ID)!!,
        uniqueID = string(Messages.UNIQUE_ID),
        message = string(Messages.MESSAGE),
        displayName = string(Messages.DISPLAY_NAME),
        senderName = string(Messages.SENDER_NAME),
        attachment = string(Messages.ATTACHMENT),
        extras = string(Messages.EXTRAS),
        meta = string(Messages.META),
        isBot = long(Messages.IS_BOT) == 1L,
        respondedMessage = string(Messages.RESPONDED_MESSAGE),
        isTyping = long(Messages.IS_TYPING)?.let { it == 1L },
        isRead = long(Messages.IS_READ)?.let { it == 1L },
        time = MessageEntity.Time(long(Messages.SERVER_TIME)!!, long(Messages.CLIENT_TIME)!!, long(Messages.SYNCED_TIME)!!),
        sequenceId = long(Messages.SEQUENCE_ID),
        progress = long(Messages.PROGRESS)?.toInt(),
    )

    /**
     * The counter lives in the companion, so a write through any instance wakes the flows of every
     * instance.
     */
    private companion object {
        // Must equal MessagesRepository's TRIGGER_TEMP_CHAT_ID, which recognises the same
        // placeholder chat id.
        const val TRIGGER_CHAT_ID = "trigger_temp_chid"
        // Messages with the same server time fall back to row id, that is, insertion order.
        const val ORDER = "${Messages.SERVER_TIME} ASC, ${Messages.ID} ASC"
        const val ORDER_NEWEST = "${Messages.SERVER_TIME} DESC, ${Messages.ID} DESC"

        /** Counts the changes to the table, shared by every instance. */
        val changes = MutableStateFlow(0L)

        fun changed() {
            // update is atomic, so concurrent writers never lose a count. Each call yields a new
            // value, and a StateFlow only emits values that differ.
            changes.update { it + 1 }
        }
    }
}
