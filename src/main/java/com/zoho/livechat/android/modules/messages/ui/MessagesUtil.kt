/*
 * Exposes chat message operations to the rest of the SDK as static calls on a singleton, mostly by
 * delegating to use cases that are built lazily over one shared repository. Most write operations
 * are launched on the application coroutine scope and return at once. Reads such as getQuestion,
 * getLastMessage, getMessage and getTempChatIdOrNull block the calling thread with runBlocking
 * until the use case answers. Larger flows chain these pieces: sendScreenshot and shareImage build
 * an attachment and extras and hand them to sendMessage, and showEndInfoAndFeedbackMessage builds
 * feedback and end-chat messages through getNewMessageInstance, syncs them with syncMessageAsync
 * and then broadcasts a refresh. The nested InfoMessage object turns an info message's mode into
 * localized display text.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQFormMessageMeta
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Companion.addInfoMessage
import com.zoho.livechat.android.modules.messages.domain.usecases.AddMessagesUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.DeleteMessagesUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.FailPendingMessagesUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.GetLastMessageUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.GetMessageUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.GetMessagesUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.MessageExistenceUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.ReadMessageUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.RemoveMessageInlineFormButtonUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.ResetRedundantMessagesUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.SendMessageUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessageUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessagesTranscriptUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.UpdateMessageChatIdUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.UpdateMessageExtrasUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.UpdateMessageProgressUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.UpdateMessageStatusUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.UpdateMessageTypingStatusUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.UpdateRespondedMessageUseCase
import com.zoho.livechat.android.parser.SmileyParser
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.ktx.fromJsonSafe
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.unEscapeHtml
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Bridges the UI layer and the message use cases, running them on the
 * application scope or blocking where a result is needed.
 */
object MessagesUtil {

    // Lazy Dependency Initialization
    // ------------------------------

    private val messagesRepository by lazy { MessagesRepository.getInstance() }
    /**
     * Each use case is created on first access and wraps the same repository instance, so touching
     * one of these properties does not construct the others.
     */
    private val syncMessageUseCase by lazy { SyncMessageUseCase(messagesRepository) }
    private val syncMessagesTranscriptUseCase by lazy { SyncMessagesTranscriptUseCase(messagesRepository) }
    private val resetRedundantMessagesUseCase by lazy { ResetRedundantMessagesUseCase(messagesRepository) }
    private val addMessagesUseCase by lazy { AddMessagesUseCase(messagesRepository) }
    private val updateMessageStatusUseCase by lazy { UpdateMessageStatusUseCase(messagesRepository) }
    private val updateMessageProgressUseCase by lazy { UpdateMessageProgressUseCase(messagesRepository) }
    private val updateMessageTypingStatusUseCase by lazy { UpdateMessageTypingStatusUseCase(messagesRepository) }
    private val updateRespondedMessageUseCase by lazy { UpdateRespondedMessageUseCase(messagesRepository) }
    private val updateMessageExtrasUseCase by lazy { UpdateMessageExtrasUseCase(messagesRepository) }
    private val removeMessageInlineFormButtonUseCase by lazy { RemoveMessageInlineFormButtonUseCase(messagesRepository) }
    private val deleteMessagesUseCase by lazy { DeleteMessagesUseCase(messagesRepository) }
    private val sendMessageUseCase by lazy { SendMessageUseCase(messagesRepository) }
    private val updateMessageChatIdUseCase by lazy { UpdateMessageChatIdUseCase(messagesRepository) }
    /**
     * Only its updateInLocal member is used, by readInLocal; the server-side read in
     * readLastMessageInServerIfPossible goes to the repository directly.
     */
    private val readMessageUseCase by lazy { ReadMessageUseCase(messagesRepository) }
    private val getMessageUseCase by lazy { GetMessageUseCase(messagesRepository) }
    private val getMessagesUseCase by lazy { GetMessagesUseCase(messagesRepository) }
    private val getLastMessageUseCase by lazy { GetLastMessageUseCase(messagesRepository) }
    private val failPendingMessagesUseCase by lazy { FailPendingMessagesUseCase(messagesRepository) }
    /**
     * Serves both the feedback existence check in showEndInfoAndFeedbackMessage and the temporary
     * chat id lookup in getTempChatIdOrNull.
     */
    private val messageExistenceUseCase by lazy { MessageExistenceUseCase(messagesRepository) }

    /**
     * Read again on every access rather than cached. Callers here skip their work when it is null,
     * as sendRefreshBroadCast, sendScreenshot and getMessageExtras do.
     */
    private val application: Application?
        get() = MobilistenInitProvider.application()

