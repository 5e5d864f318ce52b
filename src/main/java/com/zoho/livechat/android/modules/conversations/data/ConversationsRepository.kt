/*
 * Starts, joins and leaves chat conversations as missed by combining stored visitor preferences,
 * locally stored question messages, remote calls and content-provider updates to the chat
 * conversation table. startConversation reads the visitor identity and the stored question for an
 * acknowledgement key and sends them to the server. On success, onNewChatSuccess rewrites the
 * local chat row and its messages from the response while holding the shared
 * conversation-and-message mutex; on failure, the question is marked failed.
 * leaveAsMissedConversation sends the pending question as a missed chat, and for one server error
 * code it moves the chat to a temporary id and restarts it through startConversation.
 * joinConversation and clearCachedJoinedConversationIds share an in-memory set of joined
 * conversation ids.
 */
package com.zoho.livechat.android.modules.conversations.data

import android.app.Application
import android.content.ContentValues
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.CommonRemoteDataSource
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.ui.entities.SalesIQError
import com.zoho.livechat.android.modules.commonpreferences.data.inmemory.CommonPreferencesInMemoryDataSource
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.remote.ConversationsRemoteDataSource
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import com.zoho.livechat.android.modules.conversations.data.repository.BaseConversationsRepository
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.modules.messages.data.local.MessagesLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

/**
 * Single shared repository built through getInstance; the private constructor keeps other code
 * from creating further copies.
 */
