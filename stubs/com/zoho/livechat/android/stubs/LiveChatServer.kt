package com.zoho.livechat.android.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * A stand-in for the live-chat server, which can't be had here.
 *
 * It runs in the test's (or the launcher's) process on the JDK's HTTP server, keeps visitors, departments,
 * operators, chats and their messages in memory, and answers every request of the app's remote data sources
 * from that state. What operators do (come online, accept a chat, write, end it, start a chat with a visitor)
 * are plain methods that tests and the launcher call; the visitor's live link fetches what they did as events
 * (GET /live/events). [start] binds a free port on localhost and returns the base URL that goes into the app's
 * "server_url" setting.
 *
 * Requests and answers are JSON; a refusal is an HTTP error with `{"error": {"code": ..., "message": ...}}`.
 */
class LiveChatServer {

    class Department(val id: String, val name: String)

    class Operator(
        val id: String,
        val email: String,
        val name: String,
        val departmentIds: MutableSet<String>,
        var isOnline: Boolean,
    )

    /** A visitor, by the id (alias) the app sends as visitor_id. */
    class Visitor(val id: String) {
        var screenName: String? = null
        var appId: String? = null
        var sessionId: String? = null
        var name: String? = null
        var email: String? = null
        var phone: String? = null
        var avuid: String? = null
        var cvuid: String? = null
    }

    enum class ChatStatus { Waiting, Open, Ended, Missed }

    class Chat(
        val chatId: String,
        val wmsChatId: String,
        /** The id the app started the conversation with (its acknowledgement key). */
        val conversationId: String,
        /** The visitor's id in this chat. */
        val visitorChatId: String,
        val visitor: Visitor,
        val departmentId: String?,
        val referenceId: String,
        val createdTime: Long,
        val isTriggered: Boolean,
        /** Attended by the department's bot until an operator takes it (botAnswer, then POST /chattransfer). */
        var isBot: Boolean,
        val pageTitle: String?,
    ) {
        var status = ChatStatus.Waiting
        var attender: Operator? = null
        var acceptedTime: Long? = null
        var endedTime: Long? = null
        /** Sessions that joined the conversation, and how many join requests came. */
        val joinedSessions = mutableSetOf<String>()
        var joinCount = 0
        val messages = mutableListOf<ChatMessage>()
        /** A chat an operator started with the visitor (startProactiveChat), and whether the visitor joined it. */
        var isProactive = false
        var isVisitorJoined = false
        /** What the visitor is typing, as last sent (POST /predictmessagestatus). */
        var typingPreview: String? = null
        /** For a chat missed by POST /missedvisitor: whether its waiting time ran out (else the visitor left it). */
        var isWaitingTimeOver: Boolean? = null
        /** The countdown that ends the idle chat (startEndChatTimer); a new one replaces it. */
        var endChatTimer: ScheduledFuture<*>? = null
        /** The visitor's rating and comment of the chat, as last sent (POST /feedback). */
        var feedback: Feedback? = null
    }

    class ChatMessage(
        /** The server's message id, "<chat id>_<time>" (the app's own ids are bare times). */
        val id: String,
        val clientMessageId: String?,
        /** The visitor's messages have "$" before the visitor's id; an operator's have the operator's id. */
        val sender: String,
        val displayName: String?,
        val time: Long,
        val text: String?,
        /** The app's spelling of the message type (Message.Type.stringValue). */
        val messageType: String,
        /** For info messages: what happened, e.g. "MISSED_CHAT". */
        val infoType: String? = null,
        val attachment: JsonElement? = null,
        val file: StoredFile? = null,
        /** A bot's message meta, e.g. {"can_hand_off": true, "hand_off_configuration": {"text": ...}}. */
        val meta: JsonElement? = null,
    ) {
        var readTime: Long? = null
    }

    class Feedback(val rating: Int?, val comment: String?)

    class StoredFile(val name: String, val content: ByteArray)

    class DebugLog(val screenName: String?, val info: Map<String, String>, val time: Long)

    /** What happened in a chat of the visitor, for the visitor's live link; [json] is what GET /live/events gives. */
    class LiveEvent(val id: Long, val visitorId: String, val type: String, val json: JsonObject)

    /** A transcript e-mail the visitor asked for: the addresses, and the chat's messages at that time. */
    class TranscriptEmail(val chatId: String, val emails: List<String>, val messages: List<ChatMessage>, val time: Long)

    /**
     * The app's pre-chat form, asked as a conversation: one field at a time ("name", "email", "phone",
     * "campaign", "department"), departments limited to [departmentIds] when given.
     */
    class Form(val dname: String?, val title: String?, val fields: List<String>, val departmentIds: List<String>?)

    /** The visitor's answers to the form in one conversation. */
    class FormSession(val conversationId: String) {
        val answers = mutableListOf<FormAnswer>()
        val askedFields = mutableListOf<String>()
        /** The field asked last, that the next answer answers. */
        var pendingField: String? = null
        var departmentId: String? = null
    }

    /** One answer: the field it answers (null for the first, the visitor's question), its text, its message id. */
    class FormAnswer(val field: String?, val text: String?, val messageId: String?, val isSkipped: Boolean, val time: Long)