    /**
     * Coroutines launched on this scope are not tied to the caller, so the fire-and-forget methods
     * below can return before their use case has run.
     */
    private val appScope: CoroutineScope
        get() = MobilistenCoroutine.applicationScope

    /**
     * Not assigned in this object. sendScreenshot looks up the chat by this id, passes it to
     * ChatActivity as the "chid" extra and compares it with the live chat id, and it is not
     * cleared after use.
     */
    var screenShotRequestedChatId: String? = null

    // Public APIs - Data Sync & Persistence
    // -------------------------------------

    /** 
     * Syncs a message through the sync use case, blocking until it is done.
     */
    @JvmStatic
    fun syncMessage(message: Message): Unit = runBlocking(Dispatchers.IO) {
        // runBlocking on the IO dispatcher moves the work off the caller's thread but still holds
        // that thread until the sync finishes.
        syncMessageUseCase(message)
    }

    /** 
     * Updates the status of a message.
     */
    @JvmStatic
    fun updateMessageStatus(
        chatId: String,
        messageId: String,
        status: Message.Status
    ) {
        // Returns immediately and the status change is applied later, so a read made right after
        // this call may still see the old status.
        appScope.launch {
            updateMessageStatusUseCase.invoke(
                chatId,
                messageId,
                status
            )
        }
    }

    /** 
     * Replaces the previous chat id of stored messages with the new chat ids.
     */
    @JvmStatic
    fun updateChatIds(
        previousChatId: String,
        chatId: String,
        wmsChatId: String
    ) {
        // Three-id form, which also passes wmsChatId. The two-argument updateChatId below calls
        // the same use case without it.
        appScope.launch {
            updateMessageChatIdUseCase(
                previousChatId,
                chatId,
                wmsChatId
            )
        }
    }

    /** 
     * Updates the status of messages of the given type in a conversation.
     */
    @JvmStatic
    fun updateMessageStatus(
        conversationId: String,
        messageType: Message.Type,
        status: Message.Status
    ) {
        // This overload selects messages by conversation and message type rather than by a single
        // message id.
        appScope.launch {
            updateMessageStatusUseCase.invoke(
                conversationId,
                messageType,
                status
            )
        }
    }

    // Public APIs - Data Retrieval
    // ----------------------------

    /** 
     * Returns the first question message of the conversation, if any.
     */
    @JvmStatic
    fun getQuestion(conversationId: String): Message? = runBlocking(Dispatchers.IO) {
        // The use case yields a flow: first() takes its first emitted list and firstOrNull() takes
        // that list's first element. Null comes back when data is null or when that list is empty.
        getMessagesUseCase(
            conversationId,
            null,
            Message.Type.Question
        ).data?.first()?.firstOrNull()
    }

    /** 
     * Returns the last message of the chat.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(InterruptedException::class)
    fun getLastMessage(
        acknowledgementKey: String?,
        chatId: String? = null
    ): Message? = runBlocking {
        // Unlike getQuestion, this runBlocking has no dispatcher, so the use case starts on the
        // calling thread. The result's data is returned as it is.
        getLastMessageUseCase(
            acknowledgementKey,
            chatId
        ).data
    }

    /** 
     * Returns the last operator message of the chat.
     */
    @JvmStatic
    fun getLastOperatorMessage(chatId: String): Message? = runBlocking {
        // Same lookup as getLastMessage with no acknowledgement key and a third argument of true.
        // That flag is also what showEndInfoAndFeedbackMessage passes when it picks the sender of
        // the feedback message.
        getLastMessageUseCase(
            null,
            chatId,
            true
        ).data
    }

    /** 
     * Replaces the previous chat id of stored messages.
     */
    @JvmStatic
    fun updateChatId(previousChatId: String, chatId: String) {
        appScope.launch {
            // Two-id form of updateChatIds: the use case is called without a wmsChatId.
            updateMessageChatIdUseCase(
                previousChatId,
                chatId
            )
        }
    }

    /**
     * Syncs a message in the background. When a typing delay is given, the chat
     * is refreshed after a successful sync.
     */
    @JvmStatic
    @JvmOverloads
    fun syncMessageAsync(
        message: Message,
        typingDelayInSecs: Long? = null,
        addPreviousMessageTime: Boolean = false
    ) {
        appScope.launch {
            // Converts seconds to milliseconds for the use case and keeps null as null; for
            // example, 3 becomes 3000.
            val typingDelayInMillis = typingDelayInSecs?.times(1000)

            val result = syncMessageUseCase(
                message,
                typingDelayInMillis,
                addPreviousMessageTime
            )

            // The refresh broadcast is sent only when the sync succeeded and a typing delay was
            // given. A plain sync with typingDelayInSecs null sends nothing from here.
            if (result.isSuccess) {
                typingDelayInSecs?.let {
                    sendRefreshBroadCast(message.chatId)
                }
            }
        }
    }

