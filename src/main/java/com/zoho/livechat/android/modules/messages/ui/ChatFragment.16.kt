package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.ChatTranscriptEmailExport
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.constants.SalesIQConstants.Error.Codes
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.RequestLogUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {
    var salesIQChat: SalesIQChat? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope

    companion object

    override fun onEmailTranscriptClick() {
        val builder =
            activity?.let {
                MobilistenAlertDialog.getAlertDialogBuilder(it)
            }
        /* Linear layout In alert dialog */

        val linearLayout = LinearLayout(activity)
        val linearLayoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        linearLayout.layoutParams = linearLayoutParams

        val mail = EditText(activity)
        mail.typeface = DeviceConfig.getRegularFont()
        val lp1 =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        lp1.setMargins(
            DeviceConfig.dpToPx(16f),
            DeviceConfig.dpToPx(16f),
            DeviceConfig.dpToPx(16f),
            0
        )
        mail.layoutParams = lp1

        // The field is prefilled only when a visitor email is set. Otherwise it starts empty.
        if (ZohoLiveChat.Visitor.getEmail().isNotNull()) {
            setMessageInputFieldText(mail, ZohoLiveChat.Visitor.getEmail())
        }
        linearLayout.addView(mail)

        /* End of Linearlayout creation */

        builder?.setView(linearLayout)

        builder?.setTitle(R.string.livechat_messages_email_dialog_title)
        builder?.setPositiveButton(R.string.livechat_messages_email_send) { dialogInterface, i ->
            LiveChatUtil.hideKeyboard(mail)
            val emailstr = mail.text.toString()
            // find() accepts input that only contains an address somewhere in it. The trimmed text
            // is what gets validated, but the raw emailstr is what is shown for confirmation and
            // sent.
            if (emailstr.trim { it <= ' ' }.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(
                    emailstr.trim { it <= ' ' }
                ).find()
            ) {
                val emailconfirmbuilder =
                    activity?.let {
                        MobilistenAlertDialog.getAlertDialogBuilder(it)
                    }
                emailconfirmbuilder?.setMessage(getString(R.string.livechat_gdpr_emailconfirm, emailstr))
                emailconfirmbuilder?.setPositiveButton(R.string.livechat_gdpr_emailconfirm_send) { dialog, which ->
                    val mails: MutableList<String?> = ArrayList()
                    mails.add(emailstr)
                    val emailapi =
                        ChatTranscriptEmailExport(
                            salesIQChat?.chid,
                            salesIQChat?.visitorid,
                            mails
                        ) { chid, errorcode -> showErrorDialog(chid, errorcode) }
                    emailapi.start()
                }
                // Reopens the email dialog from scratch. The field is prefilled from the visitor
                // email again, not from the text just typed.
                emailconfirmbuilder?.setNegativeButton(R.string.livechat_gdpr_emailconfirm_change) { dialog, which -> onEmailTranscriptClick() }
                val confirmdialog = emailconfirmbuilder?.create()
                // AlertDialog buttons exist only once the dialog is shown, so the colours are
                // applied in the show listener.
                confirmdialog?.setOnShowListener {
                    confirmdialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        ResourceUtil.getColorAttribute(context, R.attr.colorAccent)
                    )
                    confirmdialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        ResourceUtil.getColorAttribute(context, R.attr.colorAccent)
                    )
                }
                confirmdialog?.setOnDismissListener { }
                confirmdialog?.show()
            } else {
                Toast.makeText(
                    context,
                    R.string.livechat_messages_email_wrong,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        builder?.setOnDismissListener { }
        val mailDialog = builder?.create()
        // Same as above: getButton would return null before the dialog is shown.
        mailDialog?.setOnShowListener {
            mailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                ResourceUtil.getColorAttribute(context, R.attr.colorAccent)
            )
        }
        mailDialog?.show()
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            0
        )
    }

    private fun showErrorDialog(
        chid: String,
        errorcode: Int,
    ) {
        // The export callback can arrive after the user has moved to another chat, so results for
        // any other chid are ignored.
        if (salesIQChat.isNotNull() && salesIQChat?.chid == chid) {
            // An invalid conversation id removes the local copy of the conversation first, on the
            // callback's thread, before any UI is shown.
            if (errorcode == Codes.INVALID_CONVERSATION_ID.code) {
                CursorUtility.deleteConversation(
                    ZohoLiveChat.getApplicationManager()?.application?.contentResolver,
                    LiveChatUtil.getString(salesIQChat?.visitorid),
                    chid,
                    true,
                    false
                )
            }
            // The export callback is not assumed to be on the main thread, so the dialog is built
            // inside runOnUiThread.
            activity?.runOnUiThread(
                Runnable {
                    var message = ""
                    var buttonText = ""
                    if (errorcode == Codes.INVALID_CONVERSATION_ID.code) {
                        message = getString(R.string.mobilisten_conversation_deleted)
                        buttonText = getString(R.string.mobilisten_common_okay)
                        salesIQChat?.status = 4
                    }
                    // Only INVALID_CONVERSATION_ID fills both strings, so every other error code
                    // shows no dialog at all.
                    if (message.isNotEmpty() && buttonText.isNotEmpty()) {
                        if (view.isNotNull()) {
                            LiveChatUtil.hideKeyboard(view)
                        }
                        // Both pressing the button and dismissing the dialog finish the activity,
                        // so the user cannot stay on the deleted conversation.
                        showAlertDialog(
                            message,
                            buttonText,
                            { dialog, s ->
                                activity?.finish()
                            },
                            { dialog ->
                                activity?.finish()
                            }
                        )
                    }
                }
            )
        }
    }

    override fun onRequestLog() {
        // runCatching only covers starting the coroutine, for example when
        // mainThreadCoroutineScope is not yet initialised. Failures inside the coroutine are not
        // caught here.
        runCatching {
            mainThreadCoroutineScope.launch(Dispatchers.IO) {
                // A log is sent only while the chat status is 2. Otherwise the request is dropped
                // silently.
                if (salesIQChat.isNotNull() && salesIQChat?.status == 2) {
                    val log = RequestLogUtil.requestlogstring()
                    // The log string is built on IO, but sendRequestLog is called on the main
                    // thread.
                    withContext(Dispatchers.Main.immediate) {
                        sendRequestLog(this@ChatFragment, log)
                    }
                }
            }
        }.getOrElse {
            LiveChatUtil.log(it)
        }
    }

    override fun onInlineForm() {
        val inlineFragment: Fragment = PrechatFormFragment()
        val bundle = Bundle()
        // The form receives the chat id under "chid". It is null when there is no current chat.
        bundle.putString("chid", salesIQChat?.chid)
        inlineFragment.arguments = bundle
        if (activity != null) {
            // The form is added rather than replaced, so the chat stays underneath and Back pops
            // the form. If state is already saved, the transaction may be lost.
            activity?.supportFragmentManager?.beginTransaction()?.add(
                R.id.siq_articles_framelayout,
                inlineFragment,
                PrechatFormFragment::class.java.name
            )?.addToBackStack(PrechatFormFragment::class.java.name)?.commitAllowingStateLoss()
        }
    }
}
