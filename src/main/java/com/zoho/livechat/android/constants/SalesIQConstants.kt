package com.zoho.livechat.android.constants

/** Constants shared with the server. */
object SalesIQConstants {

    /**
     * Codes are matched by their number, not by name.
     */
    object Error {

        /** Error codes the server answers with (`{"error": {"code": ...}}`). */
        enum class Codes(val code: Int) {
            /** The conversation no longer exists on the server (it was deleted). */
            INVALID_CONVERSATION_ID(1002),
        }
    }
}