    /** 
     * Syncs a list of messages. With a typing delay, the messages are added first
     * and each one shows a typing state for its own delay or the given one.
     */
    @JvmStatic
    @JvmOverloads
    fun syncMessagesAsync(
        messages: List<Message>,
        typingDelayInSeconds: Long? = null
    ) {
        appScope.launch {
            // Without a delay, each message is synced in list order and awaited before the next
            // one starts.
            if (typingDelayInSeconds == null) {
                for (message in messages) {
                    syncMessageUseCase(message)
                }
            } else {
                // With a delay, the whole list is added in one call first, with true as the second
                // argument. The loop then walks the messages in list order, so every message
                // exists before its typing state is toggled.
                addMessagesUseCase(messages, true)
                for (message in messages) {
                    updateMessageTypingStatusUseCase(
                        message.chatId,
                        message.id,
                        true
                    )
                    // A per-message typingDelay from meta takes precedence over the argument. For
                    // example, meta delay 2 with an argument of 5 waits 2000 ms, while a message
                    // with no meta delay waits 5000 ms.
                    val delaySeconds = message.meta?.typingDelay ?: typingDelayInSeconds
                    // The waits run one after another, so three messages at 5 seconds each take
                    // about 15 seconds before the last typing flag is cleared.
                    delay(delaySeconds * 1000)
                    // This two-argument call after the delay is the counterpart of the call with
                    // true above.
                    updateMessageTypingStatusUseCase(
                        message.chatId,
                        message.id
                    )
                }
            }
        }
    }

    /** 
     * Fetches the message transcript of a chat.
     */
    @JvmStatic
    fun syncMessageTranscript(
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String,
        wmsChatId: String?,
        isProactiveChat: Boolean = false,
        fromTime: Long? = null,
        isInitialCall: Boolean = true
    ) {
        appScope.launch {
            // fromTime is passed by position and the two flags by name. With the defaults, the
            // fetch is an initial, non-proactive one with no start time.
            syncMessagesTranscriptUseCase(
                acknowledgementKey,
                conversationId,
                chatId,
                wmsChatId,
                fromTime,
                isProactiveChat = isProactiveChat,
                isInitialCall = isInitialCall
            )
        }
    }

    /** 
     * Returns the message with the given UID.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun getMessage(
        conversationId: String?,
        rChatId: String? = null,
        messageUID: String
    ): Message? = runBlocking {
        // Blocks on the calling thread with no dispatcher switch, like getLastMessage. The second
        // argument is passed as null and the lookup uses conversationId, rChatId and messageUID.
        getMessageUseCase(
            conversationId,
            null,
            rChatId,
            messageUID
        ).data
    }

    /**
     * Resets redundant message data.
     */
    @JvmStatic
    fun resetRedundantData() {
        appScope.launch {
            // Fire-and-forget: the reset runs later on the application scope.
            resetRedundantMessagesUseCase()
        }
    }

    // Public APIs - UI & File Handling
    // --------------------------------

    /** 
     * Updates the progress of a message.
     */
    @JvmStatic
    fun updateMessageProgress(
        chatId: String,
        messageId: String,
        progress: Int?
    ) {
        // Unlike the other updates, this one is not launched. The use case is invoked directly on
        // the caller's thread, which the language allows only because this function is not a
        // suspending one.
        updateMessageProgressUseCase(
            chatId,
            messageId,
            progress
        )
    }

    /** 
     * Updates the extras of a message.
     */
    @JvmStatic
    fun updateMessageExtras(
        chatId: String,
        messageId: String,
        extras: Message.Extras?
    ) {
        appScope.launch {
            updateMessageExtrasUseCase(
                chatId,
                messageId,
                extras
            )
        }
    }

    /** 
     * Creates a new message for the chat, or null when there is no chat.
     */
    @JvmStatic
    fun getNewMessageInstance(
        chat: SalesIQChat?,
        message: String?,
        messageTime: Long?,
        sender: String?,
        displayName: String?,
        comment: String? = null,
        messageType: Message.Type = Message.Type.Text,
        status: Message.Status = Message.Status.Sending
    ): Message? = chat?.let {
        // A missing time falls back to the server clock. The same value then feeds id, uniqueID,
        // time and sentTime, so a time of 12345 gives the id "12345", and two messages created
        // with the same time share an id.
        val safeTime = messageTime ?: LDChatConfig.getServerTime()
        // A missing sender falls back to the visitor's anonymous id. isBot below is computed from
        // this resolved sender, not from the raw argument.
        val safeSender = sender ?: LiveChatUtil.getAnnonID()

        // text holds the message argument and message holds comment. name keeps the raw
        // displayName, while senderName falls back to the visitor name when displayName is null.
        Message(
            conversationId = it.convID,
            visitorId = it.visitorid,
            chatId = it.chid,
            type = messageType,
            status = status,
            id = safeTime.toString(),
            uniqueID = LiveChatUtil.getString(safeTime),
            text = message,
            message = comment,
            time = safeTime,
            sentTime = safeTime,
            sender = safeSender,
            name = displayName,
            senderName = displayName ?: LiveChatUtil.getVisitorName(),
            rChatId = it.rchatid,
            isBot = LiveChatUtil.isBotSender(safeSender)
        )
    }

