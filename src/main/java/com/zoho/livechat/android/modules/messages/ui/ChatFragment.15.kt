package com.zoho.livechat.android.modules.messages.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.TextWatcher
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zoho.livechat.android.R
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQForm
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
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
import com.zoho.salesiqembed.ktx.isNotNull

import java.io.File

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {

    lateinit var chatViewModel: ChatViewModel

    var salesIQChat: SalesIQChat? = null

    /**
     * Builds and shows the resend/copy/delete sheet for one message. When the fragment has no
     * activity, the dialog and the layout are both null and nothing is shown.
     */
    private fun showStatusBottomSheet(message: Message) {
        val messageFailureBottomSheetDialog = activity?.let { BottomSheetDialog(it) }
        val siq_bottomsheet_message_faillure = activity?.layoutInflater?.inflate(R.layout.siq_bottomsheet_message_faillure, null)
        val resend_layout = siq_bottomsheet_message_faillure?.findViewById<LinearLayout>(R.id.siq_resend_layout)
        val copy_layout = siq_bottomsheet_message_faillure?.findViewById<LinearLayout>(R.id.siq_copy_layout)
        val delete_layout = siq_bottomsheet_message_faillure?.findViewById<LinearLayout>(R.id.siq_delete_layout)
        val resend_imageview = siq_bottomsheet_message_faillure?.findViewById<ImageView>(R.id.siq_resend_imageview)
        val copy_imageview = siq_bottomsheet_message_faillure?.findViewById<ImageView>(R.id.siq_copy_imageview)
        val delete_imageview = siq_bottomsheet_message_faillure?.findViewById<ImageView>(R.id.siq_delete_imageview)
        if(context.isNotNull()) {
            // Only the resend and copy icons are tinted, and only for the "DARK" theme
            // (case-insensitive). The delete icon is always tinted red.
            if (ResourceUtil.getThemeName(context)?.equals("DARK", true) == true) {
                resend_imageview?.setColorFilter(ResourceUtil.getColorAttribute(resend_imageview.context, R.attr.siq_dropdown_downarrow_iconcolor))
                copy_imageview?.setColorFilter(ResourceUtil.getColorAttribute(copy_imageview.context, R.attr.siq_dropdown_downarrow_iconcolor))
            }
        }
        delete_imageview?.setColorFilter(Color.RED)
        siq_bottomsheet_message_faillure?.findViewById<TextView>(R.id.siq_resend_textview)
            ?.setTypeface(DeviceConfig.getRegularFont())
        siq_bottomsheet_message_faillure?.findViewById<TextView>(R.id.siq_copy_textview)
            ?.setTypeface(DeviceConfig.getRegularFont())
        siq_bottomsheet_message_faillure?.findViewById<TextView>(R.id.siq_delete_textview)
            ?.setTypeface(DeviceConfig.getRegularFont())
        // Resend is hidden for chat status 3 or 4, so those status branches in the click handler
        // below are not reached from this sheet.
        if (salesIQChat.isNotNull() && (salesIQChat?.status== 4 || (salesIQChat?.status== 3))){
            resend_layout?.visibility = View.GONE
        }

        // Text and Question messages are resent through the routing below. Every other type goes
        // through onRetry.
        if (message.messageType == Message.Type.Question || message.messageType == Message.Type.Text){
            copy_layout?.visibility = View.VISIBLE
            // Resend routes by chat status and by the configured pre-chat form
            resend_layout?.setOnClickListener {
                // The sheet is dismissed only when a resend is attempted. With no connection it
                // stays open and only a toast is shown.
                if (DeviceConfig.isConnectedToInternet()) {
                    // The message is marked Sending before routing. The pre-chat form branches
                    // below then overwrite this with Sent.
                    this.salesIQChat?.let { chat ->
                        chat.chid?.let { chid ->
                            chatViewModel.updateMessageStatus(
                                chid,
                                message.id,
                                Message.Status.Sending
                            )
                        }
                    }

                    val salesIQForm: SalesIQForm? = SalesIQCache.getSalesIQForm()

                    // Status 2, 3 and 4 chats already exist, so the message is sent straight into
                    // them. Any other status or a null chat falls through to form handling.
                    if (salesIQChat != null && salesIQChat?.status == 2) {
                        sendMessage(salesIQChat, message)
                    } else if (salesIQChat != null && salesIQChat?.status == 3) {
                        sendMessage(salesIQChat, message)
                    } else if (salesIQChat != null && salesIQChat?.status == 4) {
                        sendMessage(salesIQChat, message)
                    } else {
                        // A cached form that is not of type "conversation" means a pre-chat form
                        // may need to run first.
                        if (salesIQForm != null && !"conversation".equals(salesIQForm.formType, true)) {

                            // With more than one department the visitor must pick one in the
                            // pre-chat form. The flag is true only when the chat id equals
                            // "trigger_temp_chid", ignoring case.
                            if (SalesIQCache.getSalesIQForm() != null && !LiveChatUtil.hasOnlySingleDepartment(
                                    SalesIQCache.getSalesIQForm()
                                )
                            ) {
                                this.salesIQChat?.let {
                                    it.chid?.let { chid ->
                                        chatViewModel.updateMessageStatus(
                                            chid,
                                            message.id,
                                            Message.Status.Sent
                                        )
                                    }
                                }
                                handlePreChatForm(
                                    "trigger_temp_chid".equals(
                                        salesIQChat?.chid,
                                        true
                                    )
                                )
                            } else {
                                // A Question message is passed on as it is. For other types the
                                // chat's question is looked up, which gives null when the chat or
                                // its chid is null.
                                checkGdprAndStartNewConversation(
                                    salesIQChat,
                                    if (message.messageType == Message.Type.Question) message else salesIQChat?.chid?.let {
                                        chatViewModel.getQuestionBlocking(
                                            it
                                        )
                                    },
                                    false
                                )
                            }
                        } else if (SalesIQCache.getCurrentSalesIQFormMessage() == null) {
                            checkGdprAndStartNewConversation(
                                salesIQChat,
                                if (message.messageType== Message.Type.Question) message else salesIQChat?.chid?.let {
                                    chatViewModel.getQuestionBlocking(
                                        it
                                    )
                                },
                                false
                            )
                        } else {
                            // For a single department the text is posted through
                            // SendFormMessageAPI. Its result comes back through this fragment's
                            // FormMessageAPIListener callbacks.
                            if (LiveChatUtil.hasOnlySingleDepartment(SalesIQCache.getCurrentSalesIQFormMessage())) {
                                val sendFormMessageAPI = SendFormMessageAPI(
                                    salesIQChat,
                                    LiveChatUtil.getAVUID(),
                                    message.message,
                                    message.id
                                )
                                sendFormMessageAPI.setFormMessageAPIListener(this)
                                sendFormMessageAPI.start()
                            } else {
                                this.salesIQChat?.let {
                                    it.chid?.let { chid ->
                                        chatViewModel.updateMessageStatus(
                                            chid,
                                            message.id,
                                            Message.Status.Sent
                                        )
                                    }
                                }
                                handlePreChatForm(
                                    "trigger_temp_chid".equals(
                                        salesIQChat?.chid,
                                        true
                                    )
                                )
                            }
                        }
                    }
                    messageFailureBottomSheetDialog?.dismiss()
                } else {
                    Toast.makeText(
                        it.context,
                        R.string.livechat_common_nointernet,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            copy_layout?.setOnClickListener {
                if (this.activity.isNotNull()) {
                    // The cast is reached only after the activity check, so the clipboard lookup
                    // has a context. The message text is used as both the clip label and the clip
                    // content.
                    val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText(message.message, message.message)
                    clipboard.setPrimaryClip(clip)}
                Toast.makeText(
                    context,
                    R.string.livechat_messages_action_copy_success,
                    Toast.LENGTH_SHORT
                ).show()
                messageFailureBottomSheetDialog?.dismiss()
            }

        }else{
            copy_layout?.visibility = View.GONE
            resend_layout?.setOnClickListener {
                if(DeviceConfig.isConnectedToInternet()) {
                    // Only Failure messages in a known chat are retried, and never for status 4.
                    // In every case the sheet is still dismissed.
                    if (message.status == Message.Status.Failure && salesIQChat.isNotNull()) {
                        if (!(salesIQChat != null && salesIQChat?.status == 4))
                            onRetry(message.chatId, message.id)
                    }
                }else{
                    Toast.makeText(
                        it.context,
                        R.string.livechat_common_nointernet,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                messageFailureBottomSheetDialog?.dismiss()
            }
        }

        delete_layout?.setOnClickListener {
            // Deletion keys on the message's own chatId, not on salesIQChat, so it works even when
            // salesIQChat is null.
            chatViewModel.deleteMessage(chid = message.chatId, messageId = message.id)
            messageFailureBottomSheetDialog?.dismiss()
        }
        siq_bottomsheet_message_faillure?.let {
            messageFailureBottomSheetDialog?.setContentView(
                it
            )
        }
        messageFailureBottomSheetDialog?.show()
    }

    /**
     * Does nothing when the fragment is detached. A null listener leaves the OK button with no
     * extra action.
     */
    fun showFileUploadSizeExceededDialog(positiveButtonOnClickListener: DialogInterface.OnClickListener? = null) {
        activity?.let { act ->
            MobilistenAlertDialog.displayAlertDialog(
                act,getString(R.string.mobilisten_file_upload_size_limit_exceeded),
                positiveButtonText = getString(R.string.mobilisten_common_okay),
                positiveButtonOnClickListener = positiveButtonOnClickListener)
        }
    }

    /**
     * The send happens only when the chat, its chid and its visitorid are all non-null. Otherwise
     * the call does nothing, and that guard is what makes the !! below hold.
     */
    private fun sendMessage(chat: SalesIQChat?, message: Message) {
        (if (chat != null && chat.chid.isNotNull() && chat.visitorid.isNotNull()) this else null)?.let {
                chatViewModel.sendMessage(
                    convID = chat!!.convID,
                    chid = chat.chid,
                    visitorId = chat.visitorid!!,
                    message.message,
                    messageType = message.messageType,
                    messageId = message.id,
                    attachment = message.attachment,
                    extras = message.extras,
                    parentMessage = message.respondedMessage
                )
        }
    }

    override fun onMessageLongClick(message: Message) {
        // Long-press copies only Text and Question messages. Other types get no copy and no toast.
        if(message.messageType == Message.Type.Text || message.messageType == Message.Type.Question) {
            if (this.activity.isNotNull()) {
                val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(message.message, message.message)
                clipboard.setPrimaryClip(clip)}
            Toast.makeText(
                context,
                R.string.livechat_messages_action_copy_success,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onFileClick(file: File) {
        val target = Intent(Intent.ACTION_VIEW)
        val uri: Uri? = if(Build.VERSION.SDK_INT >=  24) {
            // Lets the viewer app read the content URI without holding storage permission.
            target.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            if(activity != null) FileProvider.getUriForFile(activity as Context, "${activity?.packageName}.siqfileprovider", file) else null
        }else{
            Uri.fromFile(file)
        }
        var mime = MimeTypeMap.getFileExtensionFromUrl(file.name)
            .let { extension -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) }
        if (mime == null) {
            mime = "*/*"
        }else if (mime.startsWith("text/")) {
            mime = "text/*"
        }
        target.setDataAndType(uri, mime)
        // Shows a toast instead of crashing when no installed app can open the type.
        try {
            activity?.startActivity(target)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity as Context, R.string.livechat_messages_attachment_notopen, Toast.LENGTH_SHORT).show()
        }
    }
}
