package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.data.remote.CommonRemoteDataSource
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.usecases.DeleteMessagesUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.GetLastMessageUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.GetMessagesUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessageUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessagesTranscriptUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.UpdateMessageProgressUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.UpdateMessageStatusUseCase
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ZohoSalesIQ
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The chat screen's messages, shared by the fragments of the chat activity: the shown chat's messages as a
 * flow (newest first), the state of its transcript sync, and the calls that add, send, retry, share, read and
 * delete messages (over the message use cases) and that start, join and leave conversations (over
 * ConversationsRepository).
 *
 * Writes and server calls run on the application scope, so they finish when the screen is closed; the flows
 * of the shown chat run on the view model's scope.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /** Which end of the transcript a sync fetches: the newest messages, or older ones above the list. */
    enum class MessageSyncType { Bottom, LoadMore }

    /**
     * How far the shown chat's transcript is synced: [isTopSyncCompleted] is null before any sync and true once
     * the oldest message is loaded; [isBottomSyncCompleted] is true once the newest messages were fetched.
     */
    data class SyncedMessageData(
        val isTopSyncCompleted: Boolean? = null,
        val isBottomSyncCompleted: Boolean = false,
    )

    /** Whether the server may have older messages of the shown chat than those stored. */
    data class MessagesSyncData(val moreDataAvailable: Boolean = true)

    /**
     * Lazy, so the repository and use cases are built on first use rather than when the view model
     * is created. All the use cases share one repository.
     */
    private val messagesRepository by lazy { MessagesRepository.getInstance() }
    private val getMessagesUseCase by lazy { GetMessagesUseCase(messagesRepository) }
    private val getLastMessageUseCase by lazy { GetLastMessageUseCase(messagesRepository) }
    private val syncMessageUseCase by lazy { SyncMessageUseCase(messagesRepository) }
    private val syncMessagesTranscriptUseCase by lazy { SyncMessagesTranscriptUseCase(messagesRepository) }
    private val updateMessageStatusUseCase by lazy { UpdateMessageStatusUseCase(messagesRepository) }
    private val updateMessageProgressUseCase by lazy { UpdateMessageProgressUseCase(messagesRepository) }
    private val deleteMessagesUseCase by lazy { DeleteMessagesUseCase(messagesRepository) }
    /**
     * Both take the application context from getApplication().
     */
    private val conversationsRepository by lazy { ConversationsRepository.getInstance(getApplication()) }
    private val commonRemoteDataSource by lazy { CommonRemoteDataSource() }
    private val commonPreferencesLocalDataSource by lazy { CommonPreferencesLocalDataSource.getInstance(getApplication()) }

    /**
     * A getter, so each use reads the current application scope. Work launched there outlives this
     * view model.
     */
    private val applicationScope get() = MobilistenCoroutine.applicationScope

    /**
     * The shown chat, set by setAndRefreshCurrentConversationData. A finished sync checks it so
     * that another chat's state is not touched.
     */
    private var conversationId: String? = null
    private var chatId: String? = null
    /**
     * Only one messages collection runs at a time; showing another chat cancels the old one.
     */
    private var messagesJob: Job? = null
    /**
     * Called once per shown chat, with that chat's first list.
     */
    private var messagesLambda: ((List<Message>) -> Unit)? = null

    /**
     * null means not read yet, which is different from an empty chat.
     */
    private val _messagesStateFlow = MutableStateFlow<List<Message>?>(null)

    /** The shown chat's messages, newest first; null until they are read. */
    val messagesStateFlow: StateFlow<List<Message>?> = _messagesStateFlow.asStateFlow()

    private val _syncedMessageDataStateFlow = MutableStateFlow(SyncedMessageData())
    val syncedMessageDataStateFlow: StateFlow<SyncedMessageData> = _syncedMessageDataStateFlow.asStateFlow()

    private val _messagesSyncDataStateFlow = MutableStateFlow(MessagesSyncData())
    val messagesSyncDataStateFlow: StateFlow<MessagesSyncData> = _messagesSyncDataStateFlow.asStateFlow()

    /**
     * Message id to percent, e.g. "m1" to 40. An id is removed when its progress is cleared.
     */
    private val _messageDataTransferProgressStateFlow = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** The progress in percent of the files being sent, by message id. */
    val messageDataTransferProgressStateFlow: StateFlow<Map<String, Int>> = _messageDataTransferProgressStateFlow.asStateFlow()

    /** [block] gets the whole list each time another chat is shown (the flow then gives the changes). */
    fun setMessagesLambda(block: (List<Message>) -> Unit) {
        messagesLambda = block
    }

    /**
     * Shows the conversation [conversationId] / chat [chatId]: its messages are read again into
     * [messagesStateFlow] (and given whole to the messages lambda), and the sync state starts over when the
     * chat is another one.
     */
    fun setAndRefreshCurrentConversationData(conversationId: String?, chatId: String?) {
        // The sync state resets only when the conversation or chat changes. Refreshing the same
        // chat keeps what is known.
        if (conversationId != this.conversationId || chatId != this.chatId) {
            _syncedMessageDataStateFlow.value = SyncedMessageData()
            _messagesSyncDataStateFlow.value = MessagesSyncData()
        }
        this.conversationId = conversationId
        this.chatId = chatId
        // Cancelled before the new launch, so a previous chat's list doesn't overwrite this one.
        messagesJob?.cancel()
        messagesJob = viewModelScope.launch {
            // Only the first emission goes to the lambda; later ones go only to the state flow.
            var isFirstList = true
            messagesFlow(conversationId, chatId).collect { messages ->
                _messagesStateFlow.value = messages
                if (isFirstList) {
                    isFirstList = false
                    messagesLambda?.invoke(messages)
                }
            }
        }
    }

    /**
     * The messages of the chat [chatId] (of the conversation [conversationId] while the chat has a
     * placeholder id, "temp_chid" or "trigger_temp_chid", that an earlier chat may have had too), newest first.
     */
    internal fun messagesFlow(conversationId: String?, chatId: String?): Flow<List<Message>> {
        // A null chat id counts as a placeholder, so the conversation id is used for the lookup.
        val isPlaceholder = chatId == null || chatId == TEMP_CHAT_ID || chatId == TRIGGER_CHAT_ID
        // With nothing to look up by, the empty flow leaves the state flow holding its old list.
        if (chatId == null && conversationId == null) return emptyFlow()
        // The conversation id is used only for placeholder chat ids, since several chats may share
        // one. A failed read gives an empty flow.
        val flow = getMessagesUseCase(if (isPlaceholder) conversationId else null, chatId, null).data ?: return emptyFlow()
        // Stored order is oldest first, and asReversed gives a newest-first view without copying.
        return flow.map { it.asReversed() }
    }

    /** Marks the operator's messages up to [uniqueId] read on the server. */
    suspend fun readMessage(visitorId: String, uniqueId: String?) {
        messagesRepository.readMessage(visitorId, uniqueId)
    }

    /** Sends [info] (values as text) to the server's debug log. */
    fun logDebugInfo(vararg info: Pair<String, Any?>) {
        // On the application scope, so the log is sent even after the screen closes. Without a
        // stored screen name, nothing is sent.
        applicationScope.launch {
            commonPreferencesLocalDataSource.getScreenName()?.let { screenName ->
                commonRemoteDataSource.logDebugInfo(screenName, *info.map { it.first to it.second.toString() }.toTypedArray())
            }
        }
    }

    /** The question of the chat [chatId]: the first message of type Question. */
    suspend fun getQuestion(chatId: String): Message? = withContext(Dispatchers.IO) {
        // first() takes only the flow's current list. Placeholder chats are looked up by
        // conversation as well.
        getMessagesUseCase(placeholderConversationId(chatId), chatId, Message.Type.Question).data?.first()?.firstOrNull()
    }

    /** [getQuestion], waiting on the calling thread. */
    fun getQuestionBlocking(chatId: String): Message? = runBlocking { getQuestion(chatId) }

    /** The first (oldest) message of the chat [chatId] (of the conversation [acknowledgementKey] when given). */
    suspend fun getFirstMessage(acknowledgementKey: String?, chatId: String): Message? = withContext(Dispatchers.IO) {
        // The stored order is oldest first here, unlike messagesFlow, so firstOrNull is the oldest
        // message.
        getMessagesUseCase(acknowledgementKey, chatId, null).data?.first()?.firstOrNull()
    }

    /** The newest message of the chat [chatId] (of the conversation [acknowledgementKey] when given). */
    suspend fun getLastMessage(acknowledgementKey: String?, chatId: String): Message? = withContext(Dispatchers.IO) {
        getLastMessageUseCase(acknowledgementKey, chatId).data
    }

    /** Calls [callback] on the main thread with the newest message of the conversation not sent by the visitor. */
    fun getLastOperatorMessage(conversationId: String, callback: (Message?) -> Unit) {
        viewModelScope.launch {
            // true limits the result to messages not sent by the visitor. If the view model is
            // cleared first, [callback] is never called.
            val message = withContext(Dispatchers.IO) { getLastMessageUseCase(conversationId, null, true).data }
            callback(message)
        }
    }

    /** Joins the started conversation [visitorId] of the chat [chatId], to get its live messages. */
    fun join(chatId: String, visitorId: String) {
        // On the application scope, so the join completes even after the screen closes.
        applicationScope.launch {
            conversationsRepository.joinConversation(chatId, visitorId)
        }
    }

    /**
     * Fetches the transcript of the chat from the server into storage: its newest messages
     * ([MessageSyncType.Bottom]) or those before [fromTime] ([MessageSyncType.LoadMore]). [toTime] is not used
     * by the server, which sends the newest messages before [fromTime].
     */
    fun syncMessagesTranscript(
        convId: String?,
        visitorId: String?,
        chatId: String,
        rChatId: String?,
        toTime: Long? = null,
        fromTime: Long? = null,
        isLiveMessage: Boolean,
        isInitialRequest: Boolean,
        syncType: MessageSyncType = MessageSyncType.LoadMore,
    ) {
        // On the view model's scope, so closing the screen cancels the sync and its state updates.
        viewModelScope.launch {
            // The oldest shown message before the sync (the list is newest first, so it is the
            // last). It tells whether the sync brought older ones.
            val oldestBefore = _messagesStateFlow.value?.lastOrNull()?.serverTime
            val result = withContext(Dispatchers.IO) {
                // The visitor id goes in as the conversation id and rChatId as the WMS chat id.
                syncMessagesTranscriptUseCase(
                    convId,
                    visitorId,
                    chatId,
                    rChatId,
                    fromTime,
                    isProactiveChat = isLiveMessage,
                    isInitialCall = isInitialRequest
                )
            }
            // If another chat was shown meanwhile, its sync state must not take this result.
            if (chatId != this@ChatViewModel.chatId) return@launch
            // The oldest stored message after the sync.
            val oldest = withContext(Dispatchers.IO) {
                getMessagesUseCase(placeholderConversationId(chatId), chatId, null).data?.first()?.firstOrNull()
            }
            // More is available while the sync brought an older message than those stored before and the
            // first message of the chat (sequence id 1) is not among them.
            val broughtOlder = oldest != null && (oldestBefore == null || oldest.serverTime < oldestBefore)
            // Example: stored oldest at 1000 and the sync brings one at 900 with sequence id 7, so
            // more is available. With sequence id 1, nothing more is.
            val moreDataAvailable = result.isSuccess && broughtOlder && oldest.sequenceId != 1L
            // A failed sync sets this false, which stops load-more until a later sync succeeds.
            _messagesSyncDataStateFlow.value = MessagesSyncData(moreDataAvailable)
            // A failed sync keeps the top state. Once the bottom is synced, it stays true.
            _syncedMessageDataStateFlow.update {
                it.copy(
                    isTopSyncCompleted = if (result.isSuccess) !moreDataAvailable else it.isTopSyncCompleted,
                    isBottomSyncCompleted = it.isBottomSyncCompleted || syncType == MessageSyncType.Bottom
                )
            }
        }
    }

    /** Adds or updates [message] in storage, showing its typing preview [typingDelayInMillis] first when given. */
    fun addMessageAsync(message: Message, typingDelayInMillis: Long? = null) {
        // On the application scope, so the write finishes even if the screen closes.
        applicationScope.launch {
            syncMessageUseCase(message, typingDelayInMillis)
        }
    }

    /** Adds or updates [message] in storage before returning. */
    fun addMessageBlocking(message: Message) {
        // Blocks the calling thread until the write ends.
        runBlocking(Dispatchers.IO) { syncMessageUseCase(message) }
    }

    /** Adds or updates [message] in storage. */
    suspend fun addMessage(message: Message) {
        withContext(Dispatchers.IO) { syncMessageUseCase(message) }
    }

    /** Adds [messages], each shown typing for its own delay or [typingDelayInSeconds] first. */
    fun syncMessagesAsync(messages: List<Message>, typingDelayInSeconds: Long) {
        MessagesUtil.syncMessagesAsync(messages, typingDelayInSeconds)
    }

    /** Deletes the messages of [type] of the chat [chatId]. */
    fun deleteMessage(chatId: String, type: Message.Type) {
        applicationScope.launch {
            deleteMessagesUseCase(chatId, type)
        }
    }

    /** Deletes the message [messageId] of the chat [chid]. */
    fun deleteMessage(chid: String, messageId: String) {
        applicationScope.launch {
            deleteMessagesUseCase(chid, messageId = messageId)
        }
    }

    /** Sets the status of the message; a message set to Failure is no longer being sent (its upload stops). */
    fun updateMessageStatus(chatId: String, messageId: String, status: Message.Status) {
        // The upload job is removed from the cache and cancelled at once, before the stored status
        // changes.
        if (status == Message.Status.Failure) {
            SalesIQCache.uploadJobs.remove(uploadJobKey(chatId, messageId))?.cancel()
        }
        applicationScope.launch {
            updateMessageStatusUseCase(chatId, messageId, status)
        }
    }

    /** Sets the upload progress of the message in percent; null clears it. */
    fun updateMessageProgress(chatId: String, messageId: String, progress: Int?) {
        // Stored on the calling thread, then mirrored into the flow the list observes.
        updateMessageProgressUseCase(chatId, messageId, progress)
        // null removes the entry; a number adds or replaces it.
        _messageDataTransferProgressStateFlow.update { current ->
            if (progress == null) current - messageId else current + (messageId to progress)
        }
    }

    /**
     * Sends the stored message to the chat [chid] of the started conversation [visitorId] (with its file, the
     * local file of [extras]); [parentMessage], the message it replies to, is kept with it.
     */
    fun sendMessage(
        convID: String?,
        chid: String,
        visitorId: String,
        message: String?,
        messageType: Message.Type,
        messageId: String,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        parentMessage: Message.RespondedMessage?,
    ) {
        // The quote is stored before the send starts.
        parentMessage?.let { MessagesUtil.updateRespondedMessage(chid, messageId, it) }
        // The file goes with the message only while the local file of [extras] still exists.
        MessagesUtil.sendMessage(
            acknowledgementKey = convID,
            chatId = chid,
            visitorId = visitorId,
            message = message,
            messageType = messageType,
            clientMessageId = messageId,
            attachment = attachment,
            extras = extras,
            file = extras?.name?.let { File(it) }?.takeIf { it.exists() }
        )
    }

    /**
     * Sends the message [messageId] again. [onResult] gets, on the main thread, whether its file is over the
     * upload size limit (then it is not sent).
     */
    fun retrySendingMessage(chatId: String, messageId: String, onResult: (Boolean) -> Unit) {
        // Looked up in the shown list only. A message not found there is not sent, but onResult
        // still gets false.
        val message = _messagesStateFlow.value?.firstOrNull { it.chatId == chatId && it.id == messageId }
        applicationScope.launch {
            val file = message?.extras?.name?.let { File(it) }?.takeIf { it.exists() }
            // The size is the local file's if it exists, else the attachment's, else 0.
            val size = file?.length() ?: message?.attachment?.size ?: 0L
            // Equal to the limit counts as over, matching the picker's check.
            val isAboveSizeLimit = size >= FILE_SIZE_LIMIT
            val chat = LiveChatUtil.getChat(chatId)
            val visitorId = chat?.visitorid
            // Nothing is sent for a chat without a visitor id.
            if (message != null && !isAboveSizeLimit && visitorId != null) {
                // Set back to Sending before the send, so the row leaves its failed state.
                updateMessageStatusUseCase(chatId, messageId, Message.Status.Sending)
                sendMessage(
                    chat.convID, chatId, visitorId, message.message, message.messageType, messageId,
                    message.attachment, message.extras, message.respondedMessage
                )
            }
            // onResult runs on Main in every case, including when nothing was sent.
            withContext(Dispatchers.Main) { onResult(isAboveSizeLimit) }
        }
    }

    /**
     * Shares a file in [chat]: [file], or else [stream] written to the module's media folder as [fileName].
     * The message shows at once; it is sent when the chat is started and the file is under the upload size
     * limit, and it is marked failed otherwise (a retry then tells the limit).
     */
    suspend fun shareFile(
        chat: SalesIQChat?,
        file: File?,
        stream: InputStream?,
        fileName: String,
        size: Long,
        mimeType: String,
        time: Long,
        isVoiceNote: Boolean,
    ) = withContext(Dispatchers.IO) {
        // Without a chat id, nothing is shared.
        val chatId = chat?.chid ?: return@withContext
        val isImage = mimeType.startsWith("image")
        // A given file is used as it is. A stream is written out and then closed. If nothing is
        // written, nothing is shared.
        val written = file ?: stream?.use { writeToFile(fileName, it, time, isImage)?.getFile() } ?: return@withContext
        // The message's local file lives in the media folder, where its extras are read from.
        val localFile = if (written.parentFile?.canonicalPath == ImageUtils.getFileFromDisk(written.name).parentFile?.canonicalPath) {
            written
        } else {
            // A file in another folder is copied in under the same name.
            ImageUtils.putImageInSdcard(written, written.name)
        }
        // An empty or unreadable file gives length 0, and then the caller's [size] is used.
        val fileSize = localFile.length().takeIf { it > 0 } ?: size
        val dimension = if (isImage) {
            // inJustDecodeBounds reads only width and height, not the pixels. outWidth and
            // outHeight are -1 when the file can't be decoded.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(localFile.absolutePath, options)
            ImageUtils.getDimensions(options.outWidth, options.outHeight)
        } else {
            null
        }
        // An image mime type is always Image, even for a voice note.
        val type = when {
            isImage -> Message.Type.Image
            isVoiceNote || mimeType.startsWith("audio") -> Message.Type.Audio
            else -> Message.Type.File
        }
        // The attachment keeps the picked name, while the local file may carry a time-stamped one.
        val attachment = Message.Attachment(
            name = fileName,
            mimeType = mimeType,
            size = fileSize,
            path = localFile.absolutePath,
            dimension = dimension,
            contentType = mimeType
        )
        // The extras are built from the local file's name, not its path.
        val extras = MessagesUtil.getMessageExtras(localFile.name)
        val message = MessagesUtil.getNewMessageInstance(
            chat, null, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, type, Message.Status.Sending
        )?.copy(attachment = attachment, extras = extras) ?: return@withContext
        // Stored as Sending before any check, so the message shows even if it then fails.
        syncMessageUseCase(message)
        val visitorId = chat.visitorid
        // Over the limit or without a visitor id, the message is marked failed. A retry repeats
        // the size check.
        if (fileSize >= FILE_SIZE_LIMIT || visitorId == null) {
            updateMessageStatusUseCase(chatId, message.id, Message.Status.Failure)
        } else {
            sendMessage(chat.convID, chatId, visitorId, null, type, message.id, attachment, extras, null)
        }
    }

    /** Leaves the unanswered question of the chat as a missed conversation (no operator is online). */
    fun leaveAsMissedConversation(
        chatId: String,
        conversationId: String,
        departmentId: String,
        question: String?,
        pageTitle: String?,
    ) {
        applicationScope.launch {
            val result = conversationsRepository.leaveAsMissedConversation(chatId, conversationId, departmentId, question, pageTitle)
            if (result.isSuccess) {
                // The refresh goes to the chat id the server returned, or to [chatId] when none
                // came back.
                sendRefreshBroadcast(result.data?.chatId ?: chatId)
            } else {
                // The question stays to be sent again.
                updateMessageStatusUseCase(conversationId, Message.Type.Question, Message.Status.Failure)
            }
        }
    }

    /** Stores the chat's unread message count. */
    suspend fun updateUnreadCount(chatId: String, count: Int) {
        conversationsRepository.updateConversation(chatId, count)
    }

    /**
     * Starts the conversation [conversationId] (chat [chatId], not started yet) with its stored question in the
     * department [departmentId]; a chat of status 5 is the reply to a trigger. Once the server gives the chat
     * its id, the screen is told to read the chat again ("refreshchat").
     */
    fun startNewConversation(
        conversationId: String,
        chatId: String,
        departmentId: String,
        status: Int,
        attenderEmail: String?,
        attenderId: String?,
        isBotAttender: Boolean,
    ) {
        applicationScope.launch {
            // The callback updates this once the server assigns the id; it stays [chatId] if that
            // never happens.
            var startedChatId = chatId
            // A trigger reply is known by status 5 or by the trigger placeholder id.
            val result = conversationsRepository.startConversation(
                acknowledgementKey = conversationId,
                departmentId = departmentId,
                isTriggeredChat = status == 5 || chatId == TRIGGER_CHAT_ID,
                isBot = isBotAttender,
                pageTitle = ZohoSalesIQ.Tracking.getPageTitle(ZohoSalesIQ.getApplicationManager()?.currentActivity),
                attenderEmail = attenderEmail,
                attenderId = attenderId,
                chatIdCallback = { startedChatId = it }
            )
            // On failure, no refresh is sent.
            if (result.isSuccess) {
                sendRefreshBroadcast(startedChatId)
            }
        }
    }

    /**
     * A placeholder id may be shared, so the lookup is narrowed by the stored chat's conversation
     * id, else the shown one. Real ids need none.
     */
    private fun placeholderConversationId(chatId: String): String? =
        if (chatId == TEMP_CHAT_ID || chatId == TRIGGER_CHAT_ID) LiveChatUtil.getChat(chatId)?.convID ?: conversationId else null

    private fun sendRefreshBroadcast(chatId: String) {
        // A local broadcast stays within this app; "refreshchat" and the chat id tell the screen
        // to read the chat again.
        val intent = Intent("receivelivechat")
        intent.putExtra("message", "refreshchat")
        intent.putExtra("chid", chatId)
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent)
    }

    /**
     * Example: chat "c1" and message "m9" give "c1_m9".
     */
    private fun uploadJobKey(chatId: String, messageId: String) = chatId + "_" + messageId

    internal companion object {
        /**
         * The placeholder chat ids that messagesFlow and placeholderConversationId look up by
         * conversation.
         */
        private const val TEMP_CHAT_ID = "temp_chid"
        private const val TRIGGER_CHAT_ID = "trigger_temp_chid"

        /** The upload size limit in bytes. */
        const val FILE_SIZE_LIMIT = 50_000_000L
    }
}
