package com.zoho.livechat.android.modules.messages.data.remote.responses

import com.google.gson.annotations.SerializedName

/**
 * A message as the server sends it. [messageType] is a Message.Type.stringValue.
 */
data class MessageResponse(
    @SerializedName("id") val id: String?,
    @SerializedName("chat_id") val chatId: String?,
    @SerializedName("client_message_id") val clientMessageId: String?,
    @SerializedName("sender") val sender: String?,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("time") val time: Long?,
    @SerializedName("message") val message: Message?,
    @SerializedName("message_type") val messageType: String?,
    /** The message's place in the chat, 1 for its first message. */
    @SerializedName("sequence_id") val sequenceId: Long? = null,
) {
    /**
     * The body of a message: its [text]; for an info line [type] is its mode (e.g. "MISSED_CHAT", see
     * Message.InfoMessage.Mode) with the people it names.
     */
    data class Message(
        @SerializedName("text") val text: String? = null,
        @SerializedName("type") val type: String? = null,
        @SerializedName("user_list") val userList: User? = null,
        @SerializedName("operation_user") val operationUser: User? = null,
        @SerializedName("transfer_to") val transferTo: User? = null,
        @SerializedName("meta") val meta: com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta? = null,
    )

    /**
     * A person named in an info line. Both the id and the name may be missing.
     */
    data class User(
        @SerializedName("id") val id: String? = null,
        @SerializedName("name") val name: String? = null,
    )
}
