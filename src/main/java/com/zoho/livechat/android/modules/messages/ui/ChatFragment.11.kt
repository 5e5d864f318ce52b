package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    companion object

    internal var actionBar: ActionBar? = null
    internal lateinit var chatViewHolder: ChatViewHolder
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    internal var salesIQChat: SalesIQChat? = null
    private var predictedMessage = ""
    private var canShowReOpenLayout = false

    /**
     * Routes the typed text by the chat's status. A null chat starts a new chat, 2 offers card
     * masking, 7 and 6 are proactive and trigger replies, 4 and 3 reopen, and 1 and 5 send into
     * the open conversation.
     */
    private fun handleSendButtonClick(enteredTextMessage: String) {
        // Set on the first send and never reset here.
        if (!canShowReOpenLayout) {
            canShowReOpenLayout = true
        }
        predictedMessage = ""
        if (salesIQChat == null) {
            handleNewChatRequest(enteredTextMessage)
            refreshChatList()
            handleBottomView()
        } else if (salesIQChat!!.status == 2) {
            if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)) {
                val builder = getActivity()?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }?.setMessage(R.string.livechat_gdpr_creditcardmask)
                builder?.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok
                ) { dialog, which ->
                    chatViewHolder.msgEditText.setText("")
                    // Positive sends the masked text and negative sends the original. Both clear
                    // the input, and dismissing the dialog sends nothing.
                    sendMessage(LiveChatUtil.getMaskedMessage(enteredTextMessage))
                }
                builder?.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel
                ) { dialog, which ->
                    chatViewHolder.msgEditText.setText("")
                    sendMessage(enteredTextMessage)
                }
                val alertDialog = builder?.create()
                alertDialog?.let { alertDialog ->
                    alertDialog.setOnShowListener {
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                            ResourceUtil.fetchAccentColor(getActivity()))
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                            ResourceUtil.fetchAccentColor(getActivity()))
                    }
                }
                alertDialog?.show()
            } else {
                validateAndSendMessage(enteredTextMessage)
            }
        } else if (this.salesIQChat?.status == 7) {
            chatViewHolder.msgEditText.setText("")
            handleProactiveReplyMessage(enteredTextMessage)
            refreshChatList()
            handleBottomView()
        } else if (this.salesIQChat?.status == 6) {
            chatViewHolder.msgEditText.setText("")
            handleTriggerReplyMessage(enteredTextMessage)
            refreshChatList()
            handleBottomView()
        } else if (this.salesIQChat?.status == 4 || this.salesIQChat?.status == 3) {
            actionBar?.setTitle(R.string.livechat_messages_title)
            this.salesIQChat?.run {
                draft = ""
                attenderName = ""
                attenderEmail = ""
                attenderid = ""
                attenderImgkey = ""
                chatViewHolder.msgEditText.setText("")
                // The time returned here is reused as lastmsgtime and passed as a string to
                // onReopenClick, so the stored chat and the reopen request share one timestamp.
                val newTimeInMilliSec = addReopenMessages(enteredTextMessage)
                lastmsgtime = newTimeInMilliSec
                // Status is set to 1 and synced before the broadcast, so receivers of
                // "refreshchat" read the reopened state.
                status = 1
                CursorUtility.syncConversation(this@run)
                val broadcastIntent = Intent("receivelivechat")
                broadcastIntent.putExtra("message", "refreshchat")
                broadcastIntent.putExtra("chid", this.chid)
                ZohoSalesIQ.getApplicationManager()?.application?.let {
                    LocalBroadcastManager.getInstance(it).sendBroadcast(broadcastIntent)
                }
                // Without a chid the feedback message stays and no reopen request is sent, though
                // the local state is already reset.
                chid?.let {
                    chatViewModel.deleteMessage(it, Message.Type.Feedback)
                    onReopenClick(it, enteredTextMessage, newTimeInMilliSec.toString())
                }
            }
        } else if (this.salesIQChat?.status == 1 || this.salesIQChat?.status == 5) {
            // While a form context is running, text is validated and sent as a form answer instead
            // of a plain message.
            if (LiveChatUtil.isFormContextStarted()) {
                validateAndSendMessage(enteredTextMessage, true)
            } else {
                salesIQChat?.run {
                    draft = ""
                    question = enteredTextMessage
                }
                CursorUtility.syncConversation(salesIQChat)
                chatViewHolder.msgEditText.setText("")
                val currentTime = LDChatConfig.getServerTime()
                val message = Message.newInstance(
                    salesIQChat!!.convID, salesIQChat?.visitorid, salesIQChat!!.chid,
                    Message.Type.Text, Message.Status.Sending, currentTime, LiveChatUtil.getString(currentTime),
                    enteredTextMessage, currentTime, currentTime, LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName()
                )
                // The placeholder chids, compared case-insensitively, go through the GDPR check
                // and a new conversation instead of a direct send.
                if (salesIQChat?.chid.equals("temp_chid", true) || salesIQChat?.chid.equals("trigger_temp_chid", true)) {
                    checkGdprAndStartNewConversation(salesIQChat, message, true)
                } else {
                    sendMessage(salesIQChat, message)
                }
            }
        }
    }

    private fun validateAndSendMessage(
        enteredTextMessage: String,
        isFormMessage: Boolean = false
    ) {
        var isValid = true
        var error: String? = null
        // Validation comes from the display card of the first message in the list. With an empty
        // list nothing is sent and the input is kept. A card without validation leaves isValid
        // true.
        chatViewModel.messagesStateFlow.value?.firstOrNull()
            ?.let { message ->
                message.meta?.displayCard?.validation?.let { validation ->
                    if (enteredTextMessage.isNotNull()) {
                        isValid = validation.validate(enteredTextMessage)
                        error = validation.error
                    }
                }
                // Input clearing, sending and the error display run on the main-thread scope.
                mainThreadCoroutineScope.launch {
                    // Only input that passes the card's validation is sent
                    if (isValid) {
                        chatViewHolder.msgEditText.setText("")
                        if (isFormMessage) {
                            sendFormMessage(enteredTextMessage, true, null)
                        } else {
                            sendMessage(enteredTextMessage)
                        }
                    } else {
                        chatViewHolder.msgEditText.error = error
                    }
                }
            }
    }

    internal fun sendFormMessage(
        enteredTextMessage: String, insertMessage: Boolean,
        messageId: Long?
    ) {
        // A passed messageId doubles as the message time, so the local message and the API call
        // share it. With null the server time is used.
        val currentTime = messageId ?: LDChatConfig.getServerTime()
        // With insertMessage false no local message is added. The API call is still made.
        if (insertMessage) {
            val newMessage = MessagesUtil.getNewMessageInstance(
                salesIQChat, enteredTextMessage, currentTime, LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(), null, Message.Type.Text, Message.Status.Sending
            )
            if (newMessage.isNotNull()) {
                chatViewModel.addMessageAsync(newMessage)
            }
        }
        val currentFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
        if (currentFormMessage.isNotNull()) {
            if (currentFormMessage?.meta?.inputCard.isNotNull()) {
                val type = currentFormMessage?.meta?.inputCard?.type
                // The input card type is matched case-insensitively, and only name, email and
                // phone update the visitor. Other types leave the visitor unchanged.
                when {
                    type.equals("visitor_name", true) -> {
                        ZohoLiveChat.Visitor.setName(enteredTextMessage)
                    }

                    type.equals("visitor_email", true) -> {
                        ZohoLiveChat.Visitor.setEmail(enteredTextMessage)
                    }

                    type.equals("visitor_phone", true) -> {
                        ZohoLiveChat.Visitor.setContactNumber(enteredTextMessage)
                    }
                }
            }
        }
        refreshChatList()
        val sendFormMessageAPI = SendFormMessageAPI(
            salesIQChat, LiveChatUtil.getAVUID(), enteredTextMessage,
            currentTime.toString()
        )
        // The API result is delivered back to this fragment through FormMessageAPIListener.
        sendFormMessageAPI.setFormMessageAPIListener(this)
        sendFormMessageAPI.start()
    }

}
