package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.api.PredictMessageStatus
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {
  var botTriggerWaitingJob: Job? = null
  var salesIQChat: SalesIQChat? = null
  var messagesAdapter: MessagesAdapter? = null
  var chatLinearLayoutManager: LinearLayoutManager? = null
  var currentConversationId: String? = null
  lateinit var chatViewHolder: ChatViewHolder
  lateinit var chatViewModel: ChatViewModel
  private var isInitialMessageSyncCallMade = false
  private lateinit var mainThreadCoroutineScope: CoroutineScope
  private var recordAudioHandler: RecordAudioHandler? = null
  private var recordAudioProgress = 0
  private var recordAudioStartTime: Long = 0
  private var recordAudioTimerStarted = false
  private var predictedMessage = ""
  fun joinProactiveChat() {
    checkChatConsentAndCallJoinProactive(salesIQChat, LiveChatUtil.getChatConsentConfig())
  }

  /**
   * The dialog appears only when the config is 1 and the stored consent is false. If preferences
   * are missing, the value is null and the chat is joined without asking.
   */
  private fun checkChatConsentAndCallJoinProactive(salesIQChat: SalesIQChat?, chatConsentConfig: Int) {
    // GDPR chat consent
    val consentAccepted = DeviceConfig.getPreferences()?.getBoolean("chat_gdpr_consent", false)
    val consentDialog: AlertDialog?
    if (chatConsentConfig == 1 && consentAccepted == false) {
      val consentDialogBuilder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
      val consentDialogView = activity?.layoutInflater?.inflate(R.layout.siq_dialog_textview, null)
      consentDialogBuilder?.setView(consentDialogView)
      consentDialogBuilder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))
      val textView = consentDialogView?.findViewById<TextView>(R.id.siq_dialog_textview)
      textView?.movementMethod = LinkMovementMethod.getInstance()
      val consentMessage = getString(R.string.livechat_gdpr_chatconsent)
      val learnMoreMessage = getString(R.string.livechat_gdpr_learnmore)
      val chatConsentPolicyUrl: String? = LiveChatUtil.getChatConsentPolicyUrl()
      val spannableString: SpannableString
      if (TextUtils.isEmpty(chatConsentPolicyUrl)) {
        textView?.text = consentMessage
      } else {
        val clickableSpan = object : ClickableSpan() {
          override fun onClick(widget: View) {
            widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(chatConsentPolicyUrl)))
          }
        }
        spannableString = SpannableString("$consentMessage $learnMoreMessage")
        // Both spans start one past the consent text to skip the joining space, so only the
        // learn-more text is a link. Example: a 40-character consent message puts the link from
        // index 41 to the end.
        spannableString.setSpan(clickableSpan, consentMessage.length + 1, spannableString.length, Editable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)), consentMessage.length + 1, spannableString.length, Editable.SPAN_INCLUSIVE_INCLUSIVE)
        textView?.text = spannableString
      }
      consentDialogBuilder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { _, _ ->
        saveConsentAndJoinProactiveChat(salesIQChat)
      }
      // Declining marks the chat status 7, clears the question and persists it, without a join
      // request.
      consentDialogBuilder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, _ ->
        salesIQChat?.status = 7
        salesIQChat?.question = ""
        CursorUtility.syncConversation(this@ChatFragment.salesIQChat)
        dialog.dismiss()
      }
      consentDialog = consentDialogBuilder?.create()
      // Buttons are colored in the show listener because AlertDialog creates them only when it is
      // shown.
      consentDialog?.setOnShowListener { _ ->
        consentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourceUtil.fetchAccentColor(context))
        consentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourceUtil.fetchAccentColor(context))
      }
      consentDialog?.show()
    } else {
      saveConsentAndJoinProactiveChat(salesIQChat)
    }
  }

  fun clearConversationId() {
    currentConversationId = null
  }

  /**
   * Consent is stored before the join request is made.
   */
  private fun saveConsentAndJoinProactiveChat(salesIQChat: SalesIQChat?) {
    setChatConsentAcceptedAndSyncConversation()
    makeJoinProactiveRequest(salesIQChat)
  }

  private fun showAlertDialog(content: String?, positiveButtonContent: String?, positiveButtonOnclickListener: DialogInterface.OnClickListener?, onDismissListener: DialogInterface.OnDismissListener?) {
    // When the fragment is detached there is no context or builder, so no dialog is shown.
    val context = if (context != null) ContextThemeWrapper(context, MobilistenAlertDialog.getAlertDialogTheme()) else null
    val builder = context?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
    val view = layoutInflater.inflate(R.layout.siq_dialog_textview, null)
    builder?.setView(view)
    val textView = view.findViewById<TextView>(R.id.siq_dialog_textview)
    textView.movementMethod = LinkMovementMethod.getInstance()
    textView.typeface = DeviceConfig.getRegularFont()
    textView.text = content
    textView.setTextColor(ResourceUtil.getColorAttribute(context, R.attr.siq_dialog_text_color))
    builder?.setPositiveButton(positiveButtonContent, positiveButtonOnclickListener)
    val dialog = builder?.create()
    dialog?.setOnShowListener { _ ->
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
      val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
      positiveButton.setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
      positiveButton.setAllCaps(false)
    }
    // Runs on every dismissal, including the positive button.
    dialog?.setOnDismissListener(onDismissListener)
    dialog?.show()
  }

  /**
   * Reapplies the locale and rebinds every row so visible text follows the new configuration.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    applyLocale()
    messagesAdapter?.notifyDataSetChanged()
  }

  override fun onDestroy() {
    super.onDestroy()
    mainThreadCoroutineScope.cancel()
    DeviceConfig.setChatUILive(false, "temp_chid")
  }

  /**
   * Clears the trigger-waiting chat and cancels its job. The receiver is unregistered only while
   * an activity is attached.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    ConversationsUtil.setCurrentTriggerWaitingChat(null)
    botTriggerWaitingJob?.cancel()
    if (activity != null) LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mobilistenBroadcastReceiver)
  }

  override fun afterTextChanged(s: Editable) {}
  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
  override fun onNetworkChange(isinternetconnected: Boolean) {}

  inner class MessagesScrollListener : RecyclerView.OnScrollListener() {
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var lastVisibleItem = 0
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      super.onScrolled(recyclerView, dx, dy)
      totalItemCount = chatLinearLayoutManager?.itemCount ?: 0
      visibleItemCount = chatLinearLayoutManager?.childCount ?: 0
      lastVisibleItem = chatLinearLayoutManager?.findLastVisibleItemPosition() ?: 0
      val messagesList = chatViewModel.messagesStateFlow.value?.sortedByDescending { it.serverTime }
      // The list is sorted newest first, so the last element is the oldest loaded message, whose
      // server time bounds the next fetch.
      val lastMessage = messagesList?.lastOrNull()
      // Pages in older messages when the last adapter position is visible. Either the first sync
      // has not run yet, or the top sync is incomplete and the oldest loaded message has a server
      // time and a sequence id that is unknown (-1) or above 1. A sequence id of 1 means the first
      // message is already loaded.
      val shouldSyncMessagesDueToReachingEndOfList = chatViewModel.messagesSyncDataStateFlow.value.moreDataAvailable
          && (salesIQChat?.visitorid.isNotNull() || salesIQChat?.status == 7)
          && (lastVisibleItem == totalItemCount - 1)
          && (((chatViewModel.syncedMessageDataStateFlow.value).isTopSyncCompleted == false && lastMessage?.serverTime.isNotNull()
          && (lastMessage?.sequenceId ?: -1L).let { it == -1L || it > 1L }) || !isInitialMessageSyncCallMade)
      if (shouldSyncMessagesDueToReachingEndOfList) {
        // salesIQChat is non-null here because the condition needs its visitor id or its status 7.
        chatViewModel.syncMessagesTranscript(
            salesIQChat?.convID,
            salesIQChat?.visitorid, salesIQChat!!.chid, salesIQChat?.rchatid, null, lastMessage?.serverTime,
            salesIQChat?.status == 7, !isInitialMessageSyncCallMade
        )
        // Later calls pass false as the initial flag and must meet the top-sync conditions.
        isInitialMessageSyncCallMade = true
      }
    }
  }

  /**
   * Ticks every 100 ms while recording. A recordAudioCount of 600 would stop after about 60 s.
   */
  private inner class RecordAudioHandler : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: android.os.Message) {
      if (recordAudioProgress <= recordAudioCount && recordAudioTimerStarted) {
        val text: String
        val timezone = TimeZone.getTimeZone("UTC")
        // Formatting in UTC makes the elapsed millis read as a duration, not a clock time.
        // Example: 65,430 ms shows "1:05.430", since S is milliseconds.
        val df = SimpleDateFormat("m:ss.SS", Locale.getDefault())
        df.timeZone = timezone
        text = df.format(Date(System.currentTimeMillis() - recordAudioStartTime))
        chatViewHolder.recordTimeView.text = text
        recordAudioProgress++
        recordAudioHandler?.sendEmptyMessageDelayed(0, 100)
      }
      // At the tick limit a synthetic ACTION_UP is sent to the send layout, ending the recording
      // as if the finger were lifted. Failures are only logged.
      if (recordAudioProgress >= recordAudioCount) {
        try {
          val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0)
          chatViewHolder.sendLayout.dispatchTouchEvent(event)
        } catch (e: Exception) {
          LiveChatUtil.log(e)
        }
      }
    }
  }

  /**
   * Posts handleBottomView to the main thread.
   */
  private inner class PendingActionHandler : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: android.os.Message) {
      handleBottomView()
    }
  }

  /**
   * Polls every 3 s. While there is no chat it only reschedules.
   */
  private inner class PredictHandler : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: android.os.Message) {
      if (salesIQChat == null) {
        sendEmptyMessageDelayed(0, 3000)
        return
      }
      val message = chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }
      // Sends a typing preview only when the trimmed text differs, ignoring case, from the last
      // one sent.
      if (!predictedMessage.equals(message, ignoreCase = true)) {
        PredictMessageStatus(salesIQChat?.visitorid, message, LiveChatUtil.getSID(), salesIQChat?.chid).request()
        predictedMessage = message
      }
      sendEmptyMessageDelayed(0, 3000)
    }
  }

  companion object {}
}