internal class ConversationsRepository private constructor(
    private val application: Application,
) : BaseConversationsRepository {

    companion object {
        /**
         * Cached repository, assigned only inside the synchronized block of getInstance.
         */
        private var instance: ConversationsRepository? = null
        private val lock = Any()

        /** The one repository; the null check is repeated under the lock, so only one is ever made. */
        internal fun getInstance(application: Application): ConversationsRepository {
            return instance ?: synchronized(lock) {
                instance ?: ConversationsRepository(application).also { instance = it }
            }
        }
    }

    /**
     * Data sources are created on first use; of these, only the preferences source needs the
     * application.
     */
    private val conversationsRemoteDataSource by lazy { ConversationsRemoteDataSource() }
    private val commonRemoteDataSource by lazy { CommonRemoteDataSource() }
    private val conversationsLocalDataSource by lazy { ConversationsLocalDataSource() }
    private val commonPreferencesLocalDataSource by lazy { CommonPreferencesLocalDataSource.getInstance(application) }
    private val messagesLocalDataSource by lazy { MessagesLocalDataSource() }
    private val commonPreferencesInMemoryDataSource by lazy { CommonPreferencesInMemoryDataSource() }

    /**
     * Read from DataModule on every access rather than cached in this class.
     */
    private val gson get() = DataModule.gson

    /**
     * Needs no add-visit request in progress, plus a screen name, visitor WMS id, app id and a
     * stored Question message with text and a non-empty id. The WMS connection is requested before
     * any of these are checked. The chat id reaches chatIdCallback only on a successful response,
     * before the local rows are rewritten.
     */
    override suspend fun startConversation(
        acknowledgementKey: String,
        departmentId: String?,
        isTriggeredChat: Boolean,
        isBot: Boolean,
        pageTitle: String?,
        attenderEmail: String?,
        attenderId: String?,
        chatIdCallback: ((chid: String) -> Unit)?,
    ): SalesIQResult<Unit> {
        LDChatConfig.connectToWMS()
        val screenName = commonPreferencesLocalDataSource.getScreenName()
        val visitorWmsId = commonPreferencesLocalDataSource.getVisitorWmsId()
        val appId = commonPreferencesLocalDataSource.getAppId()
        val question = getQuestion(acknowledgementKey)

        // Once this guard passes, the compiler treats screenName, visitorWmsId, appId and
        // question.message as non-null in the call below. The error text does not cover an ongoing
        // add-visit request or an empty question id, so if only one of those fails, the message
        // ends in just ".".
        if (
            SalesIQCache.getOnGoingAddVisitRequestId() != null
            || screenName == null
            || visitorWmsId == null
            || appId == null
            || question?.message == null
            || question.id.length <= 0
        ) {
            SalesIQCache.clearOnGoingAddVisitRequestId()
            return SalesIQResult.failure(
                Throwable(
                    "The following variable(s) must not be null " +
                            "for open conversation: ${
                                getNullStrings(
                                    listOf(
                                        screenName to "screenName",
                                        visitorWmsId to "visitorWmsId",
                                        question to "question",
                                        appId to "appId"
                                    )
                                )
                            }"
                ).logDebugApi()
            )
        }

        // The acknowledgement key is recorded as the ongoing new-conversation request before the
        // network call is made.
        SalesIQCache.setOnGoingNewConversationRequestId(acknowledgementKey)

        // The logger flag falls back to true both through defVal and when the result carries no
        // data.
        val  isLoggerEnabled =
            commonPreferencesLocalDataSource.getBoolean(
                key = PreferenceKey.IsLoggerEnabled,
                defVal = true
            ).data ?: true

        val response =
            conversationsRemoteDataSource.startConversation(
                screenName = screenName,
                appId = appId,
                alias = visitorWmsId,
                question = question.message,
                conversationId = acknowledgementKey,
                questionId = question.id,
                departmentId = departmentId,
                isLoggerEnabled = isLoggerEnabled,
                isTriggeredChat = isTriggeredChat,
                isBot = isBot,
                sessionId = commonPreferencesLocalDataSource.getSessionId(),
                avuid = commonPreferencesLocalDataSource.getAVUID(),
                cvuid = commonPreferencesLocalDataSource.getCVUID(),
                visitorName = commonPreferencesLocalDataSource.getVisitorName(),
                visitorEmail = commonPreferencesLocalDataSource.getVisitorEmail(),
                visitorPhone = commonPreferencesLocalDataSource.getVisitorPhone(),
                operatorEmail = commonPreferencesInMemoryDataSource.getChatOperatorEmail(),
                preChatOperatorId = if (isTriggeredChat) attenderId else null,
                zldp = commonPreferencesLocalDataSource.getZldp(),
                zldt = commonPreferencesLocalDataSource.getZldt(),
                pageTitle = pageTitle,
                prechatForm = commonPreferencesInMemoryDataSource.getVisitorInfo().let { visitorInfo ->
                    if (visitorInfo.isNotEmpty()) {
                        // Visitor info is sent as JSON only when non-empty; an empty map sends
                        // null instead of "{}".
                        gson.toJson(visitorInfo)
                    } else {
                        null
                    }
                },
                visitorLocation = commonPreferencesInMemoryDataSource.getSiqVisitorLocation()
            )

        if (response.isSuccess) {
            // A successful response is assumed to carry data.
            val conversationResponse = response.data!!
            // The caller learns the server chat id before any local state changes.
            chatIdCallback?.invoke(conversationResponse.chatId)
            onNewChatSuccess(
                conversationResponse,
                acknowledgementKey,
                isTriggeredChat
            )
        }
        if (!response.isSuccess) {
            // On any failed response, the Question message stored under this acknowledgement key
            // is set to Failure.
            messagesLocalDataSource.updateStatusWithAcknowledgementKey(
                acknowledgementKey,
                Message.Type.Question,
                Message.Status.Failure
            )
        }

        // The response data is replaced by Unit and any error is kept. The add-visit id is cleared
        // after both the success and the failure paths have run.
        return response.copy(data = Unit).toSalesIQResult().also {
            SalesIQCache.clearOnGoingAddVisitRequestId()
        }
    }

    /**
     * Joins only when conversationId is non-null and not already in the in-memory joined set, and
     * screen name, WMS id and session id are all stored. The id is added only after a successful
     * join, so a failed join can be tried again.
     */
    override suspend fun joinConversation(chatId: String?, conversationId: String?): SalesIQResult<Unit> {
        val screenName = commonPreferencesLocalDataSource.getScreenName()
        val visitorWmsId = commonPreferencesLocalDataSource.getVisitorWmsId()
        val sessionId = commonPreferencesLocalDataSource.getSessionId()
        val shouldJoinConversation = conversationId != null
                && !commonPreferencesInMemoryDataSource.getJoinedConversationIds().contains(conversationId)

        return if (shouldJoinConversation && screenName != null && visitorWmsId != null && sessionId != null) {
            val response = conversationsRemoteDataSource.joinConversation(
                screenName = screenName,
                conversationId = conversationId,
                sessionId = sessionId,
                alias = visitorWmsId
            )
            if (response.isSuccess) {
                commonPreferencesInMemoryDataSource.getJoinedConversationIds().add(conversationId)
            }
            response.toSalesIQResult()
        } else {
            // This failure has two causes: missing values, or a conversation that needs no join.
            SalesIQResult.failure(
                if (shouldJoinConversation) {
                    // Only the missing-values failure is sent to the server through logDebugApi.
                    Throwable(
                        "The following variable(s) must not be null " +
                                "for /join: ${
                                    getNullStrings(
                                        listOf(
                                            screenName to "screenName",
                                            visitorWmsId to "visitorWmsId",
                                            sessionId to "sessionId"
                                        )
                                    )
                                }"
                    ).logDebugApi()
                } else {
                    Throwable("Conversation already joined (ID: $conversationId)")
                }
            )
        }
    }

    /**
     * Uses the first ReopenQuestion message for the key and chat, falling back to the first
     * Question message. getMessages yields a flow, and first() takes only its first emission. The
     * result carries the chat id to use afterwards and whether a new conversation was started in
     * place of the leave message.
     */
    override suspend fun leaveAsMissedConversation(
        chatId: String?,
        acknowledgementKey: String,
        departmentId: String?,
        message: String?,
        pageTitle: String?,
    ): SalesIQResult<LeaveMessageResponse> {
        val screenName = commonPreferencesLocalDataSource.getScreenName()
        val visitorWmsId = commonPreferencesLocalDataSource.getVisitorWmsId()
        val messageId =
            (messagesLocalDataSource.getMessages(
                acknowledgementKey,
                chatId,
                Message.Type.ReopenQuestion
            ).data?.first()?.firstOrNull()
                ?: messagesLocalDataSource.getMessages(
                    acknowledgementKey,
                    chatId,
                    Message.Type.Question
                ).data?.first()?.firstOrNull())?.messageId

        // Continues only when screen name and WMS id exist and the message id is neither null nor
        // empty.
        return if (!(screenName == null || visitorWmsId == null || messageId.isNullOrEmpty())) {
            val conversationResponse = conversationsRemoteDataSource.leaveAsMissedConversation(
                screenName = screenName,
                messageId = messageId,
                alias = visitorWmsId,
                name = commonPreferencesLocalDataSource.getVisitorName(),
                email = commonPreferencesLocalDataSource.getVisitorEmail(),
                phone = commonPreferencesLocalDataSource.getVisitorPhone(),
                avuid = commonPreferencesLocalDataSource.getAVUID(),
                cvuid = commonPreferencesLocalDataSource.getCVUID(),
                pageTitle = pageTitle,
                visitorInfo = gson.toJson(commonPreferencesInMemoryDataSource.getVisitorInfo()),
                question = message,
                departmentId = departmentId,
                conversationId = acknowledgementKey
            )

            // chid begins as the given chat id. It is replaced by the server chat id on success,
            // or by the new chat id if a restart succeeds.
            var chid = chatId
            var callStartConversation = false

            if (conversationResponse.isSuccess) {
                // A successful response without data still clears the add-visit id but leaves
                // local rows and chid unchanged.
                conversationResponse.data?.let {
                    handleLeaveMessage(it)
                    chid = it.chatId
                }

                SalesIQCache.clearOnGoingAddVisitRequestId()
            }
            if (!conversationResponse.isSuccess) {
                // A missing error is replaced by one built with code -1 and "Error is null", so
                // the code comparison below always has a value to read.
                val error = conversationResponse.error ?: SalesIQResponse.Error(
                    errorResponse = SalesIQResponse.Error.ErrorResponse(
                        SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")
                    )
                )
                // For the embed-online error, rows with this CONVID get CHATID "temp_chid". That
                // chat is then read back, and startConversation runs with its attender details.
                // The callback fires only if that start succeeds; it records the new chat id and
                // sets callStartConversation.
                if (error.code == SalesIQError.Conversations.LeaveAsMissedConversationEmbedOnline().code) {
                    // Moves the conversation to a temporary chat id so it can be started again
                    application.contentResolver?.update(
                        ZohoLDContract.ChatConversation.contenturi,
                        ContentValues().apply {
                            put("CHATID", "temp_chid")
                        },
                        "CONVID=?",
                        arrayOf(acknowledgementKey)
                    )
                    // If no chat is found under "temp_chid", no restart happens and
                    // callStartConversation stays false.
                    LiveChatUtil.getChat("temp_chid")?.let {
                        startConversation(
                            acknowledgementKey = acknowledgementKey,
                            departmentId = departmentId,
                            isTriggeredChat = false,
                            isBot = false,
                            pageTitle = pageTitle,
                            attenderEmail = it.attenderEmail,
                            attenderId = it.attenderid,
                            chatIdCallback = {
                                chid = it
                                callStartConversation = true
                            }
                        )
                    }
                }
                // The add-visit id is cleared on the failure path as well.
                SalesIQCache.clearOnGoingAddVisitRequestId()
            }

            val leaveMessageResponse = LeaveMessageResponse(
                chatId = chid,
                callStartConversation = callStartConversation,
                isLeaveMessageSuccess = conversationResponse.isSuccess
            )
            // Failure with a successful restart returns success with isLeaveMessageSuccess false
            // and callStartConversation true. Failure without a restart returns the response
            // error's cause, or a fixed message if there is none.
            if (!callStartConversation && !conversationResponse.isSuccess) {
                SalesIQResult.failure(
                    conversationResponse.error?.cause ?: Throwable("Leave message failed and cause is null")
                )
            } else {
                SalesIQResult.success(leaveMessageResponse)
            }
        } else {
            // Unlike the failures in startConversation and joinConversation, this validation
            // failure is not sent through logDebugApi.
            SalesIQCache.clearOnGoingAddVisitRequestId()
            SalesIQResult.failure(
                Throwable(
                    "The following variable(s) must not be null for " +
                            "/leavemessage: ${
                                getNullStrings(
                                    listOf(
                                        screenName to "screenName",
                                        visitorWmsId to "visitorWmsId",
                                        messageId to "messageId"
                                    )
                                )
                            }"
                )
            )
        }
    }

    /**
     * Runs under the same mutex as handleLeaveMessage, so local chat and message writes from both
     * paths do not interleave. Messages get their server ids first; then the chat row is updated,
     * queue details are stored, and listeners are notified last.
     */
    private suspend fun onNewChatSuccess(
        conversationResponse: ConversationResponse,
        acknowledgementKey: String,
        isTriggeredChat: Boolean,
    ) {
        MobilistenCoroutine.MutexLock.conversationAndMessage.withLock {
            // A chat still holding "trigger_temp_chid" has its trigger invite messages removed
            // before its ids change.
            if (LiveChatUtil.getChatFromConvID(acknowledgementKey)?.chid == "trigger_temp_chid") {
                messagesLocalDataSource.deleteTriggerChatInviteMessagesIfAvailable()
            }

            // Messages under the acknowledgement key move to the server's visitor id, chat id and
            // WMS chat id.
            messagesLocalDataSource.updateChatId(
                null,
                acknowledgementKey,
                conversationResponse.id,
                conversationResponse.chatId,
                conversationResponse.wmsChatId
            )
            messagesLocalDataSource.updateStatus(conversationResponse.id, Message.Type.Question, Message.Status.Sent)

            val contentValues = ContentValues()
            // If no chat exists for the key, the method returns here with only the message updates
            // done; withLock still releases the mutex.
            val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey) ?: return

            conversationResponse.department?.id?.let {
                contentValues.put("DEPTID", it)
            }

            conversationResponse.referenceId?.let {
                contentValues.put("VISITID", it)
            }

            // A chat with status 2 keeps its ids and status; only the department, visit id and
            // waiting timer can change.
            if (chat.status != 2) {
                contentValues.put("CHATID", conversationResponse.chatId)
                contentValues.put("RCHATID", conversationResponse.wmsChatId)
                contentValues.put("VISITORID", conversationResponse.id)
                // Triggered chats get STATUS 5 and others get 1.
                contentValues.put(
                    "STATUS", if (isTriggeredChat) {
                        5
                    } else {
                        1
                    }
                )
            }

            // The timer start is recorded only when the response has no queue type and the embed
            // waiting time is positive. For example, a null queueType with a waiting time of 30
            // stores the current server time.
            if (conversationResponse.queueType.isNull && LiveChatUtil.getEmbedWaitingTime() > 0) {
                contentValues.put("WAITING_TIMER_START_TIME", LDChatConfig.getServerTime())
            }

            // All collected columns are written in one update to the rows matching this CONVID.
            application.contentResolver?.update(
                ZohoLDContract.ChatConversation.contenturi,
                contentValues,
                "CONVID=?",
                arrayOf(acknowledgementKey)
            )

            // Queue position and average response time are stored only when queueType is non-null
            // and either the module is "chat_queue" or the queue type is "chat", both compared
            // ignoring case.
            conversationResponse.queueType?.let { queueType ->
                if (conversationResponse.module?.equals("chat_queue", true) == true ||
                    queueType.equals("chat", true)
                ) {
                    conversationsLocalDataSource.updateChatQueueDetails(
                        conversationResponse.chatId,
                        conversationResponse.currentPosition ,
                        conversationResponse.averageResponseTime
                    )
                }
            }

            if (chat.status != 2) {
                // For chats not in status 2, the message chat-id update and the Sent status are
                // applied again, and the in-memory chat takes the new chat id.
                messagesLocalDataSource.updateChatId(
                    null,
                    acknowledgementKey,
                    conversationResponse.id,
                    conversationResponse.chatId,
                    conversationResponse.wmsChatId
                )
                chat.chid = conversationResponse.chatId
                messagesLocalDataSource.updateStatus(conversationResponse.id, Message.Type.Question, Message.Status.Sent)
            }

            // When multiple chats are disabled, any pending trigger chat is removed once the new
            // chat is open.
            if (LiveChatUtil.isMultipleChatsDisabled() && LiveChatUtil.isTriggerChatAvailable()) {
                LiveChatUtil.deleteTriggerChat()
            }

            // The last message comes from the local store under the new chat id, falling back to
            // the one the chat already held.
            val lastMessage =
                messagesLocalDataSource.getLastMessageWithChatId(conversationResponse.chatId).data?.toDomainEntity(application, gson)
                    ?: chat.lastMessage

            chat.lastMessage = lastMessage

            // Listeners see the chat only after every local write above, while the mutex is still
            // held.
            LiveChatUtil.triggerChatListener("CHAT_OPEN", chat)
        }
    }

    /**
     * Turns a successful leave-message response into local state: it adds a missed-chat info
     * message, moves messages and the chat row to the server ids, and marks the chat with status
     * 3. It does nothing when no chat exists for the response's acknowledgement key.
     */
    private suspend fun handleLeaveMessage(conversationResponse: ConversationResponse) {
        MobilistenCoroutine.MutexLock.conversationAndMessage.withLock {
            val chat = LiveChatUtil.getChatFromConvID(conversationResponse.acknowledgementKey) ?: return

            // Places the missed chat info message just after the current server time
            val missedMessageTime = LDChatConfig.getServerTime() + 700
            // Builds an info message of type MISSED_CHAT under the server's ids. Its send and
            // receive times are set to the computed time, and its status is Sent.
            val missedChatMessage = MessageEntity(
                conversationResponse.acknowledgementKey,
                conversationResponse.id,
                conversationResponse.chatId,
                null,
                null,
                Message.Type.InfoMessage.stringValue,
                Message.Status.Sent.ordinal,
                missedMessageTime.toString(),
                missedMessageTime.toString(),
                gson.toJson(
                    MessageResponse.Message(
                        null,
                        type = "MISSED_CHAT"
                    )
                ),
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                MessageEntity.Time(missedMessageTime, missedMessageTime, -1L)
            )
            // insertIfAbsent adds the info message when no matching row exists yet.
            messagesLocalDataSource.updateMessage(missedChatMessage, insertIfAbsent = true)

            messagesLocalDataSource.updateChatId(
                null,
                conversationResponse.acknowledgementKey,
                conversationResponse.id,
                conversationResponse.chatId,
                conversationResponse.wmsChatId
            )

            // The selection uses the chat's old chid, so this update must run before chat.chid is
            // reassigned below.
            application.contentResolver?.update(
                ZohoLDContract.ChatConversation.contenturi,
                ContentValues().apply {
                    put("CHATID", conversationResponse.chatId)
                    put("RCHATID", conversationResponse.wmsChatId)
                },
                "CHATID=?",
                arrayOf(chat.chid)
            )

            conversationResponse.referenceId?.let {
                chat.visitid = it
            }

            chat.visitorid = conversationResponse.id
            chat.status = 3
            chat.chid = conversationResponse.chatId
            // Writes the changed visit id, visitor id, status and chat id of the in-memory chat
            // back to storage.
            CursorUtility.syncConversation(chat)

            // The visitor's Question messages under the new visitor id are marked Sent.
            messagesLocalDataSource.updateStatus(conversationResponse.id, Message.Type.Question, Message.Status.Sent)
        }
    }

    override suspend fun updateConversation(
        chatId: String?,
        unreadCount: Int?
    ): SalesIQResult<Unit> {
        // Passes straight to the local source; nothing is sent to the server.
        return conversationsLocalDataSource.updateConversation(
            chatId = chatId,
            unreadCount = unreadCount
        )
    }

    /**
     * Maps the first message of the flow's first emission to a domain Message. The result is null
     * when there is no such message or when the result carries no data.
     */
    suspend fun getQuestion(acknowledgementKey: String, chatId: String? = null): Message? {
        return messagesLocalDataSource.getMessages(
            acknowledgementKey,
            chatId,
            Message.Type.Question
        ).map {
            it.first().firstOrNull()?.toDomainEntity(application, gson)
        }.data
    }

    /**
     * Sends the message to the server as "exception" debug info only when a screen name and a
     * message are both present. It returns the same throwable so callers can wrap it in a failure.
     * The remote call finishes before the failure is returned.
     */
    private suspend fun Throwable.logDebugApi(): Throwable {
        if (commonPreferencesLocalDataSource.getScreenName().isNotNull
            && this.message.isNotNull) {
            commonRemoteDataSource.logDebugInfo(
                screenName = commonPreferencesLocalDataSource.getScreenName()!!,
                "type" to "exception",
                "message" to this.message!!,
            )
        }

        return this
    }

    /**
     * Lists the labels whose values are null or print as empty, then appends a period. For
     * example, null to "screenName", "abc" to "visitorWmsId" and "" to "appId" gives "screenName,
     * appId.".
     */
    private fun getNullStrings(list: List<Pair<*, String>>): String {
        return buildString {
            append(list.filter { it.first.isNull || it.first.toString().isEmpty() }.joinToString(", ") { it.second })
            append(".")
        }
    }

    /**
     * Empties the joined set, so any conversation can pass joinConversation's already-joined check
     * again.
     */
    override fun clearCachedJoinedConversationIds(): SalesIQResult<Unit> {
        commonPreferencesInMemoryDataSource.getJoinedConversationIds().clear()
        return SalesIQResult.success(Unit)
    }
}
