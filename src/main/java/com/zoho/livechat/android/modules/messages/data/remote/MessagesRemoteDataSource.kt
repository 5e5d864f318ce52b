package com.zoho.livechat.android.modules.messages.data.remote

import com.google.gson.JsonParser
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Base64

/**
 * The server calls of messages: send, fetch a chat's transcript, mark read.
 */
class MessagesRemoteDataSource {

    /**
     * Sends a visitor's message to the chat (POST /messages). A file goes with it, base64 encoded in
     * `file.content`; [attachment] is the message's attachment as JSON.
     */
    suspend fun sendMessage(
        screenName: String,
        chatId: String,
        visitorId: String,
        clientMessageId: String,
        message: String?,
        messageType: String,
        attachment: String?,
        file: File?,
    ): SalesIQResponse<MessageResponse> {
        // The whole file is read into memory on IO. Base64 grows it by a third, so 3 MB are sent
        // as about 4 MB. size is the raw length in bytes.
        val fileBody = file?.let {
            withContext(Dispatchers.IO) {
                mapOf(
                    "name" to it.name,
                    "size" to it.length(),
                    "content" to Base64.getEncoder().encodeToString(it.readBytes())
                )
            }
        }
        return SalesIQHttpClient.post(
            "/messages",
            mapOf(
                "screen_name" to screenName,
                "chat_id" to chatId,
                "visitor_id" to visitorId,
                "client_message_id" to clientMessageId,
                "message" to message,
                "message_type" to messageType,
                "attachment" to attachment?.let { JsonParser.parseString(it) },
                "file" to fileBody,
            )
        )
    }

    /**
     * The chat's newest messages before [fromTime], the newest when it is null (GET /messages).
     */
    suspend fun getMessagesTranscript(
        screenName: String,
        chatId: String,
        wmsChatId: String?,
        fromTime: Long?,
    ): SalesIQResponse<List<MessageResponse>> = SalesIQHttpClient.get(
        "/messages",
        mapOf(
            "screen_name" to screenName,
            "chat_id" to chatId,
            "wms_chat_id" to wmsChatId,
            "from_time" to fromTime,
        )
    )

    /**
     * Marks the chat's messages read up to the one with [uniqueId], all of them when it is null
     * (POST /messages/read).
     */
    suspend fun readMessage(
        screenName: String,
        chatId: String,
        visitorId: String,
        uniqueId: String?,
    ): SalesIQResponse<Unit> = SalesIQHttpClient.post(
        "/messages/read",
        mapOf(
            "screen_name" to screenName,
            "chat_id" to chatId,
            "visitor_id" to visitorId,
            "unique_id" to uniqueId,
        )
    )
}
