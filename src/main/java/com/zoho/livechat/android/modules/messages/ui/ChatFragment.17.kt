package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.ZohoLiveChat.getApplicationManager
import com.zoho.livechat.android.api.JoinProActiveChat
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.LiveChatUtil.getEmbedWaitingTime
import com.zoho.livechat.android.utils.LiveChatUtil.getInteger
import com.zoho.livechat.android.utils.LiveChatUtil.getLong
import com.zoho.livechat.android.utils.LiveChatUtil.hasOnlySingleDepartment
import com.zoho.livechat.android.utils.LiveChatUtil.isFormEnabled
import com.zoho.livechat.android.utils.LiveChatUtil.log
import com.zoho.livechat.android.utils.LiveChatUtil.removeCurrentChatPKID
import com.zoho.livechat.android.utils.LiveChatUtil.requireChatGDPRConsent
import com.zoho.livechat.android.utils.LiveChatUtil.setFormContextCompleted
import com.zoho.livechat.android.utils.LiveChatUtil.syncFormConfiguration
import com.zoho.livechat.android.utils.LiveChatUtil.triggerChatListener
import com.zoho.livechat.android.utils.LiveChatUtil.updateBadgeListener
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.livechat.android.utils.SalesIQCache.getCurrentSalesIQFormMessage
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.ktx.isNotNull
import java.text.DecimalFormat
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatFragment: BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    private lateinit var mainThreadCoroutineScope: CoroutineScope
    var currentConversationId: String? = null

    var salesIQChat: SalesIQChat? = null
    lateinit var chatViewModel: ChatViewModel
    lateinit var chatViewHolder: ChatViewHolder
    var queueTimer: QueueTimer?=null

    /**
     * Does nothing unless the chat exists and has a department id.
     */
    private fun makeJoinProactiveRequest(chat: SalesIQChat?) {
        if (chat != null) {
            val deptId = chat.deptid
            if (deptId != null) {
                val preferences = DeviceConfig.getPreferences()
                val proactiveQuesTime = preferences?.getString("proactive_question_time", "")
                val proactiveChat = JoinProActiveChat(chat.question, proactiveQuesTime, chat.chid, chat.convID)
                // When the socket is not connected, the request is stored and a connection is
                // opened instead of starting it now, so the join is never sent over a closed
                // connection.
                if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                    proactiveChat.start()
                } else {
                    LDChatConfig.connectToWMS()
                    LDChatConfig.setJoinProActive(proactiveChat)
                }
            }
        }
    }


    private fun makeOfflineRequest(temporaryChatId: String) {
        val chat = LiveChatUtil.getChat(temporaryChatId)
        // Only a chat with a department and a status other than 7 is left as a missed
        // conversation; any other case falls through to the invalid-operation broadcast.
        if (chat != null && chat.deptid != null && chat.status != 7) {
            chatViewHolder.msgEditText.setText("")
            chatViewModel.leaveAsMissedConversation(
                chat.chid,
                chat.convID,
                chat.deptid!!,
                chat.question,
                ZohoSalesIQ.Tracking.getPageTitle(activity)
            )
        } else {
            // The broadcast is skipped when there is no application, but the pending add-visit
            // request id is cleared either way.
            val broadcast = Intent("receivelivechat")
            broadcast.putExtra("message", "onInvalidOperation")
            ZohoLiveChat.getApplicationManager()?.application?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(broadcast)
            }
            SalesIQCache.clearOnGoingAddVisitRequestId()
        }
    }

    override fun onBackPressed(): Boolean {
        try {
            removeCurrentChatPKID()
            triggerChatListener("CHATVIEW_CLOSE", salesIQChat)
            // Chats with status 4 get no unread reset and no badge update.
            if (salesIQChat.isNotNull() && salesIQChat?.status != 4) {
                // The unread count is reset off the main thread, and only when chat GDPR consent
                // is not required.
                if (!requireChatGDPRConsent()) {
                    mainThreadCoroutineScope.launch(Dispatchers.IO) {
                        val previousChid = salesIQChat!!.chid
                        chatViewModel.updateUnreadCount(previousChid, 0)
                    }
                }
                updateBadgeListener(ZohoLiveChat.Notification.getBadgeCount())
            }
            // A keyboard failure is logged on its own, so it never skips the steps that follow it.
            try {
                LiveChatUtil.hideKeyboard(view)
            } catch (e: Exception) {
                log(e)
            }
        } catch (e: Exception) {
            log(e)
        }
        // The bubble refresh is posted to the handler, so it runs after this back press has been
        // handled.
        if (getApplicationManager().isNotNull()) {
            ZohoLiveChat.getApplicationManager()?.handler?.post(
                Runnable { ZohoLiveChat.getApplicationManager()?.refreshChatBubble() })
        }
        // Always false, whether or not the steps above failed.
        return false
    }

    private fun startNewConversation(chat: SalesIQChat?, question: Message?, insertQuestion: Boolean) {
        mainThreadCoroutineScope.launch {
            chatViewHolder.msgEditText.setText("")
            if (chat.isNotNull()) {
                var newQuestion: Message? = question
                if (insertQuestion && question != null) {
                    chatViewModel.addMessage(question)
                }
                val department = DepartmentsUtil.getDepartmentEntity(chat.deptid)
                // Falls back to the chat's first stored message when no question was passed in.
                if (newQuestion == null) {
                    newQuestion = chatViewModel.getFirstMessage(null, chat.chid)
                }
                // An unavailable department with a positive embed waiting time goes offline even
                // when a question exists; that check comes before the question is looked at.
                if (department != null && !department.isAvailable() && getEmbedWaitingTime() > 0) {
                    setFormContextCompleted()
                    makeOfflineRequest(chat.chid)
                } else if (newQuestion != null) {
                    // Without a department, the pre-chat form has to pick one before the
                    // conversation can start.
                    if (chat.deptid == null) {
                        if (getCurrentSalesIQFormMessage().isNotNull()) {
                            var reopenChat = false
                            // The reopen flag is set only for the "trigger_temp_chid" chat id,
                            // compared ignoring case.
                            if ("trigger_temp_chid".equals(chat.chid, ignoreCase = true)) {
                                reopenChat = true
                            }
                            handlePreChatForm(reopenChat)
                        } else if (isFormEnabled()) {
                            // The form configuration is fetched first when none is cached. With a
                            // single department the form is skipped and the chat starts directly.
                            syncFormConfiguration {
                                if (getCurrentSalesIQFormMessage().isNotNull()) {
                                    if (hasOnlySingleDepartment(getCurrentSalesIQFormMessage())) {
                                        startConversation(chat)
                                    } else {
                                        var sendNotification = false
                                        if ("trigger_temp_chid".equals(chat.chid, ignoreCase = true)) {
                                            sendNotification = true
                                        }
                                        handlePreChatForm(sendNotification)
                                    }
                                }
                            }
                        }
                    } else {
                        // A conversation is not started again while the last message is in the
                        // failure state.
                        val checkFailure = chatViewModel.getLastMessage(null, chat.chid)
                        if (checkFailure?.status != Message.Status.Failure) {
                            setFormContextCompleted()
                            startConversation(chat)
                        }
                    }
                }
            }
        }
    }

    private fun startConversation(chat: SalesIQChat) {
        // Without a department id, no conversation is started and a general failure toast is
        // shown.
        if (chat.deptid.isNotNull()) {
            currentConversationId = chat.convID
            chatViewModel.startNewConversation(chat.convID, chat.chid, chat.deptid!!, chat.status, chat.attenderEmail, chat.attenderid, chat.isBotAttender)
        } else {
            log("Department Id is Null")
            MobilistenUtil.showToast(getString(R.string.mobilisten_general_failure_error), Toast.LENGTH_LONG)
        }
    }

    internal fun refreshChatList() {
        var handled = false
        if (salesIQChat.isNotNull() && salesIQChat?.canShowQueueLayout() == true) {
            chatViewHolder.queueParent.visibility = View.VISIBLE
            // Pads the queue position to at least two digits: 3 shows as "03", 12 as "12", and 123
            // as "123".
            val formatter: NumberFormat = DecimalFormat("00")
            val position = getLong(salesIQChat?.queuePosition)
            chatViewHolder.queuePositionText.text = formatter.format(position)
            // The timer runs only when start time, end time and position are all positive.
            // Otherwise the queue layout is hidden and any running timer is cancelled.
            if (salesIQChat!!.queueStartTime > 0 && salesIQChat!!.queueEndTime > 0 && salesIQChat!!.queuePosition > 0) {
                // The end value scales with the queue position: position 3 with queueEndTime 20
                // gives 60.
                var endTime = salesIQChat!!.queuePosition * salesIQChat!!.queueEndTime
                handleQueueTimer(salesIQChat!!.queueStartTime, getInteger(endTime))
                handled = true
            }
        }
        if (!handled) {
            chatViewHolder.queueParent.visibility = View.GONE
            queueTimer?.cancel()
        }
        if (activity.isNotNull()) {
            activity?.invalidateOptionsMenu()
        }
    }

    private fun checkGdprAndStartNewConversation(
        chat: SalesIQChat,
        question: Message?,
        insertQuestion: Boolean
    ) {
        // When consent is needed, the conversation starts only from the positive button.
        // Dismissing the popup in any other way never starts it.
        if (requireChatGDPRConsent()) {
            askGdprConsentPopUp(question?.message,
                positiveButtonClickListener = DialogInterface.OnClickListener {
                    _: DialogInterface?, _: Int ->
                setChatConsentAcceptedAndSyncConversation()
                startNewConversation(chat, question, insertQuestion)
            })
        } else {
            startNewConversation(chat, question, insertQuestion)
        }
    }

    private fun setChatConsentAcceptedAndSyncConversation() {
        val preferences = DeviceConfig.getPreferences()
        // Stores the accepted consent before syncing the current chat, if there is one.
        preferences?.edit {
            putBoolean("chat_gdpr_consent", true)
        }
        salesIQChat?.let { CursorUtility.syncConversation(it) }
    }
}
