/*
 * Each call reports its outcome as a SalesIQResult, and every call but the clearing of the cached
 * joined ids suspends.
 */
package com.zoho.livechat.android.modules.conversations.data.repository

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse

/**
 * Conversations: start, join, leave as missed, update, and the joined ids kept in memory.
 */
internal interface BaseConversationsRepository {

    /**
     * The result carries no value, so chatIdCallback is how a caller can learn the chat id from
     * this call.
     */
    suspend fun startConversation(
        acknowledgementKey: String,
        departmentId: String?,
        isTriggeredChat: Boolean,
        isBot: Boolean,
        pageTitle: String?,
        attenderEmail: String?,
        attenderId: String?,
        chatIdCallback: ((chid: String) -> Unit)?,
    ): SalesIQResult<Unit>

    suspend fun joinConversation(chatId: String?, conversationId: String?): SalesIQResult<Unit>

    /**
     * The LeaveMessageResponse gives the chat id, whether the message was left, and whether a
     * conversation was started instead.
     */
    suspend fun leaveAsMissedConversation(
        chatId: String?,
        acknowledgementKey: String,
        departmentId: String?,
        message: String?,
        pageTitle: String?,
    ): SalesIQResult<LeaveMessageResponse>

    suspend fun updateConversation(chatId: String?, unreadCount: Int?): SalesIQResult<Unit>

    fun clearCachedJoinedConversationIds(): SalesIQResult<Unit>
}
