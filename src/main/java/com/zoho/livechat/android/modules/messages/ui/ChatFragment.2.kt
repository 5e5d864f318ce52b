package com.zoho.livechat.android.modules.messages.ui

import android.content.res.Configuration
import android.text.TextWatcher
import android.view.View
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener,
    MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener,
    ChatWaitingTimerListener {

    lateinit var chatViewModel: ChatViewModel
    var currentChatId: String? = null
    var currentConversationId: String? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    var salesIQChat: SalesIQChat? = null

    companion object

    private fun applyLocale() {
        try {
            val lang = LiveChatUtil.getLanguage()
            // Only the emptiness check uses the trimmed value
            if (!lang?.trim { it <= ' ' }.isNullOrEmpty()) {
                val locale = when {
                    // Locale("zh_TW") would make "zh_tw" the language, so the region is split out
                    // explicitly.
                    lang.equals("zh_TW", ignoreCase = true) || lang.equals("zh_tw", ignoreCase = true) -> Locale("zh", "TW")
                    // Java and Android resources use the legacy code "in" for Indonesian.
                    lang.equals("id", ignoreCase = true) -> Locale("in")
                    else -> Locale(lang)
                }
                Locale.setDefault(locale)
                val config = Configuration().apply { this.locale = locale }
                resources.updateConfiguration(config, null)
            }
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
    }

    fun initChatView() {
        mainThreadCoroutineScope.launch {
            // A null chat id throws inside the launched coroutine, so the exception goes to the
            // scope's handling, not to the caller of initChatView.
            currentChatId?.let { chatId ->
                if (currentConversationId.isNull() || salesIQChat.isNull()) {
                    salesIQChat = withContext(Dispatchers.IO) {
                        loadChatInBackground()
                    }
                    // If loading returns null, currentConversationId keeps its previous value. The
                    // view is still initialized below.
                    if (salesIQChat.isNotNull()) {
                        currentConversationId = salesIQChat?.convID
                    }
                }
                initializeChatView()
                doOnResume()

            } ?: throw Exception("Chat id is empty")
        }
    }

    private fun collectDataFromViewModel() {
        /**
         * Read all the data from the messages flow from view model
         */
        mainThreadCoroutineScope.launch {
            // collectLatest cancels an unfinished onMessagesStateChanged when a newer message list
            // arrives.
            chatViewModel.messagesStateFlow.collectLatest {
                onMessagesStateChanged(it)
            }
        }

        /**
         * Observe the synced message data
         */
        mainThreadCoroutineScope.launch {
            chatViewModel.syncedMessageDataStateFlow.collectLatest {
                onSyncedMessageDataChanged(it)
            }
        }

        /**
         * Observe the message data transfer progress
         */
        mainThreadCoroutineScope.launch {
            // Plain collect, so every progress update is handled and none are skipped.
            chatViewModel.messageDataTransferProgressStateFlow.collect(messageProgressCollector(this@ChatFragment))
        }
        chatViewModel.setMessagesLambda {
            // Messages pushed before salesIQChat is loaded are dropped.
            if (salesIQChat.isNotNull()) {
                loadMessagesToAdapter(it, false)
            }
        }
    }

    fun readMessageInServerIfPossible() {
        // Runs in the application scope, so the read call can finish after the fragment is gone.
        MobilistenCoroutine.applicationScope.launch {
            chatViewModel.messagesStateFlow.value?.let { messages ->
                val firstUnreadMsg =
                    messages.firstOrNull { it != null && it.sender != LiveChatUtil.getAnnonID() && it.isRead != true && !it.isBot && it.uniqueID?.contains("_") == true }
                salesIQChat?.let { chat ->
                    if (firstUnreadMsg != null && chat.status == 2 && chat.visitorid.isNotNull() && DeviceConfig.getChatUILive()) {
                        chatViewModel.readMessage(chat.visitorid!!, firstUnreadMsg.uniqueID)
                    }
                }
            }
        }
    }
}
