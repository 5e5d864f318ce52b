package com.zoho.livechat.android.modules.messages.domain.entities

import android.util.Patterns
import com.google.gson.annotations.SerializedName

/**
 * One chat message as the app shows it: who sent it, its kind and send status, its times, its text, and the
 * optional bot meta, attachment, local-file extras, quoted message and info-line data.
 *
 * Some values are read under two names: [messageId] / [id], [type] / [messageType], [text] / [message],
 * [time] / [serverTime], [addedAt] / [clientTime], [displayName] (built as `name`), [isBot] (copied as
 * `isBotMsg`), [acknowledgementKey] (built as `conversationId` or `convID`).
 */
data class Message(
    /** The conversation id the visitor side makes before the server gives a chat id. */
    val acknowledgementKey: String?,
    val visitorId: String?,
    val chatId: String,
    /** The live link's (WMS) chat id. */
    val rChatId: String? = null,
    val type: Type,
    val status: Status,
    val messageId: String,
    val uniqueID: String?,
    val text: String?,
    /** The server time of the message. */
    val time: Long,
    /** When the message was added on this device. */
    val addedAt: Long,
    /** When the message was last synced with the server, -1 when never. */
    val messageSyncedAt: Long,
    val sender: String?,
    val displayName: String?,
    val senderName: String?,
    val isBot: Boolean = false,
    /** True while the typing preview of this message shows; null for a plain message. */
    val isTyping: Boolean? = null,
    val isRead: Boolean? = null,
    /** The message's place in the chat's transcript, 1 for the first; null until the server numbers it. */
    val sequenceId: Long? = null,
    val meta: Meta? = null,
    val attachment: Attachment? = null,
    val extras: Extras? = null,
    val respondedMessage: RespondedMessage? = null,
    val infoMessage: InfoMessage? = null,
) {

    /** The message's text (the same as [text]). */
    val message: String? = text

    /**
     * These aliases have no storage of their own, so they always follow the main values, also
     * after copy.
     */
    val id: String get() = messageId
    val messageType: Type get() = type
    val serverTime: Long get() = time
    val clientTime: Long get() = addedAt

    /** A bot message that asks for one typed value through an input card. */
    val isInputCard: Boolean get() = meta?.inputCard != null

    /** A form message that asks the visitor to choose a department. */
    val isDepartmentForm: Boolean get() = meta?.isFormMessage == true && meta.suggestions != null

    /**
     * A message as the visitor side builds it. [text] is the text; [message] (a comment) stands in for it
     * only when there is no text. [time] is the server time, [sentTime] the sync time.
     */
    constructor(
        conversationId: String?,
        visitorId: String?,
        chatId: String,
        type: Type,
        status: Status,
        id: String,
        uniqueID: String?,
        text: String?,
        message: String?,
        time: Long,
        sentTime: Long,
        sender: String?,
        name: String?,
        senderName: String?,
        rChatId: String? = null,
        isBot: Boolean = false,
    ) : this(
        acknowledgementKey = conversationId,
        visitorId = visitorId,
        chatId = chatId,
        rChatId = rChatId,
        type = type,
        status = status,
        messageId = id,
        uniqueID = uniqueID,
        text = text ?: message,
        time = time,
        addedAt = time,
        messageSyncedAt = sentTime,
        sender = sender,
        displayName = name,
        senderName = senderName,
        isBot = isBot,
    )

    /** [copy] with the bot flag under its other name. */
    fun copy(
        isBotMsg: Boolean,
        acknowledgementKey: String? = this.acknowledgementKey,
        type: Type = this.type,
        status: Status = this.status,
        messageId: String = this.messageId,
        text: String? = this.text,
        time: Long = this.time,
        addedAt: Long = this.addedAt,
        messageSyncedAt: Long = this.messageSyncedAt,
        sender: String? = this.sender,
        senderName: String? = this.senderName,
        meta: Meta? = this.meta,
    ): Message = copy(
        acknowledgementKey = acknowledgementKey, type = type, status = status, messageId = messageId, text = text,
        time = time, addedAt = addedAt, messageSyncedAt = messageSyncedAt, sender = sender, senderName = senderName,
        meta = meta, isBot = isBotMsg
    )

    /**
     * newInstance gives uniqueID the messageId, while a server message's uniqueID is the server's
     * id. addInfoMessage replaces any info line the message already has.
     */
    companion object {

        /**
         * A message the visitor writes: [messageId] is also its unique id, [time] its server time, [addedAt]
         * when it was added here and [messageSyncedAt] when it was synced.
         */
        fun newInstance(
            convID: String?,
            visitorId: String?,
            chid: String,
            type: Type,
            status: Status,
            time: Long,
            messageId: String,
            text: String?,
            addedAt: Long,
            messageSyncedAt: Long,
            sender: String?,
            senderName: String?,
            respondedMessage: RespondedMessage? = null,
            meta: Meta? = null,
        ): Message = Message(
            acknowledgementKey = convID,
            visitorId = visitorId,
            chatId = chid,
            type = type,
            status = status,
            messageId = messageId,
            uniqueID = messageId,
            text = text,
            time = time,
            addedAt = addedAt,
            messageSyncedAt = messageSyncedAt,
            sender = sender,
            displayName = senderName,
            senderName = senderName,
            respondedMessage = respondedMessage,
            meta = meta,
        )

        /** This message carrying the info line [info]. */
        fun Message.addInfoMessage(info: InfoMessage): Message? = copy(infoMessage = info)
    }

    /** The kind of a message; [stringValue] is how it is stored and sent. */
    enum class Type(val stringValue: String) {
        /**
         * These strings are written to rows and matched on read. Changing one makes stored
         * messages of that kind map to null, so they drop out.
         */
        Text("text"),
        Question("question"),
        ReopenQuestion("reopen_question"),
        Image("image"),
        Audio("audio"),
        File("file"),
        Feedback("feedback"),
        /**
         * Only this type gets an info line from the mappers.
         */
        InfoMessage("info"),
        InlineForm("inline_form");

        /**
         * Matching ignores case, so "TEXT" gives Text. Null or an unknown string gives null, never
         * an exception.
         */
        companion object {
            /** The type stored as [value], null for an unknown one. */
            @JvmStatic
            fun from(value: String?): Type? = values().firstOrNull { it.stringValue.equals(value, true) }
        }
    }

    /** The send status; stored by ordinal, so keep the order. */
    enum class Status { Sending, Sent, Failure }

    /** Bot, form and card data of a message, as the server (or a form) sends it. */
    data class Meta(
        /** Seconds the typing preview shows before the message. */
        @SerializedName("typing_delay") val typingDelay: Long? = null,
        @SerializedName("skippable") val isSkippable: Boolean? = null,
        @SerializedName("form_msg") val isFormMessage: Boolean? = null,
        @SerializedName("campaign_suggestions") val campaignSuggestions: List<String>? = null,
        @SerializedName("suggestions") val suggestions: List<Any>? = null,
        @SerializedName("display_card") val displayCard: DisplayCard? = null,
        @SerializedName("input_card") val inputCard: InputCard? = null,
        @SerializedName("hide_input") val hideInput: Boolean? = null,
        /** The quoted message, as JSON. */
        @SerializedName("card_data") val cardData: String? = null,
        /** "pending" while a bot action runs. */
        @SerializedName("action") val action: String? = null,
        /** e.g. "wait_for_user_input". */
        @SerializedName("behaviour") val behaviour: String? = null,
        @SerializedName("allow_typing") val allowTyping: Boolean? = null,
        @SerializedName("can_hand_off") val canHandOff: Boolean? = null,
        @SerializedName("hand_off_configuration") val handOffConfiguration: HandOffConfiguration? = null,
    ) {
        /**
         * The card's validation holds the check for what the visitor types.
         */
        data class DisplayCard(
            @SerializedName("validate") val validation: Validation? = null,
            @SerializedName("image") val image: String? = null,
            @SerializedName("elements") val elements: List<Element>? = null,
        ) {
            data class Element(
                @SerializedName("id") val id: String? = null,
                @SerializedName("image") val image: String? = null,
            )
        }

        /** How typed input is checked: [format] "name", "email" or "phoneno"; [error] is shown when it fails. */
        data class Validation(
            @SerializedName("format") val format: String? = null,
            @SerializedName("error") val error: String? = null,
        ) {
            fun validate(input: String): Boolean = when (format?.lowercase()) {
                "name" -> input.isNotBlank()
                "email" -> Patterns.EMAIL_ADDRESS.matcher(input.trim()).matches()
                "phoneno" -> Patterns.PHONE.matcher(input.trim()).matches()
                else -> true
            }
        }

        /**
         * Its presence alone makes isInputCard true, even with a null type.
         */
        data class InputCard(@SerializedName("type") val type: String? = null)

        /** The banner offering an operator: its [text] and the line shown once asked. */
        data class HandOffConfiguration(
            @SerializedName("text") val text: String? = null,
            @SerializedName("acknowledgement") val acknowledgement: String? = null,
        )
    }

    /** A file sent with a message. */
    data class Attachment(
        val name: String?,
        val mimeType: String?,
        val size: Long,
        val path: String?,
        val dimension: Dimension? = null,
        val contentType: String? = null,
    ) {
        /**
         * The same value as name, under a second name.
         */
        val fileName: String? get() = name

        /** An image's size in pixels. */
        data class Dimension(val width: Int, val height: Int)
    }

    /** The local file of a message: its path ([name]), file name, size, and for media the duration and its "mm:ss" text. */
    data class Extras(
        val name: String?,
        val fileName: String?,
        val size: Long,
        val duration: Long = 0,
        val displaySize: String? = null,
    )

    /** The message a reply quotes. */
    data class RespondedMessage(val type: Type?, val id: String?, val sender: String?) {
        /**
         * A non-string id is kept as its toString, so 42L becomes "42" and null stays null. A
         * String argument picks the primary constructor.
         */
        constructor(type: Type?, id: Any?, sender: String?) : this(type, id?.toString(), sender)
    }

    /** An info line in the chat (joined, missed, reopened, ended, forwarded, transferred...). */
    data class InfoMessage(
        @SerializedName("mode") val mode: String? = null,
        @SerializedName("time") val time: Long? = null,
        @SerializedName("user_list") val userList: User? = null,
        @SerializedName("operation_user") val operationUser: User? = null,
        @SerializedName("transfer_to") val transferTo: User? = null,
    ) {
        /**
         * It has the same fields as the server's user, and the mappers copy them one to one, so
         * nothing is lost on a round trip.
         */
        data class User(
            @SerializedName("id") val id: String? = null,
            @SerializedName("name") val name: String? = null,
        )

        /**
         * mode stays a plain string, so a mode missing from this list still loads; value is the
         * string to compare it with. MissedChat and ChatMissed are distinct values.
         */
        enum class Mode(val value: String) {
            AddSupportRepresentative("ADD_SUPPORT_REPRESENTATIVE"),
            JoinSupport("JOIN_SUPPORT"),
            ChatMissed("CHAT_MISSED"),
            BotTransferMissed("BOT_TRANSFER_MISSED"),
            MissedChat("MISSED_CHAT"),
            ReOpen("REOPEN"),
            EndChat("END_CHAT"),
            ChatMonitorJoin("CHAT_MONITOR_JOIN"),
            AcceptForward("ACCEPT_FORWARD"),
            AcceptTransfer("ACCEPT_TRANSFER"),
            ForwardSupport("FORWARD_SUPPORT"),
            Transfer("TRANSFER"),
        }
    }
}