    /** 
     * Removes the inline form button from the chat's messages.
     */
    @JvmStatic
    fun removeInlineFormButton(chatId: String) {
        appScope.launch {
            // Fire-and-forget removal keyed only by chat id.
            removeMessageInlineFormButtonUseCase(chatId)
        }
    }

    /** 
     * Deletes all messages of the chat or conversation.
     */
    @JvmStatic
    @JvmOverloads
    fun deleteAll(chatId: String, conversationId: String? = null) {
        appScope.launch {
            // conversationId defaults to null, and the use case receives both ids.
            deleteMessagesUseCase(
                chatId,
                conversationId
            )
        }
    }

    /** 
     * Fails all pending messages of the chat.
     */
    @JvmStatic
    fun failUnsentMessages(chatId: String) {
        appScope.launch {
            // Fire-and-forget; messages sent after this call returns may be affected, depending on
            // when the launched job runs.
            failPendingMessagesUseCase(chatId)
        }
    }

    /** 
     * Sends a local broadcast asking the chat to refresh.
     */
    private fun sendRefreshBroadCast(chId: String) {
        // Nothing is broadcast when the application is not available.
        application?.let {
            val lBCManager = LocalBroadcastManager.getInstance(it)
            // The action and the "message" and "chid" extra keys must match what the receiver
            // registered for "receivelivechat" reads.
            val iv = Intent("receivelivechat")
            iv.putExtra("message", "refreshchat")
            iv.putExtra("chid", chId)
            lBCManager.sendBroadcast(iv)
        }
    }

    // Info and Feedback Messages
    // --------------------------

    /** 
     * After a delay in seconds, adds the feedback message (when feedback or rating
     * can be shown) and the end-chat info message, unless a feedback message exists.
     */
    @JvmStatic
    fun showEndInfoAndFeedbackMessage(
        context: Context?,
        chat: SalesIQChat?,
        messageTime: Long,
        messageDelay: Long
    ) {
        // The shared conversation-and-message mutex is held across the delay and all the work
        // below, so other code waiting on the same lock waits for the whole sequence.
        appScope.launch {
            MobilistenCoroutine.MutexLock.conversationAndMessage.withLock {
                // messageDelay is in seconds: 2 gives a 2000 ms wait.
                delay(1000 * messageDelay)
                // Proceeds only when the existence data is exactly false. A null data result, a
                // null context or a null chat skips everything, including the end-chat message and
                // the refresh.
                if (context != null && chat != null && messageExistenceUseCase(chat.chid, Message.Type.Feedback).data == false) {
                    // The feedback message is added when either feedback or rating may be shown.
                    // The end-chat info message below is added regardless of this check.
                    if (LiveChatUtil.canShowFeedback() || LiveChatUtil.canShowRating()) {
                        val latestMsg = getLastMessageUseCase(
                            chat.convID,
                            chat.chid,
                            true
                        ).data
                        // Sender and name come from the latest message when there is one,
                        // otherwise from the chat's attender. An empty senderName also falls back
                        // to attenderName.
                        val sender = if (latestMsg != null) latestMsg.sender else chat.attenderid
                        val name = latestMsg?.senderName.takeIf { !it.isNullOrEmpty() } ?: chat.attenderName

                        // The feedback time is stored under "feedback_message_time" before the
                        // message is created. Nothing is written when preferences are unavailable.
                        DeviceConfig.getPreferences()?.edit()?.apply {
                            putLong("feedback_message_time", messageTime)
                            apply()
                        }

                        val message = getNewMessageInstance(
                            chat = chat,
                            message = null,
                            messageTime = messageTime,
                            sender = sender,
                            displayName = name,
                            messageType = Message.Type.Feedback,
                            status = Message.Status.Sent
                        )

                        // No typing delay is passed, so syncMessageAsync sends no refresh of its
                        // own. The true argument is the addPreviousMessageTime flag.
                        message?.let { syncMessageAsync(it, null, true) }

                        val currentActivity = ZohoSalesIQ.getApplicationManager()?.currentActivity
                        // The dialog is shown only when ChatActivity is in the foreground and
                        // showing this chat. The posted block reads currentActivity again when it
                        // runs.
                        if (currentActivity != null && DeviceConfig.getLiveChatID() == chat.chid && currentActivity is ChatActivity) {
                            ZohoLiveChat.getApplicationManager()?.handler?.post {
                                LiveChatUtil.showFeedbackDialog(ZohoSalesIQ.getApplicationManager()?.currentActivity, chat)
                            }
                        }
                    }

                    // messageTime + 1 gives the end-chat message its own id one millisecond after
                    // the feedback message. For messageTime 5000, the feedback id is "5000" and
                    // this one is "5001".
                    val endChatMsg = getNewMessageInstance(
                        chat = chat,
                        message = null,
                        messageTime = messageTime + 1L,
                        sender = LiveChatUtil.getAnnonID(),
                        displayName = LiveChatUtil.getVisitorName(),
                        messageType = Message.Type.InfoMessage,
                        status = Message.Status.Sent
                    )

                    // The info message is produced by deserializing this JSON, which carries the
                    // EndChat mode and the same shifted time.
                    val meta = JsonObject().apply {
                        addProperty("mode", Message.InfoMessage.Mode.EndChat.value)
                        addProperty("time", messageTime + 1L)
                    }

                    // If deserialization or addInfoMessage yields null, the end-chat message is
                    // not synced and no error is raised.
                    endChatMsg?.let { msg ->
                        DataModule.gson.fromJsonSafe(meta, Message.InfoMessage::class.java)
                            ?.let { infoMsg -> msg.addInfoMessage(infoMsg) }
                            ?.let { finalMsg -> syncMessageAsync(finalMsg, null, true) }
                    }

                    // The refresh is sent right after the syncs are launched, not after they
                    // complete.
                    sendRefreshBroadCast(chat.chid)
                }
            }
        }
    }

