package com.zoho.livechat.android.modules.messages.ui

import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.GetAppStatus
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQForm
import com.zoho.livechat.android.models.SalesIQFormMessage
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
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {

    lateinit var chatViewHolder: ChatViewHolder

    var salesIQChat: SalesIQChat? = null

    lateinit var chatViewModel: ChatViewModel

    private var pendingActionHandler: Handler? = null
    private var predictHandler: Handler? = null
    private var recordAudioHandler: RecordAudioHandler? = null

    /**
     * Every message, whatever its content, refreshes the bottom view on the main thread.
     */
    private inner class PendingActionHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private suspend fun initializeChatView() {
        // Each initialisation replaces any handlers created earlier.
        predictHandler = PredictHandler()
        recordAudioHandler = RecordAudioHandler()
        pendingActionHandler = PendingActionHandler()
        if (chatViewHolder.bottomLayout.isNotNull()) {
            // The theme name is compared without regard to case, and the dark theme hides the
            // separator.
            if (ResourceUtil.getThemeName(chatViewHolder.bottomLayout.context).equals("DARK", ignoreCase = true)) {
                chatViewHolder.separatorView.visibility = View.GONE
            } else {
                chatViewHolder.separatorView.visibility = View.VISIBLE
            }
        }
        if (salesIQChat.isNotNull()) {
            when (salesIQChat?.status) {
                1, 5, 6 -> {
                    val question = chatViewModel.getQuestion(salesIQChat?.chid!!)
                    // Requests run only for a chat with no visitorid whose question has not
                    // failed, and none run once a form context has started.
                    if (salesIQChat?.visitorid == null && question.isNotNull() && question?.status != Message.Status.Failure) {
                        if(!LiveChatUtil.isFormContextStarted()) {
                            val department = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
                            // An offline request needs both an unavailable department and a
                            // waiting time above zero. A zero waiting time falls through to the
                            // chid checks.
                            if(!department.isAvailable() && LiveChatUtil.getEmbedWaitingTime() > 0) {
                                makeOfflineRequest(salesIQChat!!.chid)
                            } else if (salesIQChat?.chid.isNotNull() && !"temp_chid".equals(salesIQChat?.chid, ignoreCase = true) && !"trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)) {
                                // Both guards stop a second join-proactive request when this view
                                // is initialised again.
                                if (LDChatConfig.getJoinProActive() == null && !SalesIQCache.isJoinProactiveRequested()) {
                                    makeJoinProactiveRequest(salesIQChat)
                                }
                            } else if ("temp_chid".equals(salesIQChat?.chid, ignoreCase = true) || "trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)) {
                                if(salesIQChat?.deptid.isNotNull()) {
                                    CursorUtility.syncConversation(salesIQChat)
                                    checkGdprAndStartNewConversation(salesIQChat, question!!, false)
                                }
                            }
                        }
                    } else if(arguments?.getString("question").isNotNull()) {
                        if(salesIQChat?.chid.isNotNull()) {
                            checkGdprAndStartNewConversation(
                                salesIQChat,
                                getNewMessageInstance(
                                    salesIQChat,
                                    arguments!!.getString("question"),
                                    Message.Type.Question
                                ), true
                            )
                        }
                    } else {
                        loadQuestionIntoInput()
                    }
                }
                7 -> {
                    // The proactive join runs only when the argument is present and true; it
                    // defaults to false.
                    if (arguments?.getBoolean("join_proactive_chat", false) == true) {
                        checkChatConsentAndCallJoinProactive(
                            salesIQChat,
                            LiveChatUtil.getChatConsentConfig()
                        )
                    }
                }
                2 -> {
                    // A new connection is requested only when the adapter is not already
                    // CONNECTED.
                    if(LiveChatAdapter.getStatus() != LiveChatAdapter.Status.CONNECTED) {
                        LDChatConfig.connectToWMS()
                    }
                    // The join is skipped unless both chid and visitorid are present.
                    if (salesIQChat?.chid.isNotNull() && salesIQChat?.visitorid.isNotNull()) chatViewModel.join(
                        salesIQChat?.chid!!,
                        salesIQChat?.visitorid!!
                    )
                }
            }
        } else {
            chatViewHolder.messageLoadingView.visibility = View.GONE
            chatViewHolder.chatMessagesParentView.visibility = View.VISIBLE
            val messageText = loadQuestionIntoInput()
            handleChat()
            // App status is fetched only when an offline message can be shown and both
            // conversations and FAQ are disabled.
            if (salesIQChat?.status != 2 && salesIQChat?.status != 7 && SalesIQCache.canShowOfflineMessage() && !LiveChatUtil.isConversationEnabled() && !LiveChatUtil.isFAQEnabled()) {
                val getAppStatus = GetAppStatus(LiveChatUtil.getAppID())
                getAppStatus.start()
            }
            val form: SalesIQForm? = SalesIQCache.getSalesIQForm()
            val currentSalesIQForm: SalesIQFormMessage? = SalesIQCache.getCurrentSalesIQFormMessage()
            // True when no form is present or the form offers only a single department
            val hasSingleDepartment =
                !((currentSalesIQForm.isNotNull() || form.isNotNull()) && !LiveChatUtil.hasOnlySingleDepartment(
                    currentSalesIQForm
                ) && !LiveChatUtil.hasOnlySingleDepartment(form))
            if (messageText.isNotNull()) {
                // Only a question passed in the arguments is sent here. A question taken from
                // ZohoLiveChat.Visitor.getQuestion() is only prefilled into the input.
                if (arguments?.getString("question", null).isNotNull()) {
                    // When GDPR consent is required, the send waits until the popup is accepted.
                    // Consent is recorded and the conversation synced before the message goes out.
                    if (LiveChatUtil.requireChatGDPRConsent()) {
                        askGdprConsentPopUp(
                            messageText!!,
                            { _, _ ->
                                setChatConsentAcceptedAndSyncConversation()
                                if (LiveChatUtil.isFormEnabled() && !hasSingleDepartment) handleSendButtonClick(
                                    messageText!!
                                ) else handleSendButtonClickNoForm(
                                    messageText!!
                                )
                            })
                    } else {
                        // Example: if a form offers two departments and forms are enabled,
                        // hasSingleDepartment is false, so the form-based send path is used.
                        if (LiveChatUtil.isFormEnabled() && !hasSingleDepartment) handleSendButtonClick(
                            messageText!!
                        ) else handleSendButtonClickNoForm(
                            messageText!!
                        )
                    }
                }
            }
        }
        if (salesIQChat.isNotNull()) {
            LiveChatUtil.setCurrentChatPKID(salesIQChat?.pkid)
            LiveChatUtil.setCurrentChatID(salesIQChat?.chid)
        } else {
            // With no chat, the current chat ID becomes the same "temp_chid" placeholder that the
            // placeholder checks above look for.
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }

    /**
     * The argument question takes priority over the visitor question. This returns null and leaves
     * the input untouched when neither exists.
     */
    private fun loadQuestionIntoInput(): String? {
        var messageText = arguments?.getString("question", null)
        if (messageText == null) {
            messageText = ZohoLiveChat.Visitor.getQuestion()
        }
        if (messageText.isNotNull()) {
            setMessageInputFieldText(chatViewHolder.msgEditText, messageText!!)
        }
        return messageText
    }
}
