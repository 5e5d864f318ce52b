package com.zoho.livechat.android.modules.conversations.data.remote.entities

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a new conversation or a missed-chat message: the chat it made and where it stands.
 */
data class ConversationResponse(
    /** The visitor's id in this chat (the chat's VISITORID). */
    @SerializedName("id") val id: String?,
    @SerializedName("chat_id") val chatId: String,
    @SerializedName("wms_chat_id") val wmsChatId: String?,
    @SerializedName("acknowledgement_key") val acknowledgementKey: String?,
    @SerializedName("department") val department: Department?,
    @SerializedName("reference_id") val referenceId: String?,
    /** "chat" when the chat waits in the department's queue, null otherwise. */
    @SerializedName("queue_type") val queueType: String?,
    @SerializedName("module") val module: String?,
    /** The chat's place in the queue, 1 for the first. */
    @SerializedName("current_position") val currentPosition: Int?,
    /** Seconds the department takes on average to answer a waiting chat. */
    @SerializedName("average_response_time") val averageResponseTime: Long?,
) {
    /**
     * The department the server placed the chat in. Both fields are nullable, so a reader must
     * handle an answer that gives the id only, the name only, or no department at all.
     */
    data class Department(
        @SerializedName("id") val id: String?,
        @SerializedName("name") val name: String?,
    )
}
