package com.zoho.livechat.android.modules.conversations.data.local

import android.content.ContentValues
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract.ChatConversation

/**
 * Writes to the stored chats (through the module's content provider).
 */
class ConversationsLocalDataSource {

    /**
     * Updates every row with this chat id. No matching row still counts as success, and any
     * exception becomes a failed result.
     */
    private fun update(chatId: String, values: ContentValues): SalesIQResult<Unit> = runCatching {
        val resolver = checkNotNull(MobilistenInitProvider.application()) { "The application is not known yet" }.contentResolver
        resolver.update(ChatConversation.contenturi, values, "${ChatConversation.CHATID}=?", arrayOf(chatId))
        Unit
    }.fold({ SalesIQResult.success(it) }, { SalesIQResult.failure(it) })

    /**
     * The chat waits in a queue at [currentPosition], each place taking about [averageResponseTime] seconds;
     * the queue timer starts now.
     */
    fun updateChatQueueDetails(chatId: String, currentPosition: Int?, averageResponseTime: Long?): SalesIQResult<Unit> =
        update(chatId, ContentValues().apply {
            // A null position or response time is stored as 0, which canShowQueue reads as unset.
            put(ChatConversation.QUEUE_POSITION, currentPosition ?: 0)
            put(ChatConversation.QUEUE_END_TIME, averageResponseTime ?: 0)
            // The start is taken from the server's clock, not the device's.
            put(ChatConversation.QUEUE_START_TIME, LDChatConfig.getServerTime())
        })

    /** Sets the chat's count of unread messages. */
    fun updateConversation(chatId: String?, unreadCount: Int?): SalesIQResult<Unit> =
        if (chatId == null || unreadCount == null) {
            // Nothing is written when either value is missing.
            SalesIQResult.failure(Throwable("chatId and unreadCount must not be null"))
        } else {
            update(chatId, ContentValues().apply { put(ChatConversation.UNREAD_COUNT, unreadCount) })
        }
}
