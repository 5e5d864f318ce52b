package com.zoho.livechat.android.modules.messages.ui

import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.ActionBar
import com.zoho.livechat.android.R
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ktx.isNotNull
import java.text.DecimalFormat
import java.text.NumberFormat

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener{
    internal var salesIQChat: SalesIQChat? = null
    internal var actionBar: ActionBar? = null
    internal lateinit var chatViewHolder: ChatViewHolder
    private var recordStarted = false
    private var canShowReOpenLayout = false

    // Updates the input area, the reopen option and the advertise badge for the current chat state.
    // Status 4 and 3 are treated as a closed chat.
    internal fun handleBottomView() {
        val isClosed = salesIQChat?.status == 4 || salesIQChat?.status == 3
        if(!isClosed) {
            chatViewHolder.reopenGroup.visibility = View.GONE
            // While a recording is in progress, the record view is left showing instead of being
            // swapped for the text input.
            if(!recordStarted) {
                chatViewHolder.bottomLayout.visibility = View.VISIBLE
                chatViewHolder.recordAudioParentView.visibility = View.GONE
                chatViewHolder.inputParentLayout.visibility = View.VISIBLE
            }
            if(shouldHideInput()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
                chatViewHolder.inputParentLayout.alpha = 0.38f
                // Detached before the text is cleared below, so setText("") does not reach this
                // fragment's TextWatcher callbacks. It is attached again when input is re-enabled.
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.isEnabled = false
                setSendInputButtonState(true)
                // This result arrives in a callback, so setActionButtonState is called again there
                // after the hint and text have changed.
                chatViewModel.getLastOperatorMessage(salesIQChat!!.convID) { message ->
                    if(message?.meta.isNotNull()) {
                        val action = message?.meta?.action
                        if("pending".equals(action, true)) {
                            // Typed text is saved as a draft before clearing. The else branch
                            // restores a non-empty draft once input is allowed again.
                            saveMessageDraft()
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(R.string.livechat_bot_action_pending_wait)
                        } else if(message?.meta?.inputCard.isNotNull() && message?.meta?.inputCard?.type.isNotNull()) {
                            saveMessageDraft()
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(R.string.livechat_bot_input_hint)
                        }
                    }
                    setActionButtonState()
                }
            } else {
                // A pending trigger chat that carries a bot id keeps the field disabled and
                // dimmed, but the watcher is still attached below.
                if (ConversationsUtil.getCurrentTriggerWaitingChat()?.botId == null) {
                    chatViewHolder.inputParentLayout.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                } else {
                    chatViewHolder.msgEditText?.isEnabled = false
                    chatViewHolder.inputParentLayout?.alpha = 0.38f
                }
                chatViewHolder.msgEditText.addTextChangedListener(this)
                if(salesIQChat.isNotNull() && !isClosed && salesIQChat?.draft.isNullOrEmpty().not()) {
                    setMessageInputFieldText(chatViewHolder.msgEditText,salesIQChat?.draft)
                }
                chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
                setSendInputButtonState(false)
            }
            setActionButtonState()
        }
        else {
            // The input is hidden only when the reopen layout may be offered. Otherwise a closed
            // chat keeps its current input views.
            if(canShowReOpenLayout) {
                chatViewHolder.bottomLayout.visibility = View.GONE
                chatViewHolder.recordAudioParentView.visibility = View.GONE
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
            }
            if(LiveChatUtil.isReopenEnabled() && LiveChatUtil.checkMultipleChatRestriction().not() && canShowReOpenLayout) {
                chatViewHolder.reopenGroup.visibility = View.VISIBLE
                chatViewHolder.reopenChatButtonText.setOnClickListener {
                    // Cleared first so that a later handleBottomView call on the still-closed chat
                    // does not bring the reopen layout back.
                    canShowReOpenLayout = false
                    // Connects to WMS only when the adapter is not already connected.
                    if(LiveChatAdapter.getStatus() != LiveChatAdapter.Status.CONNECTED) {
                        LDChatConfig.connectToWMS()
                    }
                    chatViewHolder.reopenGroup.visibility = View.GONE
                    actionBar?.setTitle(R.string.livechat_messages_title)
                    chatViewHolder.bottomLayout.visibility = View.VISIBLE
                    chatViewHolder.inputParentLayout.visibility = View.VISIBLE
                    chatViewHolder.inputParentLayout.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                    chatViewHolder.msgEditText.addTextChangedListener(this)
                    chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
                    setSendInputButtonState(true)
                    setActionButtonState()
                    chatViewHolder.msgEditText.requestFocus()
                    LiveChatUtil.showKeyboard(chatViewHolder.msgEditText)
                }
            }else {
                chatViewHolder.reopenGroup.visibility = View.GONE
            }
        }
        // The badge shows for an open chat or when there is no chat at all. A closed chat hides
        // it.
        if(salesIQChat.isNotNull() && salesIQChat?.status != 4 && salesIQChat?.status != 3 && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener {
                LiveChatUtil.openUrl("https://badge-site.example/") // No I18N
            }
            if (chatViewHolder.chatRecyclerView.isNotNull()) {
                chatViewHolder.chatRecyclerView.scrollToPosition(0)
            }
        } else if(salesIQChat == null && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener {
                LiveChatUtil.openUrl("https://badge-site.example/") // No I18N
            }
            if (chatViewHolder.chatRecyclerView.isNotNull()) {
                chatViewHolder.chatRecyclerView.scrollToPosition(0)
            }
        }
        else{
            chatViewHolder.advertiseBadgeParent.visibility = View.GONE
        }
    }


    /**
     * time is in milliseconds. Hours wrap at 24, so whole days are dropped.
     */
    override fun onWaitingTimerTick(time: Long) {
        // Pads each field to two digits, so 5 becomes "05".
        val formatter: NumberFormat = DecimalFormat("00") // No I18N
        val hour: Long = time / (1000 * 60 * 60) % 24
        val min: Long = time / (1000 * 60) % 60
        val sec: Long = time / 1000 % 60
        var str: String = ""
        // Zero fields are left out, and seconds are left out whenever hours are shown. For
        // example, 3,725,000 ms gives "01:02", 65,000 ms gives "01:05", and 3,600,000 ms gives
        // "01".
        if (hour != 0L) {
            str += hour.let { formatter.format(it) }
        }
        if (min != 0L) {
            if (!str.isNullOrEmpty()) {
                str += ":"
            }
            str += min.let { formatter.format(it) }
        }
        if (sec != 0L && hour == 0L) {
            if (!str.isNullOrEmpty()) {
                str += ":"
            }
            str += sec.let { formatter.format(it) }
        }
    }

}