    // Screenshot Management
    // ---------------------

    /** 
     * Saves the captured screenshot, shares it in the requesting chat and opens
     * the chat window when needed.
     */
    @JvmStatic
    fun sendScreenshot(openChatWindow: Boolean = false) {
        appScope.launch {
            // screenurl is read here before it is cleared two lines below.
            val fileName = SystemUtil.screenurl.name
            val file = ImageUtils.putImageInSdcard(SystemUtil.screenurl, fileName)
            // The screenshot flags are reset before the chat lookup. If no chat is found, the
            // saved file is not shared.
            SystemUtil.istakescreenshot = false
            SystemUtil.screenurl = null
            val chat = LiveChatUtil.getChat(screenShotRequestedChatId)

            var shouldOpenChatWindow = openChatWindow

            if (chat != null) {
                // The second underscore-separated part of the file name is parsed as the time:
                // "shot_12345_a" gives 12345 and "screenshot_12345.jpg". A non-numeric part gives
                // a null time, and shareImage then falls back to the server time.
                val time = fileName.split("_")[1].toLongOrNull()
                val newName = "screenshot_$time.jpg"
                shareImage(chat, file, newName, time)

                // Even when the caller did not ask for it, the chat is opened if ChatActivity is
                // in front but showing a different chat from the one that requested the
                // screenshot.
                if (!shouldOpenChatWindow) {
                    val activityContext = ZohoSalesIQ.getApplicationManager()?.currentActivity
                    if (activityContext is ChatActivity) {
                        shouldOpenChatWindow = DeviceConfig.getLiveChatID() != screenShotRequestedChatId
                    }
                }
            }

            if (shouldOpenChatWindow) {
                application?.let { ctx ->
                    val intent = Intent(ctx, ChatActivity::class.java)
                    // NEW_TASK is required because the application context, not an activity,
                    // starts the activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("chid", screenShotRequestedChatId)
                    ctx.startActivity(intent)
                }
            }
        }
    }

    /** 
     * Runs on the main thread when the image is over the upload size limit.
     */
    private fun shareImageOnMain() {
    }

