package com.zoho.livechat.android.modules.common.ui.entities

/**
 * The errors the server answers with a known code.
 */
sealed class SalesIQError(val code: Int, message: String) : Throwable(message) {

    /**
     * Sealed, so a when over these errors must cover each one. The server's code for this case is
     * 1008.
     */
    sealed class Conversations(code: Int, message: String) : SalesIQError(code, message) {

        /** A missed-chat message is refused because an operator is online: start a conversation instead. */
        class LeaveAsMissedConversationEmbedOnline : Conversations(1008, "An operator is online")
    }
}
