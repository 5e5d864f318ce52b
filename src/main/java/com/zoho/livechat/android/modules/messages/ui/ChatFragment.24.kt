package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.R
import com.zoho.livechat.android.api.CloseChat
import com.zoho.livechat.android.api.MissedVisitor
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.constants.SystemUtil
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
import com.zoho.salesiqembed.ktx.isNotNull

// This part of the ChatFragment class holds the audio recording timer helpers,
// the end-chat and form alert dialogs, the draft saving logic and the chat
// consent dialog. It uses these members declared elsewhere in the class:
//   val chatViewModel: ChatViewModel
//   private fun setMessageInputFieldText(messageEditText: EditText, text: String)
//   private fun checkGdprAndStartNewConversation(chat: SalesIQChat, question: Message, insertMessage: Boolean)
//   private fun setChatConsentAcceptedAndSyncConversation()
//   private fun makeOfflineRequest(temporaryChatId: String)
//   fun refreshChatList()
//   private inner class RecordAudioHandler : Handler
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

    lateinit var chatViewHolder: ChatViewHolder
    var salesIQChat: SalesIQChat? = null
    private var recordAudioProgress: Int = 0
    private var recordAudioHandler: RecordAudioHandler? = null
    private var recordAudioStartTime: Long = 0
    private var recordAudioTimerStarted: Boolean = false

    companion object

    /**
     * This resets the progress and posts the first tick. If no handler exists, the timer never
     * advances.
     */
    private fun startRecordAudioTimer() {
        recordAudioStartTime = System.currentTimeMillis()
        recordAudioProgress = 0
        recordAudioTimerStarted = true
        chatViewHolder.recordTimeView.text = ""
        recordAudioHandler?.sendEmptyMessage(0)
    }

    private fun stopRecordAudioTimer() {
        recordAudioStartTime = 0
        recordAudioTimerStarted = false
        // Pending ticks are removed but the progress is kept, so the timer count still reports the
        // final value until reset.
        recordAudioHandler?.removeMessages(0)
    }

    /**
     * The started flag and any pending handler ticks are left untouched here.
     */
    private fun resetRecordAudioTimer() {
        recordAudioStartTime = 0
        recordAudioProgress = 0
        chatViewHolder.recordTimeView.text = ""
    }

    private fun getRecordAudioTimerCount(): Int {
        // Integer division truncates the result. For example, a progress of 57 gives 5.
        return (recordAudioProgress / 10)
    }

    private fun endChatConfirmation() {
        val confirmationMessage = getString(R.string.livechat_messages_endchat_confirmation)
        val colorSpan: ForegroundColorSpan = ForegroundColorSpan(
            ResourceUtil.getColorAttribute(
                context,
                android.R.attr.textColorPrimary
            )
        )
        val spannableString: SpannableStringBuilder = SpannableStringBuilder(confirmationMessage)
        spannableString.setSpan(colorSpan, 0, confirmationMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // When the fragment has no activity the builder is null and no dialog is shown.
        val alertDialogBuilder: AlertDialog.Builder? = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
        alertDialogBuilder?.setMessage(spannableString)
        alertDialogBuilder?.setPositiveButton(R.string.livechat_messages_option_endchat) { dialog, _ ->
            if (DeviceConfig.isConnectedToInternet()) {
                if (salesIQChat.isNotNull()) {
                    // Screenshot windows are removed before the chat is ended.
                    if (SystemUtil.istakescreenshot)
                        ZohoSalesIQ.getApplicationManager()?.removeAllScreenshotWindows()
                    // Status 2 is closed through CloseChat. Every other status is reported through
                    // MissedVisitor.
                    if (salesIQChat?.status == 2) {
                        CloseChat().request(salesIQChat?.visitorid)
                    } else {
                        MissedVisitor(salesIQChat?.visitorid, false).request()
                    }
                }
                if (activity.isNotNull()) {
                    activity?.invalidateOptionsMenu()
                }
                dialog.dismiss()
            } else {
                Toast.makeText(
                    ZohoSalesIQ.getApplicationManager()?.currentActivity,
                    R.string.livechat_common_nointernet,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        alertDialogBuilder?.setNegativeButton(R.string.livechat_requestlog_negative_button) { dialog, which ->
            dialog.dismiss()
        }
        val alert: AlertDialog? = alertDialogBuilder?.create()
        // The buttons are styled in the show listener because AlertDialog creates its buttons only
        // when it is shown.
        alert?.setOnShowListener {
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ResourceUtil.getColorAttribute(
                    this.context,
                    R.attr.colorAccent
                )
            )
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ResourceUtil.getColorAttribute(
                    this.context,
                    R.attr.colorAccent
                )
            )
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(DeviceConfig.getRegularFont())
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(DeviceConfig.getRegularFont())
        }
        alert?.show()

        // The message view is looked up after show(). If there is no dialog or no message view,
        // the default font stays.
        val textView: TextView = alert?.findViewById(android.R.id.message) ?: return
        textView.setTypeface(DeviceConfig.getRegularFont())
    }

    private fun saveMessageDraft() {
        // A draft is kept only for an existing chat whose status is not 4, and only when no chat
        // consent is pending.
        if (salesIQChat.isNotNull() && salesIQChat?.status != 4 && !LiveChatUtil.requireChatGDPRConsent()
        ) {
            val message: String = chatViewHolder.msgEditText.text.toString()
            // Text that is blank after trimming is not saved, and any earlier draft is left
            // unchanged. The trim also drops control characters, not just spaces.
            if (message.trim { it <= ' ' }.isNotEmpty()) {
                salesIQChat?.draft = message
                CursorUtility.syncConversation(salesIQChat)
            }
        }
    }

    private fun showFormAlertDialog() {
        val formMessage = getString(R.string.livechat_messages_form_alert_message)
        val alertDialogBuilder: AlertDialog.Builder? = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
        alertDialogBuilder?.setMessage(formMessage)
        alertDialogBuilder?.setPositiveButton(R.string.livechat_common_ok) { dialog, which ->
            dialog.dismiss()
            // After dismissing, OK also performs a back press, which leaves the screen.
            activity?.onBackPressed()
        }
        val alert: AlertDialog? = alertDialogBuilder?.create()
        alert?.setOnShowListener {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ResourceUtil.getColorAttribute(
                    this.context,
                    R.attr.colorAccent
                )
            )
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(DeviceConfig.getRegularFont())
        }
        alert?.show()

        val textView: TextView = alert?.findViewById(android.R.id.message) ?: return
        textView.setTypeface(DeviceConfig.getRegularFont())
    }

    private fun checkChatConsentAndCallAddVisitor(
        visitor: SalesIQChat?,
        message: String,
        isGdprChatConsent: Int,
        available: Boolean,
        reply: Message.RespondedMessage?
    ) {
        val chatGdprConsent = DeviceConfig.getPreferences()?.getBoolean("chat_gdpr_consent", false)
        var addLiveChatMsg: Message? = null
        val currentChat = salesIQChat
        // With no current chat nothing happens: no message is added or sent, and the typed text is
        // not put back.
        if (currentChat != null) {
            val type = Message.Type.Question
            val addServerTime = LDChatConfig.getServerTime()
            // The question is created with status Sending, and one server-time value fills all of
            // its timestamps.
            addLiveChatMsg = Message.newInstance(
                currentChat.convID, currentChat.visitorid, currentChat.chid, type,
                Message.Status.Sending, addServerTime, LiveChatUtil.getString(
                    addServerTime
                ), message, addServerTime, addServerTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), reply
            )
            // The consent dialog appears only when consent is required and the stored flag reads
            // false. If preferences are unavailable the flag is null, the comparison fails, and
            // the message is sent without asking.
            if (isGdprChatConsent == 1 && chatGdprConsent == false) {
                val gdprDialogBuilder: AlertDialog.Builder? = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                val inflater = activity?.layoutInflater
                val dialogView = inflater?.inflate(R.layout.siq_dialog_textview, null)
                gdprDialogBuilder?.setView(dialogView)
                gdprDialogBuilder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

                val consentMessageTextView: TextView? =
                    dialogView?.findViewById(R.id.siq_dialog_textview)
                consentMessageTextView?.typeface = DeviceConfig.getRegularFont()
                consentMessageTextView?.movementMethod = LinkMovementMethod.getInstance()
                var gdprChatConsentMessage = LiveChatUtil.getChatConsentContent()
                // Server-provided consent text is used when present. Otherwise the bundled string
                // is used.
                if (gdprChatConsentMessage.isNullOrEmpty()) gdprChatConsentMessage =
                    getString(R.string.livechat_gdpr_chatconsent)
                val gdprDocument = getString(R.string.livechat_gdpr_learnmore)
                val learnmore = " $gdprDocument"
                val consentSourceUrl = LiveChatUtil.getChatConsentPolicyUrl()
                // Without a policy URL the dialog shows plain text with no link.
                if (TextUtils.isEmpty(consentSourceUrl)) consentMessageTextView?.text = gdprChatConsentMessage else {
                    val gdprConsentLearnmore =
                        SpannableString(gdprChatConsentMessage + learnmore)
                    // Opens the consent policy page when the "learn more" text is tapped
                    val clickableSpan: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consentSourceUrl)))
                        }
                    }
                    // The span starts one past the consent text so it skips the leading space of "
                    // learn more" and covers only the link words. For example, with a 40-character
                    // consent text and an 11-character learnmore, the link spans 41 to 51.
                    gdprConsentLearnmore.setSpan(
                        clickableSpan,
                        gdprChatConsentMessage.length + 1,
                        gdprConsentLearnmore.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    gdprConsentLearnmore.setSpan(
                        ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)),
                        gdprChatConsentMessage.length + 1,
                        gdprConsentLearnmore.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    consentMessageTextView?.text = gdprConsentLearnmore
                }

                var gdprChatConsentPositiveButtonContent =
                    LiveChatUtil.getChatConsentPositiveButtonContent()
                var gdprChatConsentNegativeButtonContent =
                    LiveChatUtil.getChatConsentNegativeButttonContent()
                // Empty button labels from the server fall back to the bundled accept and decline
                // strings.
                if (gdprChatConsentPositiveButtonContent.isNullOrEmpty()) gdprChatConsentPositiveButtonContent =
                    activity?.getString(R.string.livechat_gdpr_chatconsent_accept)
                if (gdprChatConsentNegativeButtonContent.isNullOrEmpty()) gdprChatConsentNegativeButtonContent =
                    activity?.getString(R.string.livechat_gdpr_chatconsent_decline)
                // Consent is recorded first. The message is then stored and synced before the
                // conversation starts, so it already exists when the conversation request runs.
                gdprDialogBuilder?.setPositiveButton(gdprChatConsentPositiveButtonContent) { dialog, which ->
                    setChatConsentAcceptedAndSyncConversation()
                    chatViewModel.addMessageAsync(addLiveChatMsg!!)
                    CursorUtility.syncConversation(currentChat)
                    if (visitor != null) {
                        // The offline request is used only when no operator is available and an
                        // embed waiting time is set. Otherwise a new conversation is started with
                        // the stored question.
                        if (!available && LiveChatUtil.getEmbedWaitingTime() > 0) {
                            makeOfflineRequest(visitor.chid)
                        } else {
                            checkGdprAndStartNewConversation(visitor, addLiveChatMsg!!, false)
                        }
                    }
                    refreshChatList()
                }
                // Cancelling the dialog puts the typed text back in the input field so it is not
                // lost.
                gdprDialogBuilder?.setOnCancelListener {
                    setMessageInputFieldText(chatViewHolder.msgEditText, message)
                }
                gdprDialogBuilder?.setNegativeButton(gdprChatConsentNegativeButtonContent) { dialog, which ->
                    dialog.dismiss()
                    // Declining also restores the text. Dismissing here does not fire the cancel
                    // listener, so the text is set only once.
                    setMessageInputFieldText(chatViewHolder.msgEditText, message)
                }
                val gdprAlert: AlertDialog? = gdprDialogBuilder?.create()
                gdprAlert?.setOnShowListener {
                    gdprAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ResourceUtil.getColorAttribute(
                            this.context,
                            R.attr.colorAccent
                        )
                    )
                    gdprAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ResourceUtil.getColorAttribute(
                            this.context,
                            R.attr.colorAccent
                        )
                    )
                }
                gdprAlert?.show()
            } else {
                // This path adds the message synchronously and refreshes the list before the
                // conversation starts. The consent path adds it asynchronously instead.
                chatViewModel.addMessageBlocking(addLiveChatMsg!!)
                refreshChatList()
                if (visitor != null) {
                    if (!available && LiveChatUtil.getEmbedWaitingTime() > 0) {
                        makeOfflineRequest(visitor.chid)
                    } else {
                        checkGdprAndStartNewConversation(visitor, addLiveChatMsg!!, false)
                    }
                }
            }
        }
    }

}