    /** 
     * Sends an image file as a message, reading its dimensions first.
     * Files over the size limit are not sent.
     */
    @JvmStatic
    fun shareImage(
        salesIQChat: SalesIQChat,
        file: File,
        fileName: String?,
        messageTime: Long? = null
    ) {
        appScope.launch {
            // Without a given time, the server clock supplies the client message id used below.
            val time = messageTime ?: LDChatConfig.getServerTime()
            val fileSize = file.length()

            // Bounds are decoded only for files under the 50,000,000-byte limit.
            val dimension = if (fileSize < ChatViewModel.FILE_SIZE_LIMIT) {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                options.inInputShareable = false
                options.inPurgeable = true
                options.inPreferredConfig = Bitmap.Config.ALPHA_8
                options.inDither = true
                BitmapFactory.decodeFile(file.absolutePath, options)
                // If the file cannot be decoded, Android reports -1 for both sizes, and these are
                // passed to getDimensions as they are.
                ImageUtils.getDimensions(options.outWidth, options.outHeight)
            } else null

            // Nothing is sent unless chid, visitorid and rchatid are all present, which is what
            // makes the !! in the call below hold.
            if (salesIQChat.chid.isNotNull() && salesIQChat.visitorid.isNotNull() && salesIQChat.rchatid.isNotNull()) {
                val attachment = Message.Attachment(
                    name = fileName,
                    mimeType = "image/jpg",
                    size = fileSize,
                    path = file.absolutePath,
                    dimension = dimension,
                    contentType = "image/jpg"
                )
                // Extras are looked up by the file's name on disk, not by its full path.
                val extras = getMessageExtras(file.name)
                // Uses the same limit as the dimension check: a file of exactly the limit size
                // skips decoding and counts as above the limit.
                val isAboveFileSizeLimit = fileSize >= ChatViewModel.FILE_SIZE_LIMIT
                if (isAboveFileSizeLimit) {
                    withContext(Dispatchers.Main) {
                        shareImageOnMain()
                    }
                }

                // An oversized file still reaches sendMessage, but with forceStopSending true, so
                // sendMessage launches nothing and stores no job.
                sendMessage(
                    acknowledgementKey = salesIQChat.convID,
                    chatId = salesIQChat.chid!!,
                    visitorId = salesIQChat.visitorid!!,
                    message = null,
                    messageType = Message.Type.Image,
                    clientMessageId = "$time",
                    attachment = attachment,
                    extras = extras,
                    file = file,
                    forceStopSending = isAboveFileSizeLimit
                )
            }
        }
    }

    // Message Sending (SendMessage)
    // -----------------------------

