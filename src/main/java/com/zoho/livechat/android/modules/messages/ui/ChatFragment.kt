package com.zoho.livechat.android.modules.messages.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.ChatWaitingTimer
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.android.tracking.UTSUtil
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {
    private var currentChatId: String? = null
    private var currentConversationId: String? = null
    private var salesIQChat: SalesIQChat? = null
    lateinit var chatViewModel: ChatViewModel
    private lateinit var chatViewHolder: ChatViewHolder
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    private var messagesAdapter: MessagesAdapter? = null
    private var chatLinearLayoutManager: LinearLayoutManager? = null
    private var isInitialMessageSyncCallMade = false
    private val gson: Gson by lazy { Gson() }
    var actionBar: ActionBar? = null
    private var fileShareAlertDialog: AlertDialog? = null
    var queueTimer: QueueTimer? = null
    var endChatTimer: EndChatTimer? = null
    var waitingTimer: ChatWaitingTimer? = null
    var botTriggerWaitingJob: Job? = null
    private var acknowledgementText: String? = null
    private var audioRecordThresholdX = 0
    private var audioRecordTouchStartX = 0
    private var bannerText: String? = null
    private var isConnectedToBannerAnimating = false
    private var pendingActionHandler: Handler? = null
    private var predictHandler: Handler? = null
    private var previousRecordedTime: Long? = null
    private var recordAudioHandler: RecordAudioHandler? = null
    private var recordAudioProgress = 0
    private var recordAudioStartTime = 0L
    private var recordAudioTimerStarted = false
    private var recordAudioUri: Uri? = null
    private var recordStarted = false
    private var showConnectWithOperator = false
    private var wavAudioRecorder: WavAudioRecorder? = null
    private var predictedMessage = ""
    private val recordAudioCount = 3600
    private var canShowReOpenLayout = true
    private var messagesScrollListener = MessagesScrollListener()
    /**
     * If no context is attached on first access, the null result is cached by lazy and returned on
     * every later access.
     */
    private val slideUpAnimation: Lazy<Animation?> = lazy {
        context?.let { AnimationUtils.loadAnimation(it, R.anim.siq_slide_up) }
    }
    private val slideDownAnimation: Lazy<Animation?> = lazy {
        context?.let { AnimationUtils.loadAnimation(it, R.anim.siq_slide_down) }
    }
    /**
     * Broadcasts are handled on the main thread through mainThreadCoroutineScope.
     */
    private val mobilistenBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mainThreadCoroutineScope.launch {
                handleBroadcast(intent)
            }
        }
    }

    companion object {
        /**
         * Lives in the companion, so the value is shared by every ChatFragment instance, not kept
         * per fragment.
         */
        private var unreadCount: Int? = null
        private const val MENU_EMAIL_TRANSCRIPT = 1
        private const val MENU_END_CHAT = 2
        private const val TakePicture = 1
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to the host activity, so other fragments in the same activity get this same
        // ChatViewModel.
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
        // Must be created before the receiver is registered, because onReceive launches on this
        // lateinit scope and would throw if it were still unset.
        mainThreadCoroutineScope = CoroutineScope(Dispatchers.Main)
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mobilistenBroadcastReceiver,
                IntentFilter("receivelivechat"))
        }
        collectDataFromViewModel()
        if (arguments != null) {
            currentChatId = arguments?.getString("chid")
            currentConversationId = arguments?.getString("convID")
            // Becomes 0 when the arguments bundle has no "unreadCount" key.
            unreadCount = arguments?.getInt("unreadCount", 0)
            // Dispatchers.Main posts this block instead of running it inline, so it starts after
            // onCreateView returns and chatViewHolder is already assigned. initializeRecyclerView
            // runs only once waitForTriggerIfNeeded returns.
            mainThreadCoroutineScope.launch {
                waitForTriggerIfNeeded()
                initializeRecyclerView(currentConversationId, currentChatId)
            }
        }
        val view = inflater.inflate(R.layout.siq_fragment_chat, container, false)
        chatViewHolder = ChatViewHolder(view)
        val layout: RelativeLayout = view.findViewById(R.id.siq_parent_layout)
        return view
    }

    private suspend fun waitForTriggerIfNeeded() {
        LiveChatUtil.log("Waiting for trigger in ChatFragment ${ConversationsUtil.currentTriggerWaitingChat} ${ConversationsUtil.globalTriggerWaitingChat}")
        // If only one of the two waiting-chat slots is set, it is copied into the other, so both
        // refer to the same chat from here on.
        if (ConversationsUtil.currentTriggerWaitingChat != null || ConversationsUtil.globalTriggerWaitingChat != null) {
            if (ConversationsUtil.currentTriggerWaitingChat == null) {
                ConversationsUtil.currentTriggerWaitingChat = ConversationsUtil.globalTriggerWaitingChat
            } else if (ConversationsUtil.globalTriggerWaitingChat == null) {
                ConversationsUtil.globalTriggerWaitingChat = ConversationsUtil.currentTriggerWaitingChat
            }
            // The typing wait is stored in MobilistenCoroutine.Trigger instead of
            // botTriggerWaitingJob.
            MobilistenCoroutine.Trigger.setBotTriggerTypingJob(mainThreadCoroutineScope.launch {
                waitForTriggerTyping()
            })
            // Five-second timeout. If it is not cancelled first, it logs the time-out, marks the
            // bot's actions Delayed and re-enables the input row.
            mainThreadCoroutineScope.launch {
                LiveChatUtil.log("Waiting for trigger with delay")
                delay(5000)
                LiveChatUtil.log("Waiting for trigger - delayed")
                chatViewModel.logDebugInfo(
                    "type" to "bot_trigger_waiting_timed_out",
                    "bot_id" to ConversationsUtil.currentTriggerWaitingChat?.botId,
                    "bot_name" to ConversationsUtil.currentTriggerWaitingChat?.botName
                )
                ConversationsUtil.currentTriggerWaitingChat?.botId?.let {
                    UTSUtil.updateBotTriggeredActionsList(
                        it,
                        UTSUtil.ActionState.Delayed,
                        UTSUtil.getCustomActions(it)
                    )
                }
                LiveChatUtil.log("Waiting for trigger in ChatFragment currentBot Nullified 2")

                // Restores the message input once the wait has timed out.
                chatViewHolder.msgEditText?.isEnabled = true
                chatViewHolder.inputParentLayout.alpha = 1f
            }.also { job ->
                botTriggerWaitingJob = job
                // A null cause means the job ran the full 5000 ms without being cancelled. The
                // failure toast then shows only if a bot is still waiting. A cancelled job skips
                // the toast but still clears the waiting chat below.
                job.invokeOnCompletion {
                    LiveChatUtil.log("Waiting for trigger in ChatFragment invokeOnCompletion $it")
                    if (it == null) {
                        if (ConversationsUtil.currentTriggerWaitingChat?.botId.isNotNull()) {
                            MobilistenUtil.showToast(
                                R.string.mobilisten_general_failure_error,
                                Toast.LENGTH_SHORT
                            )
                        }
                    }
                    ConversationsUtil.currentTriggerWaitingChat = null
                    if (salesIQChat.isNull()) {
                        loadMessagesToAdapter(emptyList(), false)
                    }
                }
            }

            // Loads an empty list straight away so the adapter is not left unset while the trigger
            // is pending. The completion handler does the same again if no chat exists by then.
            if (salesIQChat.isNull()) {
                loadMessagesToAdapter(emptyList(), false)
            }
        } else {
            // With no waiting chat in either slot, a bot_id argument alone still starts loading
            // the triggered chat.
            val botId = arguments?.getString("bot_id")
            if (botId != null) {
                loadTriggeredChat()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any failure while setting up the chat view closes the screen instead of crashing.
        try {
            initChatView()
        } catch (e: Throwable) {
            onBackPressed()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        applyLocale()
        if (activity != null) {
            actionBar = (activity as? AppCompatActivity)?.supportActionBar
        }
        // Runs only when the host is an AppCompatActivity that has a support action bar.
        actionBar?.let {
            context?.let { ctx ->
                actionBar?.setBackgroundDrawable(
                    ColorDrawable(
                        ResourceUtil.getColorAttribute(
                            ctx,
                            R.attr.siq_toolbar_backgroundcolor
                        )
                    )
                )
            }
            actionBar?.setDisplayShowHomeEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.subtitle = null
        }
    }

}
