package com.zoho.livechat.android.modules.messages.ui

import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.R
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.Department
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
import com.zoho.salesiqembed.ktx.isNotNull
import java.util.Hashtable

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener,
    MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    internal lateinit var chatViewHolder: ChatViewHolder
    internal var salesIQChat: SalesIQChat? = null

    override fun doSendMessage(
        message: String,
        respondedMessageType: Message.Type?,
        respondedMessageId: Any?,
        respondedSender: String?
    ) {
        // Any one non-null reply field is enough to build a RespondedMessage, so its other fields
        // may be null.
        val isMessageReplyScenario = respondedMessageType.isNotNull() || respondedMessageId.isNotNull() || respondedSender.isNotNull()
        val respondedMessage = if (isMessageReplyScenario) Message.RespondedMessage(respondedMessageType, respondedMessageId, respondedSender) else null

        // The keyboard is hidden before routing the message, whatever path follows.
        if (salesIQChat.isNotNull()) {
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            // Status 2 sends at once and status 6 goes through the trigger path. Any other status,
            // or a null chat, drops the message.
            if (salesIQChat?.status == 2) {
                sendMessage(message, respondedMessage)
            } else if (salesIQChat?.status == 6) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    val f = this
                    val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

                    val inflater = activity?.layoutInflater
                    val layout = inflater?.inflate(R.layout.siq_dialog_textview, null)
                    builder?.setView(layout)
                    builder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

                    val consentTextView = layout?.findViewById<TextView>(R.id.siq_dialog_textview)
                    consentTextView?.typeface = DeviceConfig.getRegularFont()
                    // LinkMovementMethod lets a tap on the ClickableSpan reach it. Without it the
                    // "learn more" text is shown but does nothing.
                    consentTextView?.movementMethod = LinkMovementMethod.getInstance()

                    val consentMessage = getString(R.string.livechat_gdpr_chatconsent)
                    val learnMore = getString(R.string.livechat_gdpr_learnmore)

                    val privacyPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()

                    // With no policy URL there is nothing to link to, so only the consent text is
                    // shown.
                    if (TextUtils.isEmpty(privacyPolicyUrl)) {
                        consentTextView?.text = consentMessage
                    } else {
                        // The link span starts at consentMessage.length + 1 to skip the joining
                        // space. For example, a 5-character consent text and a 5-character "learn
                        // more" text give an 11-character string, and the span covers indices 6 to
                        // 11.
                        val str = SpannableString("$consentMessage $learnMore")
                        str.setSpan(
                            ChatConsentClickableSpan(privacyPolicyUrl, this),
                            consentMessage.length + 1,
                            str.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                        str.setSpan(
                            ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)),
                            consentMessage.length + 1,
                            str.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE,
                        )
                        consentTextView?.text = str
                    }

                    // Cancelling the consent dialog puts the message back in the input field,
                    // which was cleared of focus above, so the typed text is kept.
                    builder?.setOnCancelListener { f.setMessageInputFieldText(f.chatViewHolder.msgEditText, message) }
                    builder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { _, _ ->
                        f.setChatConsentAcceptedAndSyncConversation()
                        f.handleTriggerReplyMessage(message)
                        f.refreshChatList()
                    }
                    // Declining only closes the dialog, so no message is sent.
                    builder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, _ -> dialog.dismiss() }
                    val showdialog = builder?.create()
                    showdialog?.setOnShowListener {
                        // Dialog buttons can only be fetched once the dialog is shown, so both are
                        // coloured with the accent colour here.
                        showdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
                        showdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
                    }

                    showdialog?.show()
                } else {
                    handleTriggerReplyMessage(message)
                    refreshChatList()
                }
            }
        }
    }

    override fun onSuggestionClick(
        message: String,
        messageType: Message.Type?,
        messageId: String?,
        senderName: String?
    ) {
        val isMessageReplyScenario = messageType.isNotNull() || messageId.isNotNull() || senderName.isNotNull()
        val respondedMessage = if (isMessageReplyScenario) Message.RespondedMessage(messageType, messageId, senderName) else null

        if (salesIQChat.isNotNull()) {
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            if (salesIQChat?.status == 2) {
                sendMessage(message, respondedMessage)
            } else if (salesIQChat?.status == 6) {
                // With forms off, a suggestion is triggered directly, with no consent prompt and
                // no list refresh.
                if (!LiveChatUtil.isFormEnabled()) {
                    // The reply overload is used only when reply details exist, so a plain
                    // suggestion keeps the single-argument path.
                    if (respondedMessage != null) {
                        handleTriggerReplyMessage(message, respondedMessage)
                    } else {
                        handleTriggerReplyMessage(message)
                    }
                } else {
                    if (LiveChatUtil.requireChatGDPRConsent()) {
                        val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

                        val inflater = activity?.layoutInflater
                        val layout = inflater?.inflate(R.layout.siq_dialog_textview, null)
                        builder?.setView(layout)
                        builder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

                        val consentTextView = layout?.findViewById<TextView>(R.id.siq_dialog_textview)
                        consentTextView?.typeface = DeviceConfig.getRegularFont()
                        consentTextView?.movementMethod = LinkMovementMethod.getInstance()

                        val consentMessage = getString(R.string.livechat_gdpr_chatconsent)
                        val learnMore = getString(R.string.livechat_gdpr_learnmore)

                        val privacyPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()

                        if (TextUtils.isEmpty(privacyPolicyUrl)) {
                            consentTextView?.text = consentMessage
                        } else {
                            val str = SpannableString("$consentMessage $learnMore")
                            str.setSpan(
                                ChatConsentClickableSpan(privacyPolicyUrl, this),
                                consentMessage.length + 1,
                                str.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                            )
                            str.setSpan(
                                ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)),
                                consentMessage.length + 1,
                                str.length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE,
                            )
                            consentTextView?.text = str
                        }

                        builder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { _, _ ->
                            setChatConsentAcceptedAndSyncConversation()
                            if (respondedMessage != null) {
                                handleTriggerReplyMessage(message, respondedMessage)
                            } else {
                                handleTriggerReplyMessage(message)
                            }
                            refreshChatList()
                        }
                        builder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, _ -> dialog.dismiss() }
                        val showdialog = builder?.create()
                        showdialog?.setOnShowListener {
                            showdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
                            showdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
                        }
                        showdialog?.show()
                    } else {
                        if (respondedMessage != null) {
                            handleTriggerReplyMessage(message, respondedMessage)
                        } else {
                            handleTriggerReplyMessage(message)
                        }
                        refreshChatList()
                    }
                }
            }
        }
    }

    /**
     * A skip is only recorded while online. Offline, the user gets a toast and no message is
     * added.
     */
    override fun onFormMessageSkip() {
        if (DeviceConfig.isConnectedToInternet()) {
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            // The draft is cleared and the last-message time is stamped before the sync, so the
            // stored conversation reflects the skip.
            salesIQChat?.draft = ""
            salesIQChat?.lastmsgtime = LDChatConfig.getServerTime()
            CursorUtility.syncConversation(salesIQChat)
            chatViewHolder.msgEditText.setText("")
            // The skip is added as already Sent with "-" as its text, which matches the "value"
            // sent in the meta.
            val message = getNewMessageInstance(salesIQChat, "-", status = Message.Status.Sent)
            // No message can be built without a chat, and then no request is made.
            if (message != null) {
                // The message goes into the local list before the request starts. Its id is passed
                // to the API so the reply can be tied to this message.
                this.chatViewModel.addMessageAsync(message)
                val api = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), "-", message.id)
                val meta = Hashtable<String, String>()

                meta["type"] = "skip"
                meta["value"] = "-"
                api.setMeta(meta)
                api.setFormMessageAPIListener(this)
                api.start()
            }
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    // Builds a message for the given chat stamped with the current server time; null when there is no chat
    private fun getNewMessageInstance(
        chat: SalesIQChat?,
        message: String,
        messageType: Message.Type = Message.Type.Text,
        status: Message.Status = Message.Status.Sending
    ): Message? {
        // One server timestamp fills every time field, so the message's times and its string form
        // agree.
        val messageTime = LDChatConfig.getServerTime()
        return if (chat != null) {
            Message.newInstance(
                chat.convID,
                chat.visitorid,
                chat.chid,
                messageType,
                status,
                messageTime,
                LiveChatUtil.getString(messageTime),
                message,
                messageTime,
                messageTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )
        } else {
            // A null chat gives a null message, so callers must check for it.
            null
        }
    }

    /**
     * When consent is required, the department chat starts only after the user accepts. Consent is
     * recorded first.
     */
    override fun onDepartmentSelection(department: Department) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            val f = this
            askGdprConsentPopUp("") { _, _ ->
                f.setChatConsentAcceptedAndSyncConversation()
                f.startChat(department)
            }
        } else {
            startChat(department)
        }
    }
}
