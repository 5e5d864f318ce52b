package com.zoho.livechat.android.modules.messages.ui

import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView.OnItemClickListener
import android.widget.EditText
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.adapters.DepartmentAdapterNoForm
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ktx.isNotNull

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {


    private lateinit var chatViewHolder: ChatViewHolder

    private var salesIQChat: SalesIQChat? = null

    /**
     * Resolves the chat to route, falling back to "temp_chid" and then "trigger_temp_chid"; if
     * none exists, nothing happens.
     */
    private fun showDepartmentListDialog(chat: SalesIQChat?, message: String?, respondedMessage: Message.RespondedMessage?) {
        salesIQChat = chat ?: LiveChatUtil.getChat("temp_chid")
        if (salesIQChat == null) {
            salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        if (salesIQChat.isNotNull()) {
            salesIQChat?.question = message
            val requireChatGDPRConsent = LiveChatUtil.requireChatGDPRConsent()
            if (!requireChatGDPRConsent) {
                CursorUtility.syncConversation(salesIQChat)
            }
            // Status 5 or 6 is passed on to getValidDepartments as the reopen flag.
            val reopen = salesIQChat?.status == 6 || salesIQChat?.status == 5
            val activeDepartments = DepartmentsUtil.getValidDepartments(reopen, null)
            // A non-empty deptid on the chat wins over the department list, so the chat keeps its
            // department and no dialog is shown.
            val department = if (salesIQChat?.deptid.isNotNull() && !salesIQChat?.deptid.isNullOrEmpty()) salesIQChat?.deptid else null
            if (department != null) {
                if (salesIQChat?.status == 6) {
                    salesIQChat?.status = 5
                    CursorUtility.syncConversation(salesIQChat)
                }
                val departmentEntity = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
                checkChatConsentAndCallAddVisitor(salesIQChat, salesIQChat?.question, LiveChatUtil.getChatConsentConfig(), departmentEntity.isAvailable, respondedMessage)
            } else if (activeDepartments.size == 1) {
                salesIQChat?.deptid = activeDepartments[0].id
                salesIQChat?.departmentName = activeDepartments[0].name
                // When GDPR consent is required, syncing is deferred, but a status 6 chat is
                // always moved to 5 and synced here.
                if (!requireChatGDPRConsent || salesIQChat?.status == 6) {
                    if (salesIQChat?.status == 6) {
                        salesIQChat?.status = 5
                    }
                    CursorUtility.syncConversation(salesIQChat)
                }
                val departmentEntity = DepartmentsUtil.getDepartmentEntity(activeDepartments[0].id)
                checkChatConsentAndCallAddVisitor(salesIQChat, salesIQChat?.question, LiveChatUtil.getChatConsentConfig(), departmentEntity.isAvailable, respondedMessage)
            } else {
                if (activeDepartments.isNotEmpty()) {
                    val departmentAdapterNoForm = DepartmentAdapterNoForm(activity, activeDepartments)
                    // The builder is null when the fragment has no activity, which skips every
                    // later dialog call.
                    val alertDialog: AlertDialog.Builder? = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                    val droplistlayout = RelativeLayout(activity)
                    droplistlayout.setPadding(0, 0, 0, DeviceConfig.dpToPx(10f))
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    val deptListView = ListView(activity)
                    deptListView.setLayoutParams(params)
                    deptListView.adapter = departmentAdapterNoForm
                    deptListView.divider = null
                    droplistlayout.addView(deptListView)
                    val departmentTitle = TextView(activity)
                    departmentTitle.setText(R.string.livechat_messages_department)
                    departmentTitle.setPadding(DeviceConfig.dpToPx(10f), DeviceConfig.dpToPx(20f), DeviceConfig.dpToPx(10f), 0)
                    departmentTitle.gravity = Gravity.CENTER
                    departmentTitle.textSize = 20f
                    alertDialog?.setCustomTitle(departmentTitle)
                    alertDialog?.setView(droplistlayout)
                    val deptListDialog = alertDialog?.create()
                    // Same steps as the single-department branch, but availability comes from the
                    // tapped department; the dialog closes only after the hand-off.
                    deptListView.onItemClickListener = OnItemClickListener { parent, view, position, id ->
                        val departmentModel = deptListView.getItemAtPosition(position) as Department
                        salesIQChat?.deptid = departmentModel.id
                        salesIQChat?.departmentName = departmentModel.name
                        if (!requireChatGDPRConsent || salesIQChat?.status == 6) {
                            if (salesIQChat?.status == 6) {
                                salesIQChat?.status = 5
                            }
                            CursorUtility.syncConversation(salesIQChat)
                        }
                        checkChatConsentAndCallAddVisitor(salesIQChat, salesIQChat?.question, LiveChatUtil.getChatConsentConfig(), departmentModel.isAvailable, respondedMessage)
                        deptListDialog?.dismiss()
                    }
                    // Cancelling puts the question back in the input field so the typed text is
                    // kept. This runs before the question is cleared for status 6.
                    deptListDialog?.setOnCancelListener {
                        setMessageInputFieldText(chatViewHolder.msgEditText, salesIQChat?.question)
                        if (salesIQChat?.status == 6) {
                            salesIQChat?.question = ""
                        } else {
                            setSendInputButtonState(false)
                            val contentResolver = activity?.contentResolver
                            contentResolver?.let {
                                CursorUtility.delete(it, ZohoLDContract.ChatConversation.contenturi, "CHATID=?", arrayOf(salesIQChat?.chid))
                            }
                            salesIQChat = null
                        }
                    }
                    deptListDialog?.show()
                } else {
                    // No valid departments: a status 5 or 6 chat is set to 6 and its question
                    // message is deleted; any other chat is removed with its active PKID.
                    // handleChat then refreshes the screen.
                    if (salesIQChat?.status == 5 || salesIQChat?.status == 6) {
                        salesIQChat?.question = ""
                        salesIQChat?.status = 6
                        CursorUtility.syncConversation(salesIQChat)
                        salesIQChat?.chid?.also { chatId ->
                            chatViewModel.deleteMessage(chatId, Message.Type.Question)
                        }
                    } else {
                        CursorUtility.delete(activity?.contentResolver, ZohoLDContract.ChatConversation.contenturi, "CHATID=?", arrayOf(salesIQChat?.chid))
                        salesIQChat = null
                        LiveChatUtil.removeActiveChatPKID()
                    }
                    handleChat()
                }
            }
        }
    }

    /**
     * Puts the cursor at the end of the restored text and disables the send button until the input
     * changes.
     */
    private fun setMessageInputFieldText(messageEditText: EditText, text: String?) {
        messageEditText.setText(text)
        messageEditText.setSelection(messageEditText.length())
        setSendInputButtonState(false)
    }
}