    /**
     * Sends a message in the background. Jobs with a file or attachment are kept
     * in [SalesIQCache.uploadJobs].
     */
    fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String,
        message: String?,
        messageType: Message.Type = Message.Type.Text,
        clientMessageId: String,
        attachment: Message.Attachment? = null,
        extras: Message.Extras? = null,
        file: File? = null,
        forceStopSending: Boolean = false
    ) {
        // When forceStopSending is true, the function returns without launching or registering
        // anything.
        if (!forceStopSending) {
            val sendMessageJob = appScope.launch {
                sendMessageUseCase(
                    acknowledgementKey,
                    chatId,
                    visitorId,
                    clientMessageId,
                    message,
                    messageType,
                    attachment,
                    extras,
                    file
                )
            }

            // Parsed as (file ?: attachment) != null, so the job is stored when either a file or
            // an attachment is given. The key is chatId, an underscore and clientMessageId, for
            // example "c1_12345".
            if (file ?: attachment != null) {
                SalesIQCache.uploadJobs[chatId + "_" + clientMessageId] = sendMessageJob
            }
        }
    }

    // Extended Features & Internal Handlers
    // -------------------------------------

    /** 
     * Updates the responded message of a message.
     */
    @JvmStatic
    fun updateRespondedMessage(
        chatId: String,
        messageId: String,
        respondedMessage: Message.RespondedMessage
    ) {
        appScope.launch {
            // Fire-and-forget update of the message's responded-message data.
            updateRespondedMessageUseCase(
                chatId,
                messageId,
                respondedMessage
            )
        }
    }

    /** 
     * Updates the local read state of the chat's messages for the given time.
     */
    @JvmStatic
    fun readInLocal(chatId: String, time: Long, read: Boolean = false) {
        appScope.launch {
            // read defaults to false, and the use case receives the chat, time and flag as given.
            readMessageUseCase.updateInLocal(
                chatId,
                time,
                read
            )
        }
    }

    /** 
     * Marks the last unread operator message as read on the server while its chat
     * is open and neither closed nor left.
     */
    @JvmStatic
    fun readLastMessageInServerIfPossible(chatId: String) {
        appScope.launch {
            // The chat and its last message are read on the application scope, not on the caller's
            // thread.
            val chat = LiveChatUtil.getChat(chatId)
            val lastMessage = getLastMessageUseCase(null, chatId).data

            // All conditions must hold: the chat has a visitor id; the last message has a sender
            // not starting with "$"; it is not from a bot and is not already read, with null
            // counting as unread; the chat UI is live and showing this chat; and the chat status
            // is neither 4 nor 3.
            if (chat?.visitorid.isNotNull()
                && lastMessage?.sender != null
                && !lastMessage.sender!!.startsWith("$")
                && lastMessage.isBot.not()
                && lastMessage.isRead != true
                && DeviceConfig.getChatUILive()
                && chat?.chid == DeviceConfig.getLiveChatID()
                && !(chat != null && chat.status == 4)
                && !(chat != null && chat.status == 3)
            ) {
                // Goes straight to the repository with the visitor id and the message's uniqueID.
                // The earlier isNotNull check is what makes the !! hold.
                messagesRepository.readMessage(
                    chat?.visitorid!!,
                    lastMessage.uniqueID
                )
            }
        }
    }

    // Helpers
    // -------

    @JvmStatic
    fun getTempChatIdOrNull(acknowledgementKey: String): String? = runBlocking {
        // Blocks on the calling thread until the existence use case returns the temporary chat id
        // for the key, or null when its data is empty.
        messageExistenceUseCase.getTempChatIdOrNull(acknowledgementKey).data
    }

    /**
     * Builds the extras of a local file; for audio and video files the duration
     * and its mm:ss text are read as well.
     */
    @JvmStatic
    fun getMessageExtras(localFileName: String): Message.Extras? {
        // Stays null when no file with this name is found on disk.
        var extras: Message.Extras? = null
        val messageFile = ImageUtils.getFileFromDisk(localFileName)
        val path = messageFile?.absolutePath
        val size = messageFile?.length() ?: -1
        var videoLength: String? = null
        var videoDuration: Long = 0
        messageFile?.let { file ->
            application?.let { application ->
                kotlin.runCatching {
                    val retriever = MediaMetadataRetriever()
                    // The type comes from the file extension, not from the content, and only video
                    // or audio MIME types are probed for a duration.
                    val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    if (mimeType != null && (mimeType.contains("video") || mimeType
                            .contains("audio"))) {
                        retriever.setDataSource(application, Uri.fromFile(file))
                        // A missing or non-numeric duration becomes -1 and is then reset to 0
                        // below.
                        videoDuration =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toLongOrNull()
                                ?: -1
                        if (videoDuration != -1L) {
                            // For 125000 ms, minute is 2 and second is 5, giving "02:05". A minute
                            // value of 100 or more prints all its digits, for example "100:00".
                            val minute = videoDuration / 1000 / 60
                            val second = videoDuration / 1000 % 60
                            videoLength =
                                (if (minute < 10) "0" else "") + "$minute" + ":" + (if (second < 10) "0" else "") + "$second"
                        } else {
                            videoDuration = 0
                        }
                    }
                    retriever.release()
                }
            }
            // Built whenever the file exists, even for images or without an application; in those
            // cases duration is 0 and displaySize is null.
            extras =
                Message.Extras(name = path, fileName = localFileName, size = size, duration = videoDuration, displaySize = videoLength)
        }

        return extras
    }

    /**
     * Builds the meta JSON of a pre-chat form question and deserializes it into Message.Meta,
     * logging any exception and returning null. skippable and form_msg are always set. With an
     * input card and an available application, a "campaign" card gets localized yes/no suggestions
     * and any other card gets a display_card validation block. Otherwise, when the form has
     * suggestions, the valid departments are added.
     */
    @JvmStatic
    fun getMessageMetaForForm(formMessageMeta: SalesIQFormMessageMeta): Message.Meta? {
        return kotlin.runCatching {
            val meta = JsonObject().apply {
                addProperty("skippable", formMessageMeta.isSkippable)
                addProperty("form_msg", true)
                val card = formMessageMeta.inputCard
                if (card != null && application.isNotNull()) {
                    val type = card.type
                    application!!.let { application ->
                        if (type.equals("campaign", true)) {
                            add("campaign_suggestions", DataModule.gson.toJsonTree(ArrayList<String>().apply {
                                add(application.getString(R.string.livechat_messages_prechatform_conversation_campaign_yes))
                                add(application.getString(R.string.livechat_messages_prechatform_conversation_campaign_no))
                            }))
                        } else {
                            // For card types other than visitor_name, visitor_email and
                            // visitor_phone, format and error stay empty strings but display_card
                            // is still added.
                            var format: String = ""
                            var error: String = ""
                            when {
                                type.equals("visitor_name", true) -> {
                                    format = "name"
                                    error = application.getString(R.string.livechat_messages_prechatform_traditional_name_error)
                                }

                                type.equals("visitor_email", true) -> {
                                    format = "email"
                                    error = application.getString(R.string.livechat_messages_prechatform_traditional_email_error)
                                }

                                type.equals("visitor_phone", true) -> {
                                    format = "phoneno"
                                    error = application.getString(R.string.livechat_messages_prechatform_traditional_phone_error)
                                }
                            }
                            add("display_card", JsonObject().apply {
                                add("validate", JsonObject().apply {
                                    addProperty("format", format)
                                    addProperty("error", error)
                                })
                            })
                        }
                    }
                } else if (formMessageMeta.suggestions != null) {
                    // The form's own suggestions only trigger this branch; the list sent is the
                    // departments from DepartmentsUtil.
                    add("suggestions", DataModule.gson.toJsonTree(DepartmentsUtil.getValidDepartments(false, null)))
                }
            }
            DataModule.gson.fromJsonSafe(meta, Message.Meta::class.java)
        }.onFailure { LiveChatUtil.log(it) }.getOrNull()
    }

    /**
     * Builds the display text of a [Message.InfoMessage].
     */
    object InfoMessage {

        /**
         * Compares the string value with a provided module name in a case-insensitive manner,
         * also after stripping out underscores.
         */
        fun String.isSameModule(moduleName: String): Boolean {
            // Matches either directly ignoring case, or after every underscore is removed from
            // both sides, so "end_chat" matches "EndChat" and "endchat".
            return this.equals(moduleName, ignoreCase = true) || this.replace("_","").equals(moduleName.replace("_",""), ignoreCase = true)
        }

        /**
         * Generates a localized, human-readable text for a given [Message.InfoMessage].
         *
         * @param context The [Context] used to retrieve localized strings.
         * @param infoMsg The [Message.InfoMessage] instance containing event metadata.
         * @return The generated message text, or `null` if no mode matches.
         */
        @JvmStatic
        fun getMessage(context: Context, infoMsg: Message.InfoMessage): String? {
            // Names are trimmed, and a missing user or operator leaves null, which is passed on to
            // unEscapeHtml.
            val userName = infoMsg.userList?.name?.trim()
            val operatorName = infoMsg.operationUser?.name?.trim()

            // Underscores are stripped from the mode up front, and a null mode returns null before
            // any lookup.
            val modeValue = infoMsg.mode?.replace("_","") ?: return null
            // The first enum constant whose value matches wins, and an unrecognized mode returns
            // null.
            val mode = Message.InfoMessage.Mode.values().firstOrNull { it.value.isSameModule(modeValue) } ?: return null

            return when (mode) {
                // This join text uses the user-list name, while JoinSupport and ChatMonitorJoin
                // use the operation user's name in the same string.
                Message.InfoMessage.Mode.AddSupportRepresentative -> context.getString(R.string.livechat_messages_info_operator_joined, SmileyParser.getInstance().addSmileySpans(unEscapeHtml(userName)))
                Message.InfoMessage.Mode.JoinSupport -> context.getString(R.string.livechat_messages_info_operator_joined, SmileyParser.getInstance().addSmileySpans(unEscapeHtml(operatorName)))
                // All three missed-chat modes share one text.
                Message.InfoMessage.Mode.ChatMissed, Message.InfoMessage.Mode.BotTransferMissed, Message.InfoMessage.Mode.MissedChat -> context.getString(R.string.livechat_messages_info_missedchat)
                Message.InfoMessage.Mode.ReOpen -> context.getString(R.string.livechat_messages_info_reopen)
                Message.InfoMessage.Mode.EndChat -> context.getString(R.string.livechat_messages_info_endchat)
                Message.InfoMessage.Mode.ChatMonitorJoin -> context.getString(R.string.livechat_messages_info_operator_joined, SmileyParser.getInstance().addSmileySpans(unEscapeHtml(operatorName)))
                Message.InfoMessage.Mode.AcceptForward -> context.getString(R.string.livechat_messages_info_acceptforward, SmileyParser.getInstance().addSmileySpans(unEscapeHtml(operatorName)))
                Message.InfoMessage.Mode.AcceptTransfer -> context.getString(R.string.livechat_messages_info_transfer_accept, SmileyParser.getInstance().addSmileySpans(unEscapeHtml(operatorName)))
                Message.InfoMessage.Mode.ForwardSupport -> context.getString(R.string.livechat_messages_info_forward, SmileyParser.getInstance().addSmileySpans(unEscapeHtml(operatorName)))
                // Transfer yields null when the target has no name. Otherwise the text takes both
                // the operator and target names, each unescaped and smiley-parsed.
                Message.InfoMessage.Mode.Transfer -> {
                    val toUser = infoMsg.transferTo?.name
                    toUser?.let {
                        context.getString(R.string.livechat_messages_info_agenttransfer, SmileyParser.getInstance().addSmileySpans(unEscapeHtml(operatorName)),SmileyParser.getInstance().addSmileySpans(unEscapeHtml(toUser)))
                    }
                }
            }
        }
    }
}