    companion object {
        // The app's spellings of the message types it stores (Message.Type.stringValue).
        const val TYPE_QUESTION = "question"
        const val TYPE_REOPEN_QUESTION = "reopen_question"
        const val TYPE_TEXT = "text"
        const val TYPE_INFO = "info"

        const val INFO_MISSED_CHAT = "MISSED_CHAT"

        /** The most messages one transcript request answers; older ones are fetched by their time. */
        const val TRANSCRIPT_PAGE_SIZE = 20

        // Error codes of the answers.
        const val ERROR_MISSING_PARAMETER = 1001
        const val ERROR_CHAT_NOT_FOUND = 1002
        const val ERROR_DEPARTMENT_NOT_FOUND = 1003
        const val ERROR_CONVERSATION_EXISTS = 1004
        const val ERROR_CHAT_ENDED = 1005
        const val ERROR_MESSAGE_NOT_FOUND = 1006
        const val ERROR_NOT_FOUND = 1007
        /** A missed-chat message is refused while an operator is online (SalesIQError.Conversations.LeaveAsMissedConversationEmbedOnline). */
        const val ERROR_EMBED_ONLINE = 1008
        /** No operator who could take the chat is online. */
        const val ERROR_NO_OPERATOR_ONLINE = 1009
        /** The chat is not in the state the request needs (e.g. a reopen of a chat that has not ended). */
        const val ERROR_INVALID_CHAT_STATE = 1010
    }

    private class Refusal(val status: Int, val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val lock = Any()
    private val departments = linkedMapOf<String, Department>()
    private val operators = linkedMapOf<String, Operator>()
    private val visitors = linkedMapOf<String, Visitor>()
    private val chats = linkedMapOf<String, Chat>()
    private val debugLogs = mutableListOf<DebugLog>()
    private val events = mutableListOf<LiveEvent>()
    private val transcriptEmails = mutableListOf<TranscriptEmail>()
    private val formSessions = linkedMapOf<String, FormSession>()
    private var form: Form? = null
    private var lastChatNumber = 0
    private var lastTime = 0L
    private var server: HttpServer? = null
    private val timers = Executors.newSingleThreadScheduledExecutor { Thread(it, "LiveChatServer timers").apply { isDaemon = true } }

    /** Starts serving on a free port of localhost and returns the base URL. */
    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        httpServer.start()
        server = httpServer
        return "http://localhost:${httpServer.address.port}"
    }

    fun stop() {
        timers.shutdownNow()
        server?.stop(0)
        server = null
    }

    // Operator side -------------------------------------------------------------------------------------------

    fun addDepartment(id: String, name: String): Department = synchronized(lock) {
        Department(id, name).also { departments[id] = it }
    }

    /** Brings an operator of the given departments online (adding the operator on first use). */
    fun operatorOnline(id: String, email: String, name: String, vararg departmentIds: String): Operator =
        synchronized(lock) {
            departmentIds.forEach { require(it in departments) { "No department $it" } }
            operators.getOrPut(id) { Operator(id, email, name, mutableSetOf(), false) }.also {
                it.departmentIds.addAll(departmentIds)
                it.isOnline = true
            }
        }

    fun operatorOffline(id: String): Unit = synchronized(lock) {
        operatorOf(id).isOnline = false
    }

    /** The operator takes the waiting chat. */
    fun acceptChat(chatId: String, operatorId: String): Chat = synchronized(lock) {
        val chat = chatOf(chatId)
        val operator = operatorOf(operatorId)
        check(chat.status == ChatStatus.Waiting) { "Chat $chatId is ${chat.status}, not waiting" }
        takeChat(chat, operator)
        chat
    }

    /** The chat's operator writes a message, with [suggestions] the visitor can tap to answer. */
    fun writeAsOperator(chatId: String, text: String, suggestions: List<String>? = null): ChatMessage = synchronized(lock) {
        val chat = chatOf(chatId)
        val operator = checkNotNull(chat.attender) { "Chat $chatId has no operator" }
        check(chat.status == ChatStatus.Open) { "Chat $chatId is ${chat.status}" }
        val time = nextTime()
        val meta = suggestions?.let { JsonObject().apply { add("suggestions", gson.toJsonTree(it)) } }
        ChatMessage(messageId(chat, time), null, operator.id, operator.name, time, text, TYPE_TEXT, meta = meta)
            .also { chat.messages.add(it) }
            .also { addEvent(chat, "message", time) { add("message", messageJson(chat, it)) } }
    }

    /** The chat's operator asks the visitor for the app's request log: [text], with the meta action "request_log". */
    fun requestLog(chatId: String, text: String): ChatMessage = synchronized(lock) {
        val chat = chatOf(chatId)
        val operator = checkNotNull(chat.attender) { "Chat $chatId has no operator" }
        check(chat.status == ChatStatus.Open) { "Chat $chatId is ${chat.status}" }
        val time = nextTime()
        val meta = JsonObject().apply { addProperty("action", "request_log") }
        ChatMessage(messageId(chat, time), null, operator.id, operator.name, time, text, TYPE_TEXT, meta = meta)
            .also { chat.messages.add(it) }
            .also { addEvent(chat, "message", time) { add("message", messageJson(chat, it)) } }
    }

