package com.zoho.livechat.android.modules.messages.ui

import android.os.Handler
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.salesiqembed.ktx.isNotNull

class ChatFragment : BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    MessagesItemClickListener,
    EndChatTimerListener,
    View.OnTouchListener,
    MessagesWidgetListener,
    FormMessageAPIListener,
    QueueTimerListener,
    ChatWaitingTimerListener {

    private var chatLinearLayoutManager: LinearLayoutManager? = null
    private var salesIQChat: SalesIQChat? = null

    private var pendingActionHandler: Handler? = null

    private fun shouldHideInput(): Boolean {
        var hideInput = false
        // Without a layout manager and a chat the input is never hidden.
        if (chatLinearLayoutManager.isNotNull() && salesIQChat.isNotNull()) {
            val messages = chatViewModel.messagesStateFlow.value as List<Message>?
            if (messages != null) {
                // An empty message list leaves the input shown.
                val message = messages.firstOrNull()
                if (message != null) {
                    if (salesIQChat?.isBotAttender == true) {
                        hideInput =
                            message.isInputCard ||
                            message.meta.isNotNull() && (
                            if (message.meta?.action.contentEquals("pending", true)) {
                                // A pending action hides the input for up to three minutes
                                val delta = LDChatConfig.getServerTime() - message.serverTime
                                // With delta 60000 ms, the re-check is queued 120000 ms later,
                                // when the three minutes run out; once delta reaches 180000 the
                                // pending action no longer hides input.
                                if (delta < 180000) {
                                    // Dropping any queued message 0 first keeps only one delayed
                                    // re-check alive.
                                    pendingActionHandler?.removeMessages(0)
                                    pendingActionHandler?.sendEmptyMessageDelayed(0, 180000 - delta)
                                    true
                                } else {
                                    false
                                }
                            } else {
                                message.meta?.hideInput == true
                            })
                        // For a bot attender these rules can only force hiding, never undo an
                        // earlier hide.
                        if (!message.isDepartmentForm) {
                            if (message.meta?.behaviour.isNotNull()) {
                                if (message.meta?.behaviour.contentEquals("wait_for_user_input", true) && message.meta?.allowTyping == false) {
                                    hideInput = true
                                }
                            }
                        } else {
                            hideInput = true
                        }
                    } else {
                        // For other attenders a department form or meta hideInput hides input;
                        // otherwise only wait_for_user_input without typing does.
                        if (!message.isDepartmentForm && (!message.meta.isNotNull() || message.meta?.hideInput != true)) {
                            if (message.meta?.behaviour.isNotNull()) {
                                hideInput =
                                    message.meta != null && message.meta?.behaviour.contentEquals("wait_for_user_input", true) && message.meta?.allowTyping == false
                            }
                        } else {
                            hideInput = true
                        }
                    }
                }
            }
        }
        // Even when every rule asks to hide, a chat with status 3 or 4 keeps its input shown.
        return hideInput && (!salesIQChat.isNotNull() || (salesIQChat?.status != 4 && salesIQChat?.status != 3))
    }
}
