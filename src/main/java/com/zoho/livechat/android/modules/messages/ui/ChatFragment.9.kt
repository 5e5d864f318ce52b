package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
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
import com.zoho.salesiqembed.ZohoSalesIQ
import java.util.UUID

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {
    var salesIQChat: SalesIQChat? = null

    lateinit var chatViewHolder: ChatViewHolder

    lateinit var currentConversationId: String

    var actionBar: ActionBar? = null

    private var canShowReOpenLayout = false

    /**
     * Branches on salesIQChat.status. With no chat at all, a new local conversation is created
     * before anything is sent.
     */
    private fun handleSendButtonClickNoForm(enteredTextMessage: String) {
        // Once any send is attempted this stays true; nothing here resets it.
        if (!canShowReOpenLayout) canShowReOpenLayout = true
        // Cleared on every send so a stale prediction is not reused.
        predictedMessage = ""
        if (salesIQChat == null) {
            val newChatUid: String = UUID.randomUUID().toString()
            currentConversationId = newChatUid
            // The placeholder chid "temp_chid" marks the conversation as not yet started; the
            // check further down relies on this exact value.
            getChatViewModel().setAndRefreshCurrentConversationData(newChatUid, "temp_chid")
            val time: Long = LDChatConfig.getServerTime()
            val chat = SalesIQChat(newChatUid, "temp_chid", null, time, 1)
            chat.question = enteredTextMessage
            chat.lastmsgtime = LDChatConfig.getServerTime()
            // When GDPR consent is required, the new chat is not written to storage but kept in
            // salesIQChat. Otherwise it is synced and salesIQChat stays null here.
            if (!LiveChatUtil.requireChatGDPRConsent()) {
                CursorUtility.syncConversation(chat)
            } else {
                salesIQChat = chat
            }
            showDepartmentListDialog(chat, enteredTextMessage, null)
            refreshChatList()
            handleBottomView()
        } else {
            if (salesIQChat?.status == 2) {
                if (LiveChatUtil.creditCardMaskEnabled()) {
                    if (LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)) {

                        // If the fragment has no activity, no builder is made and no dialog
                        // appears. The message is then neither sent nor cleared from the input.
                        val alertDialogBuilder: AlertDialog.Builder? = activity?.let {
                            MobilistenAlertDialog.getAlertDialogBuilder(
                                it
                            )
                        }
                        alertDialogBuilder?.setMessage(R.string.livechat_gdpr_creditcardmask)
                        // Positive sends the masked text and negative sends the original. Both
                        // first clear the input.
                        alertDialogBuilder?.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok) { _, _ ->
                            chatViewHolder.msgEditText.setText(
                                ""
                            )
                            sendMessage(LiveChatUtil.getMaskedMessage(enteredTextMessage))
                        }
                        alertDialogBuilder?.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel) { _, _ ->
                            chatViewHolder.msgEditText.setText(
                                ""
                            )
                            sendMessage(enteredTextMessage)
                        }
                        alertDialogBuilder?.create()?.apply {
                            // Dialog buttons exist only once the dialog is shown, so their colours
                            // are set in the show listener.
                            setOnShowListener {
                                getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                                    ResourceUtil.fetchAccentColor(activity)
                                )
                                getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                    ResourceUtil.fetchAccentColor(activity)
                                )
                            }
                        }?.show()
                    } else {
                        validateAndSendMessage(enteredTextMessage)
                    }
                } else {
                    validateAndSendMessage(enteredTextMessage)
                }
            } else if (salesIQChat?.status == 7) {
                chatViewHolder.msgEditText.setText("")
                handleProactiveReplyMessage(enteredTextMessage)
                refreshChatList()
                handleBottomView()
            } else if (salesIQChat?.status == 6) {
                chatViewHolder.msgEditText.setText("")
                handleTriggerReplyMessage(enteredTextMessage)
                refreshChatList()
                handleBottomView()
            } else if (salesIQChat?.status == 1 || salesIQChat?.status == 5 || salesIQChat?.status == 4 || salesIQChat?.status == 3) {
                if (salesIQChat?.status == 1 || salesIQChat?.status == 5) {
                    salesIQChat?.draft = ""
                    if (!LiveChatUtil.requireChatGDPRConsent()) {
                        CursorUtility.syncConversation(salesIQChat)
                    }
                    val time: Long = LDChatConfig.getServerTime()
                    val chid: String? = salesIQChat?.chid
                    val question: Message? = if (salesIQChat != null && chid != null) {
                        Message.newInstance(
                            salesIQChat!!.convID,
                            salesIQChat?.visitorid,
                            chid,
                            Message.Type.Question,
                            Message.Status.Sending,
                            time,
                            LiveChatUtil.getString(time),
                            enteredTextMessage,
                            time,
                            time,
                            LiveChatUtil.getAnnonID(),
                            LiveChatUtil.getVisitorName()
                        )
                    } else {
                        null
                    }
                    salesIQChat?.question = question?.message
                    // A chid still holding the "temp_chid" or "trigger_temp_chid" placeholder has
                    // no server conversation yet, so it must go through
                    // checkGdprAndStartNewConversation instead of sendMessage.
                    if (!salesIQChat?.chid.equals("temp_chid", ignoreCase = true) && !salesIQChat?.chid.equals("trigger_temp_chid", ignoreCase = true)) {
                        chatViewHolder.msgEditText.setText("")
                        question?.let {
                            sendMessage(salesIQChat!!, it)
                        }
                    } else {
                        checkGdprAndStartNewConversation(salesIQChat!!, question, true)
                    }
                } else {
                    actionBar?.setTitle(R.string.livechat_messages_title)
                    salesIQChat?.draft = ""
                    salesIQChat?.attenderName = ""
                    salesIQChat?.attenderEmail = ""
                    salesIQChat?.attenderid = ""
                    salesIQChat?.attenderImgkey = ""

                    chatViewHolder.msgEditText.setText("")
                    LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
                    // The returned server time is used both as the reopen message's local id and
                    // as lastmsgtime. It is also passed to onReopenClick as a string, e.g.
                    // 1700000000000 becomes "1700000000000".
                    val time = addReopenMessages(enteredTextMessage)
                    salesIQChat?.lastmsgtime = time
                    salesIQChat?.status = 1
                    CursorUtility.syncConversation(salesIQChat)
                    // Tells local receivers to refresh this chid. Nothing is sent if the
                    // application is unavailable.
                    val intent = Intent("receivelivechat")
                    intent.putExtra("message", "refreshchat")
                    intent.putExtra("chid", salesIQChat?.chid)
                    ZohoSalesIQ.getApplicationManager()?.application?.let {
                        LocalBroadcastManager.getInstance(
                            it
                        ).sendBroadcast(intent)
                    }
                    salesIQChat?.chid?.let { chid ->
                        getChatViewModel().deleteMessage(chid, Message.Type.Feedback)
                        onReopenClick(chid, enteredTextMessage, time.toString())
                    }
                }
            }
        }
    }

    /**
     * Adds a ReopenQuestion in Sending status asynchronously. The timestamp is returned even when
     * no message instance could be built.
     */
    private fun addReopenMessages(enteredMessage: String): Long {
        val localMsgId = LDChatConfig.getServerTime()
        val message = MessagesUtil.getNewMessageInstance(
            salesIQChat,
            enteredMessage,
            localMsgId,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(),
            null,
            Message.Type.ReopenQuestion,
            Message.Status.Sending
        )

        message?.let {

            getChatViewModel().addMessageAsync(it)

        }

        return localMsgId
    }


    private var predictedMessage: String = ""

    companion object
}