    /**
     * The department's bot answers the chat no operator has taken: the chat is open, attended by the bot, which
     * writes [text]; with [handOffText] it offers the visitor an operator (POST /chattransfer).
     */
    fun botAnswer(chatId: String, botName: String, text: String, handOffText: String? = null): ChatMessage =
        synchronized(lock) {
            val chat = chatOf(chatId)
            check(chat.attender == null && (chat.status == ChatStatus.Waiting || chat.status == ChatStatus.Open)) {
                "Chat $chatId is ${chat.status}, attended by ${chat.attender?.id}"
            }
            val time = nextTime()
            val bot = JsonObject().apply {
                addProperty("id", "bot")
                addProperty("name", botName)
                addProperty("is_bot", true)
            }
            if (chat.status == ChatStatus.Waiting) {
                val behind = queueBehind(chat)
                chat.status = ChatStatus.Open
                chat.isBot = true
                addEvent(chat, "operator_joined", time) { add("attender", bot) }
                queueMoved(behind, time)
            }
            val meta = handOffText?.let {
                JsonObject().apply {
                    addProperty("can_hand_off", true)
                    add("hand_off_configuration", JsonObject().apply { addProperty("text", it) })
                }
            }
            ChatMessage(messageId(chat, time), null, "bot", botName, time, text, TYPE_TEXT, meta = meta)
                .also { chat.messages.add(it) }
                .also { addEvent(chat, "message", time) { add("message", messageJson(chat, it)) } }
        }

    /** The operator ends the chat. */
    fun endChat(chatId: String): Chat = synchronized(lock) {
        val chat = chatOf(chatId)
        check(chat.status == ChatStatus.Waiting || chat.status == ChatStatus.Open) { "Chat $chatId is ${chat.status}" }
        val behind = queueBehind(chat)
        chat.status = ChatStatus.Ended
        chat.endedTime = nextTime()
        addEvent(chat, "chat_ended", chat.endedTime!!) { chat.attender?.let { add("attender", userJson(it)) } }
        queueMoved(behind, chat.endedTime!!)
        chat
    }

    /**
     * The operator starts the countdown of [seconds] after which the idle open chat is ended ("end_chat_timer"),
     * as [endChat] ends it, unless it has ended before.
     */
    fun startEndChatTimer(chatId: String, seconds: Int): Chat = synchronized(lock) {
        val chat = chatOf(chatId)
        check(chat.status == ChatStatus.Open) { "Chat $chatId is ${chat.status}" }
        addEvent(chat, "end_chat_timer", nextTime()) { addProperty("timer_end_time", seconds) }
        chat.endChatTimer?.cancel(false)
        chat.endChatTimer = timers.schedule({
            synchronized(lock) { if (chat.status == ChatStatus.Open) endChat(chatId) }
        }, seconds.toLong(), TimeUnit.SECONDS)
        chat
    }

    /**
     * The operator starts a chat with the visitor (known once the visitor's live link has connected), in the
     * department, writing [text] first. The visitor joins it by answering (POST /joinproactivechat).
     */
    fun startProactiveChat(visitorId: String, operatorId: String, departmentId: String, text: String): Chat =
        synchronized(lock) {
            val visitor = visitors[visitorId] ?: error("No visitor $visitorId")
            val operator = operatorOf(operatorId)
            check(operator.isOnline && departmentId in operator.departmentIds) {
                "Operator $operatorId is not online in department $departmentId"
            }
            val chat = newChat(UUID.randomUUID().toString(), visitor, departmentOf(departmentId).id, JsonObject())
            chat.isProactive = true
            chat.status = ChatStatus.Open
            chat.attender = operator
            chat.acceptedTime = chat.createdTime
            val time = nextTime()
            val message = ChatMessage(messageId(chat, time), null, operator.id, operator.name, time, text, TYPE_TEXT)
            chat.messages.add(message)
            addEvent(chat, "proactive_chat", time) {
                add("department", JsonObject().apply {
                    addProperty("id", departmentId)
                    addProperty("name", departments[departmentId]?.name)
                })
                add("attender", userJson(operator))
                add("message", messageJson(chat, message))
            }
            chat
        }

    /** Sets the app's pre-chat form (GET /form), asked as a conversation (POST /formmessages). */
    fun setForm(dname: String?, title: String?, fields: List<String>, departmentIds: List<String>? = null): Unit =
        synchronized(lock) {
            departmentIds?.forEach { require(it in departments) { "No department $it" } }
            form = Form(dname, title, fields, departmentIds)
        }

    // What tests read -------------------------------------------------------------------------------------------

    fun chat(chatId: String): Chat? = synchronized(lock) { chats[chatId] }

    fun chatOfConversation(conversationId: String): Chat? = synchronized(lock) { findChat(conversationId) }

    fun messages(chatId: String): List<ChatMessage> = synchronized(lock) { chatOf(chatId).messages.toList() }

    fun visitor(id: String): Visitor? = synchronized(lock) { visitors[id] }

    fun debugLogs(): List<DebugLog> = synchronized(lock) { debugLogs.toList() }

    fun events(visitorId: String): List<LiveEvent> = synchronized(lock) { events.filter { it.visitorId == visitorId } }

    fun transcriptEmails(): List<TranscriptEmail> = synchronized(lock) { transcriptEmails.toList() }

    fun feedback(chatId: String): Feedback? = synchronized(lock) { chatOf(chatId).feedback }

    fun formSession(conversationId: String): FormSession? = synchronized(lock) { formSessions[conversationId] }

