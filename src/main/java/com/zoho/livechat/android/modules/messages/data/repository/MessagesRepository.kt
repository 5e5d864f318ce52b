package com.zoho.livechat.android.modules.messages.data.repository

import android.content.ContentValues
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.MessagesLocalDataSource
import com.zoho.livechat.android.modules.messages.data.remote.MessagesRemoteDataSource
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDDatabase.Messages
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The messages of the chats: stored in the messages table ([MessagesLocalDataSource]), sent to and fetched
 * from the server ([MessagesRemoteDataSource]).
 */
class MessagesRepository private constructor() {

    /**
     * Both data sources are created on first use.
     */
    private val localDataSource by lazy { MessagesLocalDataSource() }
    private val remoteDataSource by lazy { MessagesRemoteDataSource() }
    private val gson get() = DataModule.gson

    /**
     * Throws before the application is known. Inside io this turns into a failure.
     */
    private fun application() = checkNotNull(MobilistenInitProvider.application()) { "The application is not known yet" }

    /**
     * Null until a screen name is stored. The server calls below fail on null.
     */
    private fun screenName(): String? = CommonPreferencesLocalDataSource.getInstance(application()).getScreenName()

    /**
     * The block runs on IO. CancellationException is rethrown so cancellation still propagates,
     * and every other throwable becomes a failure.
     */
    private suspend fun <T> io(block: suspend () -> SalesIQResult<T>): SalesIQResult<T> =
        withContext(Dispatchers.IO) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                SalesIQResult.failure(t)
            }
        }

    private fun values(block: ContentValues.() -> Unit) = ContentValues().apply(block)

    /**
     * Stores the message over the stored one of the same chat and id. With [addPreviousMessageTime], a message
     * not newer than the chat's last one is placed just after it. With a typing delay, the message shows as
     * typing for that long first.
     */
    suspend fun syncMessage(message: Message, typingDelayInMillis: Long?, addPreviousMessageTime: Boolean): SalesIQResult<Unit> = io {
        var toStore = message
        // Example: the chat's last message is at 1000 and this one at 990, so it is stored at 1001
        // and sorts after. The same message id is skipped, so re-syncing a message never bumps its
        // own time. A failed lookup gives null and no shift.
        if (addPreviousMessageTime) {
            val last = localDataSource.getLastMessageWithChatId(message.chatId).data
            if (last != null && last.messageId != message.messageId && last.time.serverTime >= message.time) {
                toStore = message.copy(time = last.time.serverTime + 1)
            }
        }
        if (typingDelayInMillis != null && typingDelayInMillis > 0) {
            // The row is stored as typing first. After the delay IS_TYPING is set back to null. A
            // cancel during the delay leaves it set, and resetRedundantMessages clears such rows.
            localDataSource.updateMessage(toStore.copy(isTyping = true).toEntity(gson), true)
            delay(typingDelayInMillis)
            updateTypingStatus(toStore.chatId, toStore.messageId, null)
        } else {
            localDataSource.updateMessage(toStore.toEntity(gson), true)
        }
    }

    /** Adds the messages; one already stored is replaced when [replace], else kept. */
    suspend fun addMessages(messages: List<Message>, replace: Boolean): SalesIQResult<Unit> = io {
        localDataSource.insertMessages(messages.map { it.toEntity(gson) }, replace)
    }

    suspend fun updateStatus(chatId: String, messageId: String, status: Message.Status): SalesIQResult<Unit> = io {
        localDataSource.updateMessage(chatId, messageId, values { put(Messages.STATUS, status.ordinal) })
    }

    /** Sets the status of the conversation's messages of [messageType]. */
    suspend fun updateStatus(conversationId: String, messageType: Message.Type, status: Message.Status): SalesIQResult<Unit> = io {
        localDataSource.updateStatusWithAcknowledgementKey(conversationId, messageType, status)
    }

    /** Sets the upload progress (percent) of the message, on the caller's thread. */
    fun updateProgress(chatId: String, messageId: String, progress: Int?): SalesIQResult<Unit> =
        localDataSource.updateMessage(chatId, messageId, values { put(Messages.PROGRESS, progress) })

    /** Shows the message as typing, or (null) as a plain message. */
    suspend fun updateTypingStatus(chatId: String, messageId: String, isTyping: Boolean?): SalesIQResult<Unit> = io {
        // Null, not false, marks a plain message. resetRedundantMessages only looks for
        // IS_TYPING=1.
        localDataSource.updateMessage(chatId, messageId, values { put(Messages.IS_TYPING, isTyping) })
    }

    suspend fun updateRespondedMessage(chatId: String, messageId: String, respondedMessage: Message.RespondedMessage): SalesIQResult<Unit> = io {
        localDataSource.updateMessage(chatId, messageId, values { put(Messages.RESPONDED_MESSAGE, gson.toJson(respondedMessage)) })
    }

    suspend fun updateExtras(chatId: String, messageId: String, extras: Message.Extras?): SalesIQResult<Unit> = io {
        localDataSource.updateMessage(chatId, messageId, values { put(Messages.EXTRAS, extras?.let { gson.toJson(it) }) })
    }

    /** Removes the chat's inline form message (the form's button). */
    suspend fun removeInlineFormMessages(chatId: String): SalesIQResult<Unit> = deleteMessages(chatId, Message.Type.InlineForm)

    /** Deletes the chat's messages of [type]. */
    suspend fun deleteMessages(chatId: String, type: Message.Type): SalesIQResult<Unit> = io {
        localDataSource.deleteMessagesOfType(chatId, type)
    }

    suspend fun deleteMessage(chatId: String, messageId: String): SalesIQResult<Unit> = io {
        localDataSource.deleteMessage(chatId, messageId)
    }

    suspend fun deleteMessages(chatId: String, conversationId: String?): SalesIQResult<Unit> = io {
        localDataSource.deleteMessages(chatId, conversationId)
    }

    /** Moves the messages of [previousChatId] to [chatId] (and the live-link chat id when given). */
    suspend fun updateChatId(previousChatId: String, chatId: String, wmsChatId: String?): SalesIQResult<Unit> = io {
        // With null key and visitor id, only the chat id (and the live-link chat id when given)
        // change.
        localDataSource.updateChatId(previousChatId, null, null, chatId, wmsChatId)
    }

    suspend fun updateReadStatus(chatId: String, time: Long, read: Boolean): SalesIQResult<Unit> = io {
        localDataSource.updateReadStatus(chatId, time, read)
    }

    suspend fun failPendingMessages(chatId: String): SalesIQResult<Unit> = io {
        localDataSource.failPendingMessages(chatId)
    }

    /** Clears typing previews and upload progress left from an earlier run. */
    suspend fun resetRedundantMessages(): SalesIQResult<Unit> = io {
        localDataSource.resetRedundantMessages()
    }

    /** The conversation's, chat's and type's messages (each only when given), as they change. */
    fun getMessages(conversationId: String?, chatId: String?, type: Message.Type?): SalesIQResult<Flow<List<Message>>> =
        localDataSource.getMessages(conversationId, chatId, type).map { flow ->
            flow.map { entities -> entities.mapNotNull { it.toDomainEntity(application(), gson) } }
        }

    /** The message with the server id [messageUID] in the conversation, chat or live-link chat given. */
    suspend fun getMessage(conversationId: String?, chatId: String?, rChatId: String?, messageUID: String): SalesIQResult<Message?> = io {
        localDataSource.getMessageWithUniqueId(conversationId, chatId, rChatId, messageUID).map { it?.toDomainEntity(application(), gson) }
    }

    /** The newest message of the conversation or chat; with [operatorOnly], the newest not from the visitor. */
    suspend fun getLastMessage(acknowledgementKey: String?, chatId: String?, operatorOnly: Boolean): SalesIQResult<Message?> = io {
        localDataSource.getLastMessage(acknowledgementKey, chatId, operatorOnly).map { it?.toDomainEntity(application(), gson) }
    }

    suspend fun hasMessage(chatId: String, type: Message.Type): SalesIQResult<Boolean> = io {
        localDataSource.hasMessage(chatId, type)
    }

    /** The placeholder chat id ("temp_chid", "trigger_temp_chid") the conversation's messages still have, else null. */
    suspend fun getTempChatIdOrNull(acknowledgementKey: String): SalesIQResult<String?> = io {
        // Only the newest row's chat id is checked. When that row already has a real chat id, the
        // result is null.
        localDataSource.getLastMessage(acknowledgementKey, null, false).map { entity ->
            entity?.chatId?.takeIf { it == TEMP_CHAT_ID || it == TRIGGER_TEMP_CHAT_ID }
        }
    }

    /**
     * Sends the visitor's message: it is stored as Sending (added when not stored yet), then Sent with the
     * server's id and time, or Failure. A cancelled send (an upload cancelled) is Failure too.
     */
    suspend fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String,
        clientMessageId: String,
        message: String?,
        messageType: Message.Type,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        file: File?,
    ): SalesIQResult<Message?> = io {
        // A retried send reuses the stored row, with its time and text. A newly given attachment
        // or extras wins over the stored ones.
        val stored = localDataSource.getMessage(chatId, clientMessageId).data?.toDomainEntity(application(), gson)
        val now = LDChatConfig.getServerTime()
        val sending = stored?.copy(
            status = Message.Status.Sending,
            attachment = attachment ?: stored.attachment,
            extras = extras ?: stored.extras
        ) ?: Message(
            acknowledgementKey = acknowledgementKey,
            visitorId = visitorId,
            chatId = chatId,
            type = messageType,
            status = Message.Status.Sending,
            messageId = clientMessageId,
            uniqueID = clientMessageId,
            text = message,
            time = now,
            addedAt = now,
            messageSyncedAt = -1,
            sender = LiveChatUtil.getAnnonID(),
            displayName = LiveChatUtil.getVisitorName(),
            senderName = LiveChatUtil.getVisitorName(),
            attachment = attachment,
            extras = extras,
        )
        // The Sending row is stored before the network call so it shows at once. It is inserted
        // when absent.
        localDataSource.updateMessage(sending.toEntity(gson), true)
        try {
            // A missing screen name throws, and the catch below stores Failure.
            val screenName = screenName() ?: throw IllegalStateException("The screen name is not known")
            val response = remoteDataSource.sendMessage(
                screenName, chatId, visitorId, clientMessageId, message, messageType.stringValue,
                attachment?.let { gson.toJson(it) }, file
            )
            val sent = response.data
            if (response.isSuccess) {
                // The server's id and time replace the local ones when present. messageId stays
                // the client id, so the row is still found by chat and client id.
                val result = sending.copy(
                    status = Message.Status.Sent,
                    uniqueID = sent?.id ?: sending.uniqueID,
                    time = sent?.time ?: sending.time,
                    messageSyncedAt = LDChatConfig.getServerTime()
                )
                localDataSource.updateMessage(result.toEntity(gson), true)
                SalesIQResult.success(result)
            } else {
                localDataSource.updateMessage(sending.copy(status = Message.Status.Failure).toEntity(gson), true)
                SalesIQResult.failure(response.error?.cause ?: Throwable("Sending the message failed"))
            }
        } catch (e: CancellationException) {
            // NonCancellable lets the Failure write finish despite the cancellation, and the
            // cancellation is then rethrown.
            withContext(NonCancellable) {
                localDataSource.updateMessage(sending.copy(status = Message.Status.Failure).toEntity(gson), true)
            }
            throw e
        } catch (t: Throwable) {
            localDataSource.updateMessage(sending.copy(status = Message.Status.Failure).toEntity(gson), true)
            SalesIQResult.failure(t)
        }
    }

    /**
     * Fetches the chat's messages from the server (the newest before [fromTime], the newest when it is null) and stores
     * them; a message stored already keeps what only this device knows (its file, extras, meta, quote).
     * [conversationId] is the visitor's id in the chat.
     */
    suspend fun syncMessagesTranscript(
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String,
        wmsChatId: String?,
        fromTime: Long?,
    ): SalesIQResult<Unit> = io {
        // Fails before any network call when no screen name is known.
        val screenName = screenName() ?: return@io SalesIQResult.failure(Throwable("The screen name is not known"))
        val response = remoteDataSource.getMessagesTranscript(screenName, chatId, wmsChatId, fromTime)
        if (!response.isSuccess) {
            return@io SalesIQResult.failure(response.error?.cause ?: Throwable("Fetching the transcript failed"))
        }
        // Server messages that do not map to a Message are dropped.
        val messages = response.data.orEmpty().mapNotNull { serverMessage ->
            serverMessage.toDomainEntity(
                acknowledgementKey, conversationId, chatId, wmsChatId, LiveChatUtil.isBotSender(serverMessage.sender)
            )?.let { message ->
                val stored = localDataSource.getMessage(chatId, message.messageId).data?.toDomainEntity(application(), gson)
                // Server fields win. Fields only this device knows, and the read flag, come from
                // the stored row.
                if (stored == null) message else message.copy(
                    acknowledgementKey = message.acknowledgementKey ?: stored.acknowledgementKey,
                    visitorId = message.visitorId ?: stored.visitorId,
                    isRead = stored.isRead,
                    meta = stored.meta,
                    attachment = stored.attachment,
                    extras = stored.extras,
                    respondedMessage = stored.respondedMessage,
                )
            }
        }
        // replace=true so each stored row is overwritten by its merged version, in one
        // transaction.
        localDataSource.insertMessages(messages.map { it.toEntity(gson) }, true)
    }

    /**
     * Tells the server the visitor has read the messages up to the one with the server id [uniqueID], and
     * marks them read here.
     */
    suspend fun readMessage(visitorId: String, uniqueID: String?): SalesIQResult<Unit> = io {
        // The unique id is looked up across all chats, and the first match in time order is taken.
        // A null id fails without a network call.
        val read = uniqueID?.let { localDataSource.getMessageWithUniqueId(null, null, null, it).data }
            ?: return@io SalesIQResult.failure(Throwable("No stored message with the id $uniqueID"))
        val screenName = screenName() ?: return@io SalesIQResult.failure(Throwable("The screen name is not known"))
        val response = remoteDataSource.readMessage(screenName, read.chatId, visitorId, uniqueID)
        if (response.isSuccess) {
            // Marks read every message of that chat up to the read message's server time,
            // inclusive.
            localDataSource.updateReadStatus(read.chatId, read.time.serverTime, true)
        } else {
            SalesIQResult.failure(response.error?.cause ?: Throwable("Marking the message read failed"))
        }
    }

    companion object {
        private const val TEMP_CHAT_ID = "temp_chid"
        /**
         * Must equal MessagesLocalDataSource's TRIGGER_CHAT_ID.
         */
        private const val TRIGGER_TEMP_CHAT_ID = "trigger_temp_chid"

        @Volatile
        private var instance: MessagesRepository? = null

        @JvmStatic
        fun getInstance(): MessagesRepository =
            instance ?: synchronized(this) { instance ?: MessagesRepository().also { instance = it } }
    }
}
