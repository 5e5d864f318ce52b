package com.zoho.livechat.android.modules.messages.ui

import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.api.ChatTransfer
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatFragment() : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    var currentChatId: String? = null
    var messagesAdapter: MessagesAdapter? = null
    var salesIQChat: SalesIQChat? = null
    private var showConnectWithOperator: Boolean = false
    private var bannerText: String? = null
    private var acknowledgementText: String? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    var chatLinearLayoutManager: LinearLayoutManager? = null
    lateinit var chatViewHolder: ChatViewHolder

    fun loadMessagesToAdapter(
        messages: List<Message>, updateWithDiffUtil: Boolean
    ) {
        messagesAdapter?.let {
            if ((messagesAdapter?.salesIQChat == null || messagesAdapter?.salesIQChat?.chid != salesIQChat?.chid) && salesIQChat.isNotNull()) {
                messagesAdapter?.salesIQChat = salesIQChat
            }

            val layoutManagerReady = chatLinearLayoutManager.isNotNull()
            val firstItemVisible =
                chatLinearLayoutManager?.findFirstVisibleItemPosition() == 0
            val atTop = layoutManagerReady &&
                firstItemVisible
            val listToSet: MutableList<Message?> = messages.toMutableList()
            when {
                // A null status, or status 1, 5 or 6, gets the bot typing row; every other status
                // gets the sync placeholders instead.
                salesIQChat?.status.isNotNull().not() || salesIQChat?.status == 1 || salesIQChat?.status == 6 || salesIQChat?.status == 5 -> {
                    val hasCurrentBot =
                        ConversationsUtil.currentTriggerWaitingChat?.botId.isNotNull()
                    val hasGlobalBot =
                        ConversationsUtil.globalTriggerWaitingChat?.botId.isNotNull()
                    if (hasCurrentBot || hasGlobalBot) {
                        val time = LDChatConfig.getServerTime()
                        val text = ConversationsUtil.currentTriggerWaitingChat?.botName

                        // Falls back to "bot" when only the global waiting chat has a bot id; the
                        // name still comes from the current waiting chat, so it can be null.
                        val botId =
                            ConversationsUtil.currentTriggerWaitingChat?.botId ?: "bot"
                        // Temporary bot typing indicator shown while the chat is waiting
                        listToSet.add(
                            0, Message(
                                null,
                                null,
                                "temp_chid",
                                Message.Type.Text,
                                Message.Status.Sending,
                                time.toString(),
                                time.toString(),
                                null,
                                null,
                                time,
                                time,
                                botId,
                                text,
                                text
                            ).copy(
                                sender = "bot",
                                isBot = true,
                                isTyping = true
                            )
                        )
                    }
                }
                else -> {
                    // Sorting descending and taking the last gives the lowest sequenceId. An empty
                    // list also adds the placeholder, because null never equals 1L.
                    if (chatViewModel.syncedMessageDataStateFlow.value.isTopSyncCompleted == false && messages.sortedByDescending { it.sequenceId }.lastOrNull()?.sequenceId != 1L) {
                        // A null entry is a placeholder row, not a message.
                        listToSet.add(null)
                    }
                    if (!chatViewModel.syncedMessageDataStateFlow.value.isBottomSyncCompleted) {
                        listToSet.add(0, null)
                    }
                }
            }

            // Captured before the data changes so that, when the first item was visible, the same
            // scroll state can be put back after the update.
            val layoutManagerState = chatViewHolder.chatRecyclerView.layoutManager?.onSaveInstanceState()
            if (updateWithDiffUtil) {
                messagesAdapter?.updateDataWithDiffUtil(listToSet)
            } else {
                messagesAdapter?.updateData(listToSet)
                // updateData is followed by a full refresh here; the DiffUtil path is not.
                messagesAdapter?.notifyDataSetChanged()
            }
            if (atTop) {
                chatViewHolder.chatRecyclerView.layoutManager?.onRestoreInstanceState(
                    layoutManagerState
                )
            }
            // A "temp_chid" chat shows the message list even when the adapter is empty.
            if (
                "temp_chid" == currentChatId ||
                messagesAdapter?.itemCount != 0
            ) {

                chatViewHolder.messageLoadingView.visibility = View.GONE
                chatViewHolder.chatMessagesParentView.visibility = View.VISIBLE
            } else {
                chatViewHolder.messageLoadingView.visibility = View.VISIBLE
                chatViewHolder.chatMessagesParentView.visibility = View.GONE
                handleBottomView()
                handleHandOffToOperatorBanner(messages)
                // Both branches run the bottom view and banner handlers; this return only skips
                // the duplicate calls below. They also run when messagesAdapter is null.
                return
            }
        }
        handleBottomView()
        handleHandOffToOperatorBanner(messages)
    }

    fun handleHandOffToOperatorBanner(messages: List<Message>) {
        // Reset on every call, so the banner hides unless the current first message qualifies.
        // bannerText and acknowledgementText are not reset and keep earlier values.
        showConnectWithOperator = false
        if (salesIQChat?.status == 2) {
            if (salesIQChat?.isBotAttender == true) {
                messages.firstOrNull()?.let { message ->
                    if (message.isTyping == null && message.isBot && message.meta.isNotNull() && message.meta?.canHandOff == true) {
                        showConnectWithOperator = true
                        message.meta?.handOffConfiguration?.let {
                            bannerText = it.text
                            acknowledgementText = it.acknowledgement
                        }
                    }
                }
            }
        }
        if (!DeviceConfig.isConnectedToInternet()) {
            chatViewHolder.getnoInternetLayout().visibility = View.VISIBLE
        } else {
            chatViewHolder.getnoInternetLayout().visibility = View.GONE
        }
        // The banner needs both the hand-off flag and a connection.
        if (showConnectWithOperator && DeviceConfig.isConnectedToInternet()) {
            chatViewHolder.botChatTransferLayout.visibility = View.VISIBLE
            if (bannerText.isNullOrEmpty().not()) {
                chatViewHolder.botChatTransferTextView.text = bannerText
            }
            if (acknowledgementText.isNullOrEmpty().not()) {
                chatViewHolder.botChatTransferAcceptTextView.text = acknowledgementText
            }
            chatViewHolder.botChatTransferAcceptLayout.setOnClickListener {
                // Taps do nothing unless the socket is CONNECTED; mainThreadCoroutineScope must be
                // initialized before the result callback fires.
                if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                    ChatTransfer(
                        salesIQChat?.visitorid, salesIQChat?.deptid, salesIQChat?.chid
                    ) { _, errorCode ->
                        mainThreadCoroutineScope.launch(block = ChatTransferCoroutineBlock(errorCode, this@ChatFragment))
                    }.request()
                    // Hidden as soon as the request is sent, before any result arrives.
                    chatViewHolder.botChatTransferLayout.visibility = View.GONE
                }
            }
        } else {
            chatViewHolder.botChatTransferLayout.visibility = View.GONE
        }
    }

}
