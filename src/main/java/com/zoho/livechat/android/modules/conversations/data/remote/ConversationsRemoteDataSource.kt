package com.zoho.livechat.android.modules.conversations.data.remote

import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient
import com.zoho.livechat.android.modules.common.data.remote.SalesIQHttpClient.segment
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse

/**
 * The server calls of conversations. A conversation is addressed by its id, the acknowledgement key it was
 * started with.
 */
class ConversationsRemoteDataSource {

    /**
     * Starts a conversation with the visitor's question (POST /conversations).
     */
    suspend fun startConversation(
        screenName: String,
        appId: String,
        alias: String,
        question: String,
        conversationId: String,
        questionId: String,
        departmentId: String?,
        isLoggerEnabled: Boolean,
        isTriggeredChat: Boolean,
        isBot: Boolean,
        sessionId: String?,
        avuid: String?,
        cvuid: String?,
        visitorName: String?,
        visitorEmail: String?,
        visitorPhone: String?,
        operatorEmail: String?,
        preChatOperatorId: String?,
        zldp: String?,
        zldt: String?,
        pageTitle: String?,
        prechatForm: String?,
        visitorLocation: Any?,
    ): SalesIQResponse<ConversationResponse> = SalesIQHttpClient.post(
        "/conversations",
        mapOf(
            "screen_name" to screenName,
            "app_id" to appId,
            "visitor_id" to alias,
            "question" to question,
            "conversation_id" to conversationId,
            "question_id" to questionId,
            "department_id" to departmentId,
            "logger_enabled" to isLoggerEnabled,
            "triggered_chat" to isTriggeredChat,
            "bot" to isBot,
            "session_id" to sessionId,
            "avuid" to avuid,
            "cvuid" to cvuid,
            "name" to visitorName,
            "email" to visitorEmail,
            "phone" to visitorPhone,
            "operator_email" to operatorEmail,
            "prechat_operator_id" to preChatOperatorId,
            "zldp" to zldp,
            "zldt" to zldt,
            "page_title" to pageTitle,
            "prechat_form" to prechatForm,
            "visitor_location" to visitorLocation,
        )
    )

    /**
     * Joins the visitor's session to the conversation (POST /conversations/{id}/join).
     */
    suspend fun joinConversation(
        screenName: String,
        conversationId: String,
        sessionId: String,
        alias: String,
    ): SalesIQResponse<Unit> = SalesIQHttpClient.post(
        "/conversations/${segment(conversationId)}/join",
        mapOf(
            "screen_name" to screenName,
            "session_id" to sessionId,
            "visitor_id" to alias,
        )
    )

    /**
     * Leaves the question as a missed-chat message when no one is online (POST /conversations/{id}/missed).
     */
    suspend fun leaveAsMissedConversation(
        screenName: String,
        messageId: String,
        alias: String,
        name: String?,
        email: String?,
        phone: String?,
        avuid: String?,
        cvuid: String?,
        pageTitle: String?,
        visitorInfo: String,
        question: String?,
        departmentId: String?,
        conversationId: String,
    ): SalesIQResponse<ConversationResponse> = SalesIQHttpClient.post(
        "/conversations/${segment(conversationId)}/missed",
        mapOf(
            "screen_name" to screenName,
            "message_id" to messageId,
            "visitor_id" to alias,
            "name" to name,
            "email" to email,
            "phone" to phone,
            "avuid" to avuid,
            "cvuid" to cvuid,
            "page_title" to pageTitle,
            "visitor_info" to visitorInfo,
            "question" to question,
            "department_id" to departmentId,
        )
    )
}
