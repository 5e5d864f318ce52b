package com.zoho.livechat.android.modules.messages.ui

import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(), View.OnClickListener,
    TextWatcher,
    MessagesItemClickListener,
    EndChatTimerListener,
    View.OnTouchListener,
    MessagesWidgetListener,
    FormMessageAPIListener,
    QueueTimerListener,
    ChatWaitingTimerListener {

    // The layout manager for the recycler view
    var chatLinearLayoutManager: LinearLayoutManager? = null

    /**
     * The recycler view handler
     */
    lateinit var chatViewHolder: ChatViewHolder

    /**
     * The view model of this fragment
     */
    lateinit var chatViewModel: ChatViewModel

    // The scroll listener to listen to scroll events
    private lateinit var messagesScrollListener: MessagesScrollListener

    private var isConnectedToBannerAnimating: Boolean = false

    /**
     * Set once the initial message sync call has been made
     */
    private var isInitialMessageSyncCallMade: Boolean = false

    /**
     * The main thread coroutine scope to deal with any view related stuff
     */
    private lateinit var mainThreadCoroutineScope: CoroutineScope

    /**
     * The adapter for the recycler view
     */
    var messagesAdapter: MessagesAdapter? = null

    var salesIQChat: SalesIQChat? = null
    /**
     * Lazy so the animation is loaded only on first use, once a context is attached.
     */
    private val slideUpAnimation = lazy {
        AnimationUtils.loadAnimation(
            context,
            R.anim.lc_anim_slide_up
        )
    }
    private val slideDownAnimation = lazy {
        AnimationUtils.loadAnimation(
            context,
            R.anim.lc_anim_slide_down
        )
    }

    /**
     * Sets up the message list, then loads the chat and starts the initial message sync
     */
    private suspend fun initializeRecyclerView(convID: String?, chatId: String?) {
        // The list is laid out from the bottom, and the adapter is given the same reverse flag so
        // both agree on item order.
        chatLinearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true)
        val emptyList = emptyList<Message>()
        messagesAdapter =
            MessagesAdapter(
                emptyList,
                salesIQChat,
                chatLinearLayoutManager!!.reverseLayout,
                this@ChatFragment
            ).apply {
                setWidgetListener(this@ChatFragment)
            }
        chatViewHolder.chatRecyclerView.layoutManager = chatLinearLayoutManager
        chatViewHolder.chatRecyclerView.adapter = messagesAdapter
        chatViewHolder.chatRecyclerView.addOnScrollListener(messagesScrollListener)
        // The chat lookup and the sync request run off the main thread. The code after this block
        // resumes on the caller's context.
        withContext(Dispatchers.IO) {
            // A non-null convID takes precedence, and chatId is used only as the fallback lookup
            // key.
            salesIQChat = if (convID.isNotNull()) LiveChatUtil.getChatFromConvID(convID) else LiveChatUtil.getChat(chatId)
            // Either condition implies a loaded chat, so the non-null assertion below is reached
            // only with a chat. A status of 7 also marks the sync as a live-message sync.
            if (salesIQChat?.visitorid.isNotNull() || salesIQChat?.status == 7) {
                chatViewModel.syncMessagesTranscript(salesIQChat?.convID, salesIQChat?.visitorid, salesIQChat!!.chid, salesIQChat?.rchatid, isLiveMessage = salesIQChat?.status == 7, isInitialRequest = true, syncType = ChatViewModel.MessageSyncType.Bottom)
                // Set only when a sync was actually requested. A chat with no visitor id and
                // another status leaves it false.
                isInitialMessageSyncCallMade = true
            }
        }

        // Skipped when neither lookup found a chat.
        salesIQChat?.let {
            chatViewModel.setAndRefreshCurrentConversationData(it.convID, it.chid)
        }
    }

    /**
     * this method reload header title and status over toolbar
     */
    internal fun handleChat() {
        // With no chat loaded, "temp_chid" is passed as the chat id.
        DeviceConfig.setChatUILive(DeviceConfig.getChatUILive(), if (salesIQChat.isNotNull()) salesIQChat?.chid else "temp_chid")
        handleBottomView()
        refreshChatList()
        setActionButtonState()
        setTitle()
        handleAppStatus()
        handleConnectedToBannerVisibility()
    }

    /**
     * While the banner is animating, every call only updates the attender name. Otherwise it
     * either starts the timed show or hides the banner at once.
     */
    internal fun handleConnectedToBannerVisibility(showBanner: Boolean = false, attenderName: String? = null) {
        if (!isConnectedToBannerAnimating) {
            if (showBanner) {
                mainThreadCoroutineScope.launch {
                    val connectedToBanner = chatViewHolder.connectedToBanner
                    (attenderName ?: salesIQChat?.attenderName)?.let {
                        chatViewHolder.setConnectedToBannerTextWithPickedUpUserName(it)
                    }
                    // Set before the animation starts, so calls made during the roughly 4.3 s run
                    // (4000 ms shown plus 300 ms slide-up) only refresh the name and never start a
                    // second run.
                    isConnectedToBannerAnimating = true
                    connectedToBanner.visibility = View.VISIBLE
                    if (slideDownAnimation.value != null) {
                        connectedToBanner.startAnimation(slideDownAnimation.value)
                    }
                    delay(4000)
                    if (slideUpAnimation.value != null) {
                        connectedToBanner.startAnimation(slideUpAnimation.value)
                    }
                    // Gives the 300 ms slide-up time to play before the banner is removed from
                    // layout.
                    delay(300)
                    connectedToBanner.visibility = View.GONE
                    isConnectedToBannerAnimating = false
                }
            } else {
                chatViewHolder.connectedToBanner.visibility = View.GONE
            }
        } else {
            (attenderName ?: salesIQChat?.attenderName)?.let {
                chatViewHolder.setConnectedToBannerTextWithPickedUpUserName(it)
            }
        }
    }

    internal fun handleAppStatus() {
        // A status of 4 suppresses the offline message only when conversations are enabled.
        var shouldHideOfflineMessage = if (LiveChatUtil.isConversationEnabled()) {
            salesIQChat?.status == 2 || salesIQChat?.status == 7 || salesIQChat?.status == 4
        } else {
            salesIQChat?.status == 2 || salesIQChat?.status == 7
        }
        // Either flag alone is enough to hide the message, whatever the chat status.
        shouldHideOfflineMessage = shouldHideOfflineMessage ||
            LiveChatUtil.getEmbedStatus() ||
            !SalesIQCache.canShowOfflineMessage()
        if (!shouldHideOfflineMessage) {
            chatViewHolder.offlineMessageView.visibility = View.VISIBLE
            chatViewHolder.offlineMessageView.text = LiveChatUtil.getOfflineMessage(activity?.applicationContext)
        } else {
            chatViewHolder.offlineMessageView.visibility = View.GONE
        }
    }

    /**
     * The fragment onresume method
     */
    override fun onResume() {
        super.onResume()
        doOnResume()
    }
}