    // Requests ------------------------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val segments = exchange.requestURI.path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val bodyText = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (bodyText.isBlank()) JsonObject() else JsonParser.parseString(bodyText).asJsonObject
        val (status, answer) = try {
            200 to synchronized(lock) {
                when {
                    method == "POST" && segments == listOf("conversations") -> startConversation(body)
                    method == "POST" && segments.size == 3 && segments[0] == "conversations" && segments[2] == "join" ->
                        joinConversation(segments[1], body)
                    method == "POST" && segments.size == 3 && segments[0] == "conversations" && segments[2] == "missed" ->
                        leaveMissedMessage(segments[1], body)
                    method == "POST" && segments == listOf("messages") -> sendMessage(body)
                    method == "GET" && segments == listOf("messages") -> transcript(query)
                    method == "POST" && segments == listOf("messages", "read") -> readMessage(body)
                    method == "POST" && segments == listOf("debuglogs") -> addDebugLog(body)
                    method == "POST" && segments == listOf("live", "connect") -> connectLive(body)
                    method == "GET" && segments == listOf("live", "events") -> liveEvents(query)
                    method == "POST" && segments == listOf("chattransfer") -> transferChat(body)
                    method == "GET" && segments == listOf("appstatus") -> appStatus()
                    method == "POST" && segments == listOf("closechat") -> closeChat(body)
                    method == "POST" && segments == listOf("reopen") -> reopen(body)
                    method == "POST" && segments == listOf("transcriptemail") -> emailTranscript(body)
                    method == "POST" && segments == listOf("feedback") -> chatFeedback(body)
                    method == "POST" && segments == listOf("joinproactivechat") -> joinProactiveChat(body)
                    method == "POST" && segments == listOf("missedvisitor") -> missedVisitor(body)
                    method == "POST" && segments == listOf("predictmessagestatus") -> predictMessageStatus(body)
                    method == "GET" && segments == listOf("form") -> formConfiguration()
                    method == "POST" && segments == listOf("formmessages") -> formMessage(body)
                    else -> throw Refusal(404, ERROR_NOT_FOUND, "No endpoint $method ${exchange.requestURI.path}")
                }
            }
        } catch (refusal: Refusal) {
            refusal.status to JsonObject().apply {
                add("error", JsonObject().apply {
                    addProperty("code", refusal.code)
                    addProperty("message", refusal.message)
                })
            }
        }
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** POST /conversations: a new chat with the visitor's question as its first message. */
    private fun startConversation(body: JsonObject): JsonElement {
        val conversationId = body.required("conversation_id")
        val visitor = visitorFrom(body)
        val question = body.required("question")
        val questionId = body.required("question_id")
        val department = departmentOf(body.required("department_id"))
        if (findChat(conversationId) != null) {
            throw Refusal(409, ERROR_CONVERSATION_EXISTS, "Conversation $conversationId was already started")
        }
        val chat = newChat(conversationId, visitor, department.id, body)
        chat.messages.add(
            ChatMessage(questionId, questionId, "$" + visitor.id, visitor.name, chat.createdTime, question, TYPE_QUESTION)
        )
        return conversationAnswer(chat)
    }

    /** POST /conversations/{id}/join: the visitor's session joins the conversation. */
    private fun joinConversation(conversationId: String, body: JsonObject): JsonElement {
        val chat = findChat(conversationId)
            ?: throw Refusal(404, ERROR_CHAT_NOT_FOUND, "No conversation $conversationId")
        chat.joinedSessions.add(body.required("session_id"))
        chat.joinCount++
        return JsonObject()
    }

    /**
     * POST /conversations/{id}/missed: the visitor's question left as a missed chat, which ends it. Refused
     * while an operator who could take the chat is online.
     */
    private fun leaveMissedMessage(conversationId: String, body: JsonObject): JsonElement {
        val visitor = visitorFrom(body)
        val messageId = body.required("message_id")
        val departmentId = body.optional("department_id")?.let { departmentOf(it).id }
        if (operators.values.any { it.isOnline && (departmentId == null || departmentId in it.departmentIds) }) {
            throw Refusal(409, ERROR_EMBED_ONLINE, "An operator is online: start a conversation instead")
        }
        val chat = findChat(conversationId)?.also {
            if (it.status == ChatStatus.Ended || it.status == ChatStatus.Missed) {
                throw Refusal(409, ERROR_CHAT_ENDED, "Conversation $conversationId has ended")
            }
        } ?: newChat(conversationId, visitor, departmentId, body).also {
            it.messages.add(
                ChatMessage(
                    messageId, messageId, "$" + visitor.id, visitor.name, it.createdTime,
                    body.optional("question"), TYPE_QUESTION
                )
            )
        }
        val behind = queueBehind(chat)
        val time = nextTime()
        // No missed-chat line in the transcript: the app writes its own (ConversationsRepository.leaveAsMissedConversation).
        chat.status = ChatStatus.Missed
        chat.endedTime = time
        queueMoved(behind, time)
        return conversationAnswer(chat)
    }

