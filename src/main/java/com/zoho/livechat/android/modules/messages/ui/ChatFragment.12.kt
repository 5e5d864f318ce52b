package com.zoho.livechat.android.modules.messages.ui

import android.text.TextWatcher
import android.view.View
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.toLongOrZero
import java.util.UUID

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener,
    View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    lateinit var chatViewModel: ChatViewModel

    /**
     * Current active chat's associated conversation id.
     * */
    internal var currentConversationId: String? = null

    internal var salesIQChat: SalesIQChat? = null

    internal fun handleNewChatRequest(message: String) {
        // Each new chat request gets a fresh random conversation id. The view model is switched to
        // it before the chat row exists.
        val conversationId = UUID.randomUUID().toString()
        currentConversationId = conversationId
        chatViewModel.setAndRefreshCurrentConversationData(conversationId, "temp_chid")

        val triggerChat = SalesIQChat(
            conversationId,
            "temp_chid",
            null,
            LDChatConfig.getServerTime()!!,
            1
        )
        triggerChat.question = message
        val currentForm = SalesIQCache.getCurrentSalesIQFormMessage()
        val form = SalesIQCache.getSalesIQForm()
        // The name comes from the current form message first, then the stored form. A name that is
        // null or blank (only chars up to ' ') becomes the default introduction string. It stays
        // null when neither form exists.
        var dname = if (currentForm.isNotNull()) {
            currentForm?.dname?.let {
                if (it.trim { ch -> ch <= ' ' }.isEmpty()) getString(R.string.livechat_messages_prechatform_introduction_name) else it
            } ?: getString(R.string.livechat_messages_prechatform_introduction_name)
        } else if (form.isNotNull()) {
            form.dname?.let {
                if (it.trim { ch -> ch <= ' ' }.isEmpty()) getString(R.string.livechat_messages_prechatform_introduction_name) else it
            } ?: getString(R.string.livechat_messages_prechatform_introduction_name)
        } else {
            null
        }

        triggerChat.lastmsgtime = LDChatConfig.getServerTime()!!
        CursorUtility.syncConversation(triggerChat)
        // The chat saved under "temp_chid" is read back. If it is not found, the
        // "trigger_temp_chid" entry is used.
        salesIQChat = LiveChatUtil.getChat("temp_chid") ?: LiveChatUtil.getChat("trigger_temp_chid")
        val message = Message.newInstance(
            triggerChat.getConvID(),
            triggerChat.getVisitorid(),
            triggerChat.getChid(),
            Message.Type.Question,
            Message.Status.Sending,
            triggerChat.getTime(),
            LiveChatUtil.getString(triggerChat.getTime()),
            message,
            triggerChat.getTime(),
            triggerChat.getTime(),
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName()
        )

        // The pre-chat form is shown only when the form has fields and neither form has a single
        // department. Otherwise the chat starts directly with the first valid department.
        if (!SalesIQCache.isNoFormFields() && !LiveChatUtil.hasOnlySingleDepartment(currentForm) && !LiveChatUtil.hasOnlySingleDepartment(form)) {
            // The question is stored as Sent with the blocking call before the form is shown.
            chatViewModel.addMessageBlocking(message.copy(status = Message.Status.Sent))
            handlePreChatForm(false)
        } else {
            chatViewModel.addMessageAsync(message)
            SalesIQCache.setNoFormFields(false)
            // This assumes at least one valid department. An empty list throws
            // IndexOutOfBoundsException.
            val department = DepartmentsUtil.getValidDepartments(false, null)[0]
            triggerChat.deptid = department.id
            triggerChat.departmentName = department.name
            if (SalesIQCache.isNoFormFields()) {
                triggerChat.attenderName = dname
            }
            triggerChat.lastmsgtime = LDChatConfig.getServerTime()!!
            // The chat is synced again so the department and time set above are stored before the
            // question is read back.
            CursorUtility.syncConversation(triggerChat)
            salesIQChat = LiveChatUtil.getChat("temp_chid")
            checkGdprAndStartNewConversation(triggerChat, chatViewModel.getQuestionBlocking(triggerChat.getChid()), false)
        }
    }


    internal fun handleTriggerReplyMessage(message: String){
        // While a form conversation is already running, only the alert is shown and the reply is
        // not stored.
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showFormAlertDialog()
            return
        }else if (!LiveChatUtil.isFormEnabled()){
            showDepartmentListDialog(null, message, null)
        } else {
            // The question is built as Sent and switched to Sending only on the no-form-fields
            // path. Both paths add it after their branch.
            var question = MessagesUtil.getNewMessageInstance(salesIQChat, message, LDChatConfig.getServerTime(), LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, Message.Type.Question, Message.Status.Sent)
            if (SalesIQCache.isNoFormFields()) {
                SalesIQCache.setNoFormFields(false)
                val department = DepartmentsUtil.getValidDepartments(true, null)[0]
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name
                salesIQChat?.question = message
                salesIQChat?.status = 5
                CursorUtility.syncConversation(salesIQChat)
                val questionMessage = salesIQChat?.chid?.let { chatViewModel.getQuestionBlocking(it) }
                checkGdprAndStartNewConversation(salesIQChat, questionMessage, false)
                question = question?.copy(status = Message.Status.Sending)
            } else {
                salesIQChat?.draft = ""
                salesIQChat?.status = 5
                salesIQChat?.question = message
                CursorUtility.syncConversation(salesIQChat)
                handlePreChatForm(true)
            }
            question?.let {
                chatViewModel.addMessageBlocking(it)
            }
        }
    }

    private fun handleTriggerReplyMessage(message: String, respondedMessage: Message.RespondedMessage?){
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showFormAlertDialog()
            return
        }
        if (!LiveChatUtil.isFormEnabled()){
            salesIQChat?.status = 5
            CursorUtility.syncConversation(salesIQChat)
            showDepartmentListDialog(null, message, respondedMessage)
        }else if (salesIQChat.isNotNull()){
            if (SalesIQCache.isNoFormFields()) {
                SalesIQCache.setNoFormFields(false)
                val department = DepartmentsUtil.getValidDepartments(true, null)[0]
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name
                salesIQChat?.question = message
                salesIQChat?.status = 5
                CursorUtility.syncConversation(salesIQChat)
                val time = LDChatConfig.getServerTime()
                val question = Message.newInstance(salesIQChat!!.convID,  salesIQChat?.visitorid, salesIQChat!!.chid, Message.Type.Question, Message.Status.Sending, time!!, LiveChatUtil.getString(time!!), message, time, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())
                chatViewModel.addMessageAsync(question)
                checkGdprAndStartNewConversation(salesIQChat, question, false)
            } else {
                salesIQChat?.draft = ""
                salesIQChat?.status = 5
                salesIQChat?.question = message
                CursorUtility.syncConversation(salesIQChat)
                // The responded message is attached only on this form path.
                MessagesUtil.getNewMessageInstance(salesIQChat, message, LDChatConfig.getServerTime(), LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, Message.Type.Question, Message.Status.Sent)?.copy(respondedMessage = respondedMessage)?.let {
                    chatViewModel.addMessageBlocking(it)
                }
                handlePreChatForm(true)
            }
        }
    }

    internal fun handleProactiveReplyMessage(message: String){
        // Unlike the trigger reply, only the regular form context blocks here, not the proactive
        // one.
        if (LiveChatUtil.isFormContextStarted() &&  LiveChatUtil.isFormEnabled()) {
            showFormAlertDialog()
            return
        }
        // Precedence matters here. The last hasOnlyDepartmentsSuggestions check on the current
        // form message is ORed on its own, so it joins proactively even when salesIQChat or its
        // deptid is null.
        if (!LiveChatUtil.isFormEnabled() || (salesIQChat.isNotNull() && salesIQChat?.deptid.isNotNull() && LiveChatUtil.hasOnlyDepartmentsSuggestions(SalesIQCache.getSalesIQForm())) || LiveChatUtil.hasOnlyDepartmentsSuggestions(SalesIQCache.getCurrentSalesIQFormMessage())){
            salesIQChat?.draft = ""
            salesIQChat?.status = 1
            salesIQChat?.question = message
            checkChatConsentAndCallJoinProactive(salesIQChat, LiveChatUtil.getChatConsentConfig())
        }
        else{
            salesIQChat?.draft = ""
            // Status 7 is used when the form has fields and 1 when it has none.
            salesIQChat?.status = if(!SalesIQCache.isNoFormFields()) 7 else 1
            salesIQChat?.question = message
            CursorUtility.syncConversation(salesIQChat)
            val time = LDChatConfig.getServerTime()
            val question = MessagesUtil.getNewMessageInstance(salesIQChat, salesIQChat?.question, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), "", Message.Type.Question, Message.Status.Sent)
            val prefs = DeviceConfig.getPreferences()
            val prefsEditor = prefs?.edit()
            // The time is stored as text. A null server time is written as the string "null".
            prefsEditor?.putString("proactive_question_time", "$time")
            prefsEditor?.apply()

            if (SalesIQCache.isNoFormFields()) {
                question?.let {
                    chatViewModel.addMessageBlocking(it)
                }
                SalesIQCache.setNoFormFields(false)
                val department = DepartmentsUtil.getValidDepartments(false, null)[0]
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name

                CursorUtility.syncConversation(salesIQChat)
                makeJoinProactiveRequest(salesIQChat)
            }
            else if (LiveChatUtil.isProActiveFormContextStarted() && message.isNotNull()) {
                question?.let {
                    chatViewModel.addMessageBlocking(it)
                }
                // A null question id is passed as 0.
                sendFormMessage(message, false, question?.id.toLongOrZero())
            }
            else {
                question?.copy(status = Message.Status.Sent)?.let {
                    chatViewModel.addMessageBlocking(it)
                }
                // Marking the proactive form context as started sends the next reply on this path
                // to the sendFormMessage branch above.
                LiveChatUtil.setProActiveFormContextStarted()
                handlePreChatForm(false)
            }
        }
    }

}
