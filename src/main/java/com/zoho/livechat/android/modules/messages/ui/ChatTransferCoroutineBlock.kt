package com.zoho.livechat.android.modules.messages.ui

import android.widget.Toast
import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.MobilistenUtil
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the answer to the request that hands a bot's chat to an operator ([errorCode] null when it was
 * accepted), on the main thread. Once accepted the operator's join reaches the screen through the live link;
 * when refused the visitor is told, and the "connect to an operator" banner shows again so it can be retried.
 */
internal class ChatTransferCoroutineBlock(
    private val errorCode: Int?,
    private val fragment: ChatFragment,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Success needs nothing here, since the operator's join arrives over the live link.
        if (errorCode != null) {
            MobilistenUtil.showToast(R.string.mobilisten_general_failure_error, Toast.LENGTH_SHORT)
            // Once the fragment is detached, only the toast shows.
            if (fragment.view != null) {
                // Before any messages are read, the banner is decided on an empty list.
                fragment.handleHandOffToOperatorBanner(fragment.chatViewModel.messagesStateFlow.value ?: emptyList())
            }
        }
    }
}