    /** POST /messages: a visitor's message, with a file when one is uploaded. */
    private fun sendMessage(body: JsonObject): JsonElement {
        val chat = chatOfRequest(body.required("chat_id"))
        if (chat.status == ChatStatus.Ended || chat.status == ChatStatus.Missed) {
            throw Refusal(409, ERROR_CHAT_ENDED, "Chat ${chat.chatId} has ended")
        }
        val file = body.get("file")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
            StoredFile(it.required("name"), Base64.getDecoder().decode(it.required("content")))
        }
        val time = nextTime()
        val message = ChatMessage(
            messageId(chat, time),
            body.required("client_message_id"),
            "$" + chat.visitor.id,
            chat.visitor.name,
            time,
            body.optional("message"),
            body.required("message_type"),
            attachment = body.get("attachment")?.takeUnless { it.isJsonNull },
            file = file,
        )
        chat.messages.add(message)
        return messageJson(chat, message)
    }

    /** GET /messages?chat_id=&from_time=: the chat's newest messages (a page) before from_time, or the newest. */
    private fun transcript(query: Map<String, String>): JsonElement {
        val chat = chatOfRequest(query["chat_id"] ?: throw missing("chat_id"))
        val fromTime = query["from_time"]?.toLong()
        return gson.toJsonTree(chat.messages.filter { fromTime == null || it.time < fromTime }.takeLast(TRANSCRIPT_PAGE_SIZE).map { messageJson(chat, it) })
    }

    /** POST /messages/read: the visitor has read the chat's messages up to unique_id (all when absent). */
    private fun readMessage(body: JsonObject): JsonElement {
        val chat = chatOfRequest(body.required("chat_id"))
        val uniqueId = body.optional("unique_id")
        val last = if (uniqueId == null) chat.messages.lastIndex else {
            chat.messages.indexOfFirst { it.id == uniqueId || it.clientMessageId == uniqueId }
                .takeIf { it >= 0 } ?: throw Refusal(404, ERROR_MESSAGE_NOT_FOUND, "No message $uniqueId")
        }
        val time = nextTime()
        chat.messages.take(last + 1).filter { !it.sender.startsWith("$") && it.readTime == null }.forEach {
            it.readTime = time
        }
        return JsonObject()
    }

    /** POST /debuglogs: a debug or exception line of the app. */
    private fun addDebugLog(body: JsonObject): JsonElement {
        val info = body.get("info")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet().orEmpty()
            .associate { (key, value) -> key to value.asString }
        debugLogs.add(DebugLog(body.optional("screen_name"), info, nextTime()))
        return JsonObject()
    }

    /** POST /live/connect: the visitor's live link connects; answers the id of the newest event (of anyone). */
    private fun connectLive(body: JsonObject): JsonElement {
        visitorFrom(body)
        return JsonObject().apply { addProperty("last_event_id", events.lastOrNull()?.id ?: 0L) }
    }

    /** GET /live/events?visitor_id=&after=: the visitor's events after the event id `after`, oldest first. */
    private fun liveEvents(query: Map<String, String>): JsonElement {
        val visitorId = query["visitor_id"] ?: throw missing("visitor_id")
        if (visitorId !in visitors) throw Refusal(404, ERROR_NOT_FOUND, "No visitor $visitorId")
        val after = query["after"]?.toLongOrNull() ?: 0L
        return JsonArray().apply {
            events.filter { it.visitorId == visitorId && it.id > after }.forEach { add(it.json) }
        }
    }

    /**
     * POST /chattransfer: the visitor asks for an operator in the bot's chat, which goes to an online operator of
     * the department (the chat's when none is given). Refused when no one is online.
     */
    private fun transferChat(body: JsonObject): JsonElement {
        val chat = chatOfRequest(body.required("chat_id"), body.optional("visitor_chat_id"))
        if (!chat.isBot || chat.attender != null) {
            throw Refusal(409, ERROR_INVALID_CHAT_STATE, "Chat ${chat.chatId} is not attended by a bot")
        }
        if (chat.status == ChatStatus.Ended || chat.status == ChatStatus.Missed) {
            throw Refusal(409, ERROR_CHAT_ENDED, "Chat ${chat.chatId} has ended")
        }
        val departmentId = body.optional("department_id")?.let { departmentOf(it).id } ?: chat.departmentId
        val operator = operators.values.firstOrNull { it.isOnline && (departmentId == null || departmentId in it.departmentIds) }
            ?: throw Refusal(409, ERROR_NO_OPERATOR_ONLINE, "No operator of department $departmentId is online")
        takeChat(chat, operator)
        return JsonObject()
    }

    /** GET /appstatus: whether an operator is online, and the departments with whether one of each is. */
    private fun appStatus(): JsonElement = JsonObject().apply {
        addProperty("embed_online", operators.values.any { it.isOnline })
        add("departments", JsonArray().apply {
            departments.values.forEach { department ->
                add(JsonObject().apply {
                    addProperty("id", department.id)
                    addProperty("name", department.name)
                    addProperty("available", operators.values.any { it.isOnline && department.id in it.departmentIds })
                })
            }
        })
    }

    /** POST /closechat: the visitor ends the chat. */
    private fun closeChat(body: JsonObject): JsonElement {
        val chat = chatOfVisitorChatId(body.required("visitor_chat_id"))
        if (chat.status != ChatStatus.Waiting && chat.status != ChatStatus.Open) {
            throw Refusal(409, ERROR_CHAT_ENDED, "Chat ${chat.chatId} has ended")
        }
        val behind = queueBehind(chat)
        val time = nextTime()
        chat.status = ChatStatus.Ended
        chat.endedTime = time
        queueMoved(behind, time)
        return JsonObject().apply { addProperty("ended_time", time) }
    }

    /**
     * POST /reopen: the visitor writes in the ended chat, which waits for an operator again with that question
     * (a reopen question); answers where the chat stands, as for a new one.
     */
    private fun reopen(body: JsonObject): JsonElement {
        val chat = chatOfRequest(body.required("chat_id"), body.optional("visitor_chat_id"))
        val question = body.required("question")
        val questionId = body.required("question_id")
        if (chat.status != ChatStatus.Ended && chat.status != ChatStatus.Missed) {
            throw Refusal(409, ERROR_INVALID_CHAT_STATE, "Chat ${chat.chatId} is ${chat.status}, not ended")
        }
        val time = nextTime()
        chat.messages.add(
            ChatMessage(messageId(chat, time), questionId, "$" + chat.visitor.id, chat.visitor.name, time, question, TYPE_REOPEN_QUESTION)
        )
        chat.status = ChatStatus.Waiting
        chat.attender = null
        chat.acceptedTime = null
        chat.endedTime = null
        return conversationAnswer(chat)
    }

    /** POST /transcriptemail: the chat's transcript is e-mailed to the addresses (recorded with its messages). */
    private fun emailTranscript(body: JsonObject): JsonElement {
        val chat = chatOfRequest(body.required("chat_id"), body.optional("visitor_chat_id"))
        val emails = body.get("emails")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeUnless { email -> email.isJsonNull }?.asString?.trim() }?.filter { it.isNotEmpty() }
            .orEmpty()
        if (emails.isEmpty()) throw missing("emails")
        transcriptEmails.add(TranscriptEmail(chat.chatId, emails, chat.messages.toList(), nextTime()))
        return JsonObject()
    }

    /** POST /feedback: the visitor's rating and comment of the chat, stored on it. */
    private fun chatFeedback(body: JsonObject): JsonElement {
        val chat = chatOfRequest(body.required("chat_id"), body.optional("visitor_chat_id"))
        chat.feedback = Feedback(body.optional("rating")?.toInt(), body.optional("feedback"))
        return JsonObject()
    }

    /**
     * POST /joinproactivechat: the visitor joins the chat an operator started, with the reply as its question;
     * answers the visitor's id in the chat, its operator and the question as stored.
     */
    private fun joinProactiveChat(body: JsonObject): JsonElement {
        val visitor = visitorFrom(body)
        val chat = chatOfRequest(body.required("chat_id"))
        if (!chat.isProactive || chat.visitor !== visitor ||
            body.optional("conversation_id")?.let { it != chat.conversationId } == true
        ) {
            throw Refusal(404, ERROR_CHAT_NOT_FOUND, "No chat ${chat.chatId} started for visitor ${visitor.id}")
        }
        if (chat.isVisitorJoined) throw Refusal(409, ERROR_CONVERSATION_EXISTS, "Chat ${chat.chatId} was joined already")
        if (chat.status != ChatStatus.Open) throw Refusal(409, ERROR_CHAT_ENDED, "Chat ${chat.chatId} has ended")
        val question = body.required("question")
        val time = nextTime()
        val message = ChatMessage(
            messageId(chat, time), body.optional("question_id") ?: time.toString(), "$" + visitor.id, visitor.name, time,
            question, TYPE_QUESTION
        )
        chat.messages.add(message)
        chat.isVisitorJoined = true
        body.optional("session_id")?.let { chat.joinedSessions.add(it) }
        chat.joinCount++
        return JsonObject().apply {
            addProperty("id", chat.visitorChatId)
            addProperty("chat_id", chat.chatId)
            addProperty("wms_chat_id", chat.wmsChatId)
            addProperty("reference_id", chat.referenceId)
            addProperty("attender_id", chat.attender?.id)
            addProperty("attender_name", chat.attender?.name)
            addProperty("attender_email", chat.attender?.email)
            add("question", messageJson(chat, message))
        }
    }

    /**
     * POST /missedvisitor: no operator took the waiting chat (its waiting time ran out, or the visitor left it):
     * it ends as missed; answers its missed-chat info message.
     */
    private fun missedVisitor(body: JsonObject): JsonElement {
        val chat = chatOfVisitorChatId(body.required("visitor_chat_id"))
        if (chat.status != ChatStatus.Waiting) {
            throw Refusal(409, ERROR_INVALID_CHAT_STATE, "Chat ${chat.chatId} is ${chat.status}, not waiting")
        }
        val behind = queueBehind(chat)
        val time = nextTime()
        val info = ChatMessage(messageId(chat, time), null, "\$system", null, time, null, TYPE_INFO, INFO_MISSED_CHAT)
        chat.messages.add(info)
        chat.status = ChatStatus.Missed
        chat.endedTime = time
        chat.isWaitingTimeOver = body.optional("waiting_time_over")?.toBoolean() ?: false
        queueMoved(behind, time)
        return messageJson(chat, info)
    }

    /** POST /predictmessagestatus: what the visitor is typing in the live chat, for its operator to see. */
    private fun predictMessageStatus(body: JsonObject): JsonElement {
        val chat = chatOfRequest(body.required("chat_id"), body.optional("visitor_chat_id"))
        if (chat.status != ChatStatus.Open) {
            throw Refusal(409, ERROR_INVALID_CHAT_STATE, "Chat ${chat.chatId} is ${chat.status}, not open")
        }
        chat.typingPreview = body.optional("text").orEmpty()
        return JsonObject()
    }

    /** GET /form: the app's pre-chat form. */
    private fun formConfiguration(): JsonElement {
        val form = form ?: throw Refusal(404, ERROR_NOT_FOUND, "The app has no form")
        return JsonObject().apply {
            addProperty("dname", form.dname)
            addProperty("title", form.title)
            addProperty("form_type", "conversation")
            add("fields", gson.toJsonTree(form.fields))
            form.departmentIds?.let { add("departments", gson.toJsonTree(it)) }
        }
    }

    /**
     * POST /formmessages: the visitor's answer in the pre-chat form of a conversation. The first answer is the
     * visitor's question, each next one answers the field asked last (a department by its name; "skip" in the
     * meta's type skips it). Answers the next field to ask (`form_message`), or `complete` with the department
     * the answers (or the request's department_id) chose.
     */
    private fun formMessage(body: JsonObject): JsonElement {
        val form = form ?: throw Refusal(404, ERROR_NOT_FOUND, "The app has no form")
        val visitor = visitorFrom(body)
        val session = formSessions.getOrPut(body.required("conversation_id")) { FormSession(body.required("conversation_id")) }
        val text = body.optional("message")
        val isSkipped = body.get("meta")?.takeIf { it.isJsonObject }?.asJsonObject?.optional("type") == "skip"
        val field = session.pendingField
        if (!isSkipped) {
            when (field) {
                "name" -> visitor.name = text
                "email" -> visitor.email = text
                "phone" -> visitor.phone = text
                "department" -> session.departmentId = formDepartments(form).firstOrNull { it.name.equals(text, true) }?.id
                    ?: throw Refusal(404, ERROR_DEPARTMENT_NOT_FOUND, "No department $text in the form")
            }
        }
        session.answers.add(FormAnswer(field, text, body.optional("message_id"), isSkipped, nextTime()))
        session.pendingField = null
        if (session.departmentId == null) {
            session.departmentId = body.optional("department_id")?.let { departmentOf(it).id }
        }
        val next = form.fields.firstOrNull {
            it !in session.askedFields && !(it == "department" && session.departmentId != null)
        }
        if (next != null) {
            session.askedFields.add(next)
            session.pendingField = next
            return JsonObject().apply { add("form_message", formMessageJson(form, next)) }
        }
        return JsonObject().apply {
            addProperty("complete", true)
            session.departmentId?.let { departments[it] }?.let { department ->
                add("department", JsonObject().apply {
                    addProperty("id", department.id)
                    addProperty("name", department.name)
                })
            }
        }
    }

    // State helpers -----------------------------------------------------------------------------------------

    /** The operator takes the chat, which the visitor's live link learns ("operator_joined"). */
    private fun takeChat(chat: Chat, operator: Operator) {
        val behind = queueBehind(chat)
        chat.status = ChatStatus.Open
        chat.attender = operator
        chat.acceptedTime = nextTime()
        addEvent(chat, "operator_joined", chat.acceptedTime!!) { add("attender", userJson(operator)) }
        queueMoved(behind, chat.acceptedTime!!)
    }

    /** An event of the chat for its visitor's live link: its id, type, time and the chat's ids, then [fill]. */
    private fun addEvent(chat: Chat, type: String, time: Long, fill: JsonObject.() -> Unit = {}) {
        val id = (events.lastOrNull()?.id ?: 0L) + 1
        val json = JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            addProperty("time", time)
            addProperty("chat_id", chat.chatId)
            addProperty("wms_chat_id", chat.wmsChatId)
            addProperty("acknowledgement_key", chat.conversationId)
            fill()
        }
        events.add(LiveEvent(id, chat.visitor.id, type, json))
    }

    /** The waiting chats behind [chat] in its department's queue (none when it does not wait). */
    private fun queueBehind(chat: Chat): List<Chat> {
        if (chat.status != ChatStatus.Waiting) return emptyList()
        val waiting = chats.values.filter { it.status == ChatStatus.Waiting && it.departmentId == chat.departmentId }
        return waiting.drop(waiting.indexOf(chat) + 1)
    }

    /** The chats that were [behind] a chat that left the queue have moved up: each one's visitor learns its place. */
    private fun queueMoved(behind: List<Chat>, time: Long) {
        behind.filter { it.status == ChatStatus.Waiting }.forEach { chat ->
            val waiting = chats.values.filter { it.status == ChatStatus.Waiting && it.departmentId == chat.departmentId }
            val answered = chats.values.filter { it.departmentId == chat.departmentId && it.acceptedTime != null }
            addEvent(chat, "queue_position", time) {
                addProperty("current_position", waiting.indexOf(chat) + 1)
                if (answered.isNotEmpty()) {
                    addProperty(
                        "average_response_time",
                        answered.map { (it.acceptedTime!! - it.createdTime) / 1000 }.average().toLong()
                    )
                }
            }
        }
    }

    private fun userJson(operator: Operator) = JsonObject().apply {
        addProperty("id", operator.id)
        addProperty("name", operator.name)
        addProperty("email", operator.email)
    }

    /** The departments the form offers: its own, else all. */
    private fun formDepartments(form: Form): List<Department> =
        form.departmentIds?.mapNotNull { departments[it] } ?: departments.values.toList()

    /** The form's question for [field], as the app's SalesIQFormMessage. */
    private fun formMessageJson(form: Form, field: String): JsonElement = JsonObject().apply {
        addProperty("dname", form.dname)
        val meta = JsonObject()
        when (field) {
            "department" -> {
                addProperty("msg", "Which department would you like to chat with?")
                meta.add("suggestions", gson.toJsonTree(formDepartments(form).map { it.name }))
            }
            else -> {
                addProperty(
                    "msg", when (field) {
                        "name" -> "May I know your name?"
                        "email" -> "What is your email address?"
                        "phone" -> "What is your phone number?"
                        "campaign" -> "Would you like to hear from us about offers and news?"
                        else -> field
                    }
                )
                meta.addProperty("skippable", field != "name")
                val cardType = when (field) {
                    "name" -> "visitor_name"
                    "email" -> "visitor_email"
                    "phone" -> "visitor_phone"
                    else -> field
                }
                meta.add("input_card", JsonObject().apply { addProperty("type", cardType) })
            }
        }
        add("meta", meta)
    }

    private fun newChat(conversationId: String, visitor: Visitor, departmentId: String?, body: JsonObject): Chat {
        val number = ++lastChatNumber
        return Chat(
            chatId = "chat_$number",
            wmsChatId = "wms_$number",
            conversationId = conversationId,
            visitorChatId = "visitor_$number",
            visitor = visitor,
            departmentId = departmentId,
            referenceId = number.toString(),
            createdTime = nextTime(),
            isTriggered = body.optional("triggered_chat")?.toBoolean() ?: false,
            isBot = body.optional("bot")?.toBoolean() ?: false,
            pageTitle = body.optional("page_title"),
        ).also { chats[it.chatId] = it }
    }

    /** The visitor of the request's visitor_id, created on first sight and updated from the request. */
    private fun visitorFrom(body: JsonObject): Visitor {
        val visitor = visitors.getOrPut(body.required("visitor_id")) { Visitor(body.required("visitor_id")) }
        body.optional("screen_name")?.let { visitor.screenName = it }
        body.optional("app_id")?.let { visitor.appId = it }
        body.optional("session_id")?.let { visitor.sessionId = it }
        body.optional("name")?.let { visitor.name = it }
        body.optional("email")?.let { visitor.email = it }
        body.optional("phone")?.let { visitor.phone = it }
        body.optional("avuid")?.let { visitor.avuid = it }
        body.optional("cvuid")?.let { visitor.cvuid = it }
        return visitor
    }

    /** Where the chat stands: its ids, and its place in the department's queue while it waits. */
    private fun conversationAnswer(chat: Chat): JsonElement {
        val answer = JsonObject()
        answer.addProperty("id", chat.visitorChatId)
        answer.addProperty("chat_id", chat.chatId)
        answer.addProperty("wms_chat_id", chat.wmsChatId)
        answer.addProperty("acknowledgement_key", chat.conversationId)
        answer.addProperty("reference_id", chat.referenceId)
        chat.departmentId?.let { departments[it] }?.let { department ->
            answer.add("department", JsonObject().apply {
                addProperty("id", department.id)
                addProperty("name", department.name)
            })
        }
        if (chat.status == ChatStatus.Waiting) {
            val waiting = chats.values.filter { it.status == ChatStatus.Waiting && it.departmentId == chat.departmentId }
            val position = waiting.indexOf(chat) + 1
            // Behind other waiting chats, the chat is queued; the first waiting chat gets the waiting timer.
            if (position > 1) {
                answer.addProperty("queue_type", "chat")
            }
            answer.addProperty("current_position", position)
            val answered = chats.values.filter { it.departmentId == chat.departmentId && it.acceptedTime != null }
            if (answered.isNotEmpty()) {
                answer.addProperty(
                    "average_response_time",
                    answered.map { (it.acceptedTime!! - it.createdTime) / 1000 }.average().toLong()
                )
            }
        }
        return answer
    }

    private fun messageJson(chat: Chat, message: ChatMessage): JsonElement {
        val content = JsonObject()
        content.addProperty("text", message.text)
        message.infoType?.let { content.addProperty("type", it) }
        message.attachment?.let { content.add("attachment", it) }
        message.meta?.let { content.add("meta", it) }
        message.file?.let {
            content.addProperty("file_name", it.name)
            content.addProperty("size", it.content.size.toLong())
        }
        return JsonObject().apply {
            addProperty("id", message.id)
            addProperty("chat_id", chat.chatId)
            addProperty("client_message_id", message.clientMessageId)
            addProperty("sender", message.sender)
            addProperty("display_name", message.displayName)
            addProperty("time", message.time)
            add("message", content)
            addProperty("message_type", message.messageType)
            addProperty("sequence_id", chat.messages.indexOf(message) + 1)
        }
    }

    /** A server time, later than any given before, so that "before fromTime" never misses a message. */
    private fun nextTime(): Long = maxOf(System.currentTimeMillis(), lastTime + 1).also { lastTime = it }

    private fun messageId(chat: Chat, time: Long) = "${chat.chatId}_$time"

    private fun findChat(conversationId: String): Chat? = chats.values.firstOrNull { it.conversationId == conversationId }

    private fun chatOf(chatId: String): Chat = chats[chatId] ?: error("No chat $chatId")

    private fun chatOfRequest(chatId: String): Chat =
        chats[chatId] ?: throw Refusal(404, ERROR_CHAT_NOT_FOUND, "No chat $chatId")

    /** The chat [chatId], which must be the chat of [visitorChatId] when that is given. */
    private fun chatOfRequest(chatId: String, visitorChatId: String?): Chat =
        chatOfRequest(chatId).also {
            if (visitorChatId != null && visitorChatId != it.visitorChatId) {
                throw Refusal(404, ERROR_CHAT_NOT_FOUND, "No chat $chatId of $visitorChatId")
            }
        }

    private fun chatOfVisitorChatId(visitorChatId: String): Chat =
        chats.values.firstOrNull { it.visitorChatId == visitorChatId }
            ?: throw Refusal(404, ERROR_CHAT_NOT_FOUND, "No chat of $visitorChatId")

    private fun operatorOf(id: String): Operator = operators[id] ?: error("No operator $id")

    private fun departmentOf(id: String): Department =
        departments[id] ?: throw Refusal(404, ERROR_DEPARTMENT_NOT_FOUND, "No department $id")

    private fun missing(name: String) = Refusal(400, ERROR_MISSING_PARAMETER, "$name is missing")

    private fun JsonObject.optional(name: String): String? = get(name)?.takeUnless { it is JsonNull }?.asString

    private fun JsonObject.required(name: String): String = optional(name)?.takeIf { it.isNotEmpty() } ?: throw missing(name)
}
