package com.zoho.livechat.android.modules.messages.ui

import android.graphics.PorterDuff
import android.os.Handler
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import com.zoho.livechat.android.api.MissedVisitor
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.ChatWaitingTimer
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.LiveChatUtil.applySelectableItemBackground
import com.zoho.livechat.android.utils.LiveChatUtil.changeDrawableColor
import com.zoho.livechat.android.utils.LiveChatUtil.getAVUID
import com.zoho.livechat.android.utils.LiveChatUtil.getAnnonID
import com.zoho.livechat.android.utils.LiveChatUtil.getVisitorName
import com.zoho.livechat.android.utils.LiveChatUtil.hideKeyboard
import com.zoho.livechat.android.utils.LiveChatUtil.isProActiveFormContextStarted
import com.zoho.livechat.android.utils.ResourceUtil.getColorAttribute
import com.zoho.salesiqembed.ktx.emptyString
import com.zoho.salesiqembed.ktx.isNotNull

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener,
    ChatWaitingTimerListener {
    internal lateinit var chatViewHolder: ChatViewHolder

    private var predictedMessage = emptyString()
    lateinit var chatViewModel: ChatViewModel

    private var predictHandler: Handler? = null
    internal var queueTimer: QueueTimer? = null
    internal var waitingTimer: ChatWaitingTimer? = null
    internal var endChatTimer: EndChatTimer? = null

    internal var salesIQChat: SalesIQChat? = null

    private fun startChat(department: Department) {
        if (DeviceConfig.isConnectedToInternet() && isNotNull(salesIQChat)) {
            if (isNotNull(chatViewHolder.msgEditText)) {
                hideKeyboard(chatViewHolder.msgEditText)
            }
            // The chosen department is written to the chat and synced before the message and the
            // form API read it.
            salesIQChat?.deptid = department.id
            salesIQChat?.departmentName = department.name
            CursorUtility.syncConversation(salesIQChat)
            val time = LDChatConfig.getServerTime()
            val message: Message = Message.newInstance(
                salesIQChat!!.convID,
                salesIQChat?.visitorid,
                salesIQChat!!.chid,
                Message.Type.Text,
                Message.Status.Sending,
                time.toLong(),
                LiveChatUtil.getString(time),
                department.name,
                time.toLong(),
                time.toLong(),
                getAnnonID(),
                getVisitorName()
            )
            // The message is added locally with Sending status first. Its id is handed to the form
            // API so the result can refer to it.
            chatViewModel.addMessageAsync(message)
            val api = SendFormMessageAPI(salesIQChat, getAVUID(), department.name, message.id)
            api.setFormMessageAPIListener(this)
            api.start()
        } else {
            Toast.makeText(context, com.zoho.livechat.android.R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCampaignSuggestionSelection(text: String, selection: Boolean) {
        if (DeviceConfig.isConnectedToInternet()) {
            if (isNotNull(chatViewHolder.msgEditText)) {
                hideKeyboard(chatViewHolder.msgEditText)
            }
            val time = LDChatConfig.getServerTime()
            val messageString = MessagesUtil.getNewMessageInstance(
                salesIQChat,
                text,
                time,
                getAnnonID(),
                getVisitorName(),
                "",
                Message.Type.Text,
                Message.Status.Sending
            )
            if (messageString != null) {
                chatViewModel.addMessageAsync(messageString)
            }

            val chatId = DeviceConfig.getPreferences()?.getString("proactive_chid", null)
            var localClickChat: SalesIQChat? = null

            // The stored proactive chat is used only while the proactive form context is started.
            // Otherwise the lookup falls back to "temp_chid", then "trigger_temp_chid", and the
            // API gets whatever is found, possibly null.
            if (isNotNull(chatId) && isProActiveFormContextStarted()) {
                localClickChat = LiveChatUtil.getChat(chatId)
            }
            if (localClickChat == null) localClickChat = LiveChatUtil.getChat("temp_chid")
            if (localClickChat == null) localClickChat = LiveChatUtil.getChat("trigger_temp_chid")


            var api: SendFormMessageAPI? = null
            // The form API is created and started only when a message with an id was built, so a
            // null message sends nothing.
            if (isNotNull(messageString) && isNotNull(messageString?.id)) {
                api = SendFormMessageAPI(
                    localClickChat,
                    getAVUID(),
                    selection.toString(),
                    messageString?.id!!
                )
            }
            api?.setFormMessageAPIListener(this)
            api?.start()
        } else {
            Toast.makeText(context, com.zoho.livechat.android.R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFormComplete(chatId: String) {
        // Same fallback order as elsewhere: the given id first, then the two placeholder chats. If
        // all are null, nothing happens.
        salesIQChat = LiveChatUtil.getChat(chatId)
        if (salesIQChat == null) salesIQChat = LiveChatUtil.getChat("temp_chid")
        if (salesIQChat == null) salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
        if (isNotNull(salesIQChat)) {
            val department = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
            if (salesIQChat?.status == 7)
                checkChatConsentAndCallJoinProactive(salesIQChat, LiveChatUtil.getChatConsentConfig())
            else if (!department.isAvailable && LiveChatUtil.getEmbedWaitingTime() > 0) {
                makeOfflineRequest(salesIQChat!!.chid)
            } else {
                // A real chat id joins the existing proactive chat. The placeholder ids start a
                // new conversation with the stored question instead.
                if (isNotNull(salesIQChat?.chid) && !salesIQChat?.chid.equals("temp_chid", ignoreCase = true) && !salesIQChat?.chid.equals("trigger_temp_chid", ignoreCase = true)) {
                    makeJoinProactiveRequest(salesIQChat)
                } else {
                    checkGdprAndStartNewConversation(salesIQChat, chatViewModel.getQuestionBlocking(salesIQChat!!.chid), false)
                }
            }
        }
    }

    override fun onFormDepartmentSelected(department: Department, chatId: String) {
        if (DeviceConfig.isConnectedToInternet()) {
            salesIQChat = LiveChatUtil.getChat(chatId)
            if (salesIQChat == null) salesIQChat = LiveChatUtil.getChat("temp_chid")
            if (salesIQChat == null) salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
            // No local message exists for this selection, so the API is given an empty message id.
            val api = SendFormMessageAPI(salesIQChat, getAVUID(), department.name, emptyString())
            api.setFormMessageAPIListener(this)
            api.start()
            refreshChatList()
        } else {
            Toast.makeText(
                context,
                com.zoho.livechat.android.R.string.livechat_common_nointernet,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    internal fun handleEndChatStartTimer(startTime: Long, endTime: Int) {
        if (LiveChatUtil.getTimeRemaining(startTime, endTime) > 0) {
            // The old timer is cancelled before it is replaced so two timers never report to this
            // listener at once.
            if (isNotNull(endChatTimer)) {
                endChatTimer?.cancel()
            }
            // The remaining time in seconds is scaled to milliseconds with a one-second tick, so
            // 30 seconds gives a 30000 ms timer with 30 ticks.
            endChatTimer = EndChatTimer((LiveChatUtil.getTimeRemaining(startTime, endTime) * 1000).toLong(), 1000)
            endChatTimer?.addListener(this@ChatFragment)
            endChatTimer?.start()
        }
    }

    private fun handleQueueTimer(startTime: Long, endTime: Int) {
        var timeRemaining = LiveChatUtil.getTimeRemaining(startTime, endTime).toLong()
        if (isNotNull(queueTimer)) {
            queueTimer?.cancel()
        }
        // A negative remaining time runs onQueueFinish at once, but a timer is still created below
        // with the effectively endless duration.
        if (timeRemaining < 0) {
            onQueueFinish()
        }
        // Seconds become milliseconds here. A negative value stays negative after scaling (-5
        // becomes -5000) and is replaced by Long.MAX_VALUE, so the timer started below never
        // finishes on its own.
        timeRemaining *= 1000
        if (timeRemaining < 0) {
            timeRemaining = Long.MAX_VALUE //infinity
        }
        queueTimer = QueueTimer(timeRemaining, 1000)
        queueTimer?.addListener(this@ChatFragment)
        queueTimer?.start()
    }

    internal fun handleWaitingTimer(startTime: Long, endTime: Long) {
        val timeRemaining = LiveChatUtil.getTimeRemaining(startTime, LiveChatUtil.getInteger(endTime))
        if (isNotNull(waitingTimer)) {
            waitingTimer?.cancel()
        }
        // While time remains, a one-second-tick waiting timer runs. Once it has elapsed, a
        // missed-visitor request is sent unless the chat status is 2.
        if (timeRemaining > 0) {
            waitingTimer = ChatWaitingTimer((timeRemaining * 1000).toLong(), 1000)
            waitingTimer?.addListener(this@ChatFragment)
            waitingTimer?.start()
        } else if (isNotNull(salesIQChat)) {
            if (salesIQChat?.status != 2) {
                val missedVisitor = MissedVisitor(salesIQChat?.visitorid, true)
                missedVisitor.request()
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Every keystroke re-evaluates the send/mic button without forcing it off.
        setSendInputButtonState(false)
        // While the adapter is not connected, each text change triggers a reconnect instead of the
        // prediction step.
        if (!(com.zoho.livechat.android.comm.LiveChatAdapter.getStatus() == com.zoho.livechat.android.comm.LiveChatAdapter.Status.CONNECTED)) {
            LDChatConfig.connectToWMS()
        } else if (isNotNull(salesIQChat)) {
            // removeMessages before sendEmptyMessage keeps at most one pending message of what 0
            // queued, however fast the user types.
            if (salesIQChat?.status == 2 && predictedMessage.isEmpty() && isNotNull(predictHandler)) {
                predictHandler?.removeMessages(0)
                predictHandler?.sendEmptyMessage(0)
            }
        }
    }

    internal fun setSendInputButtonState(forceDisable: Boolean) {
        val canEnableSendButton = canEnableSendButton()
        val canEnableMic = canEnableMic()
        val canShowMic = canShowMic()
        // The mic icon replaces the send icon whenever it can be shown. Its color only signals
        // whether recording is enabled.
        if (canShowMic) {
            chatViewHolder.sendButton.setImageResource(com.zoho.livechat.android.R.drawable.salesiq_vector_mic)
            context?.let {
                val colorAttr = if (canEnableMic) com.zoho.livechat.android.R.attr.siq_chat_input_recordiconcolor else
                    com.zoho.livechat.android.R.attr.siq_chat_input_record_disabled_icon_color
                chatViewHolder.sendButton.drawable.setColorFilter(getColorAttribute(it, colorAttr), PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            context?.let {
                chatViewHolder.sendButton.setImageDrawable(
                    changeDrawableColor(
                        it,
                        com.zoho.livechat.android.R.drawable.salesiq_vector_send,
                        getColorAttribute(context, com.zoho.livechat.android.R.attr.siq_message_send_button_icon_color)
                    )
                )
            }
        }
        // Operator precedence makes this (mic shown and enabled, not forced off) or (send enabled,
        // not forced off), so forceDisable always wins over both.
        if (canShowMic && canEnableMic && !forceDisable || canEnableSendButton && !forceDisable) {
            chatViewHolder.sendLayout.setOnClickListener(this@ChatFragment)
            chatViewHolder.sendLayout.setOnTouchListener(this@ChatFragment)
            applySelectableItemBackground(chatViewHolder.sendLayout)
            chatViewHolder.sendButton.alpha = 1f
        } else {
            // Disabling removes both listeners and the ripple background and dims the icon to 0.52
            // alpha.
            chatViewHolder.sendLayout.setOnClickListener(null)
            chatViewHolder.sendLayout.setOnTouchListener(null)
            chatViewHolder.sendLayout.setBackgroundResource(0)
            chatViewHolder.sendButton.alpha = 0.52f
        }
    }

}
