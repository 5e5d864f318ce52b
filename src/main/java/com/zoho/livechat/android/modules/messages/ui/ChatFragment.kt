/*
 * Drives a chat screen. It reads the shown SalesIQChat row from storage by conversation id or chat
 * id, collects message lists and sync state from an activity-scoped ChatViewModel, and draws them
 * newest-first in a reversed RecyclerView through MessagesAdapter. Sends, attachments, voice notes
 * and adapter callbacks are routed by the chat's numeric status into new-chat, reopen, proactive,
 * trigger-reply or pre-chat form paths. These paths edit the row, store it with
 * CursorUtility.syncConversation and add messages through the view model. Local broadcasts,
 * network changes and the end-chat, queue and waiting timers feed back into handleChat and
 * handleBottomView. Most view work runs on mainThreadCoroutineScope, which onCreateView creates
 * and onDestroyView cancels.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.AdapterView.OnItemClickListener
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.ZohoLiveChat.getApplicationManager
import com.zoho.livechat.android.api.ChatTranscriptEmailExport
import com.zoho.livechat.android.api.ChatTransfer
import com.zoho.livechat.android.api.CloseChat
import com.zoho.livechat.android.api.GetAppStatus
import com.zoho.livechat.android.api.JoinProActiveChat
import com.zoho.livechat.android.api.MissedVisitor
import com.zoho.livechat.android.api.PredictMessageStatus
import com.zoho.livechat.android.api.ReOpen
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.constants.SalesIQConstants.Error.Codes
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQAttachmentDialog
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQForm
import com.zoho.livechat.android.models.SalesIQFormMessage
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.parser.SmileyParser
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.ChatWaitingTimer
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.adapters.AttachmentDialogAdapter
import com.zoho.livechat.android.ui.adapters.DepartmentAdapterNoForm
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.AudioPlayer
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.LiveChatUtil.applySelectableItemBackground
import com.zoho.livechat.android.utils.LiveChatUtil.changeDrawableColor
import com.zoho.livechat.android.utils.LiveChatUtil.getAVUID
import com.zoho.livechat.android.utils.LiveChatUtil.getAnnonID
import com.zoho.livechat.android.utils.LiveChatUtil.getEmbedWaitingTime
import com.zoho.livechat.android.utils.LiveChatUtil.getInteger
import com.zoho.livechat.android.utils.LiveChatUtil.getLong
import com.zoho.livechat.android.utils.LiveChatUtil.getVisitorName
import com.zoho.livechat.android.utils.LiveChatUtil.hasOnlySingleDepartment
import com.zoho.livechat.android.utils.LiveChatUtil.hideKeyboard
import com.zoho.livechat.android.utils.LiveChatUtil.isFormEnabled
import com.zoho.livechat.android.utils.LiveChatUtil.isProActiveFormContextStarted
import com.zoho.livechat.android.utils.LiveChatUtil.log
import com.zoho.livechat.android.utils.LiveChatUtil.removeCurrentChatPKID
import com.zoho.livechat.android.utils.LiveChatUtil.requireChatGDPRConsent
import com.zoho.livechat.android.utils.LiveChatUtil.setFormContextCompleted
import com.zoho.livechat.android.utils.LiveChatUtil.syncFormConfiguration
import com.zoho.livechat.android.utils.LiveChatUtil.triggerChatListener
import com.zoho.livechat.android.utils.LiveChatUtil.updateBadgeListener
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.RequestLogUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.ResourceUtil.getColorAttribute
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.livechat.android.utils.SalesIQCache.getCurrentSalesIQFormMessage
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.android.tracking.UTSUtil
import com.zoho.salesiqembed.ktx.emptyString
import com.zoho.salesiqembed.ktx.fromJsonSafe
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull
import com.zoho.salesiqembed.ktx.toLongOrZero
import com.zoho.salesiqembed.ktx.unEscapeHtml
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.Objects
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat screen fragment: sends text messages, shares picked files, retries or cancels uploads,
 * opens image viewers and loads older transcript pages.
 *
 * Chat screen fragment. Handles the end-chat and queue timers, the queue completion flow,
 * and the touch handling for the audio record button.
 */
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {
    /**
     * Chat id of the shown chat, first taken from the "chid" argument. refreshShownChat,
     * loadTriggeredChat and the broadcast handling replace it when the stored row's chid changes,
     * for instance from "temp_chid" to the server's id. initChatView throws when it is still null.
     */
    private var currentChatId: String? = null
    /**
     * Current active chat's associated conversation id.
     * */
    private var currentConversationId: String? = null
    /**
     * The shown chat row, or null until one of the send paths creates a chat. Nearly every branch
     * in the fragment switches on its status. Edits to its fields are only stored once
     * CursorUtility.syncConversation is called with it, and several paths skip that call while
     * chat consent is still required.
     */
    var salesIQChat: SalesIQChat? = null
    /**
     * The view model of this fragment
     */
    lateinit var chatViewModel: ChatViewModel
    /**
     * The recycler view handler
     */
    private lateinit var chatViewHolder: ChatViewHolder
    /**
     * The main thread coroutine scope to deal with any view related stuff
     *
     * Must be initialized before shareConfirmation runs, or launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    /**
     * The adapter for the recycler view
     */
    private var messagesAdapter: MessagesAdapter? = null
    // The layout manager for the recycler view
    private var chatLinearLayoutManager: LinearLayoutManager? = null
    /**
     * Set once the initial message sync call has been made
     */
    private var isInitialMessageSyncCallMade = false
    /**
     * Used only to build Message.Meta from JsonObject trees in handlePreChatForm and sendMessage,
     * so it is created on first use.
     */
    private val gson: Gson by lazy { Gson() }
    /**
     * Taken from the host in onActivityCreated. It stays null when the host is not an
     * AppCompatActivity, and then every title update through the safe calls does nothing.
     */
    var actionBar: ActionBar? = null
    /**
     * Kept in a field so that the attachment menu's item listener, which is set before the dialog
     * is created, can dismiss it after an option is picked.
     */
    private var fileShareAlertDialog: AlertDialog? = null
    /**
     * Each of the three timers is replaced by its handle* method, which cancels the old instance
     * first. onPause cancels all three and doOnResume starts them again from the start times
     * stored on the chat.
     */
    var queueTimer: QueueTimer? = null
    var endChatTimer: EndChatTimer? = null
    var waitingTimer: ChatWaitingTimer? = null
    /**
     * The 5 s time-out job started by waitForTriggerIfNeeded. waitForTriggerTyping cancels it when
     * the bot answers, and onDestroyView cancels it when the view goes away.
     */
    var botTriggerWaitingJob: Job? = null
    /**
     * The hand-off banner's accept label, taken from the newest message's handOffConfiguration. It
     * is not cleared between calls, so a later message without a configuration keeps the earlier
     * label.
     */
    private var acknowledgementText: String? = null
    /**
     * Set on ACTION_DOWN to a quarter of the display width. For example, a display 1080 px wide
     * gives 270 px, which is the swipe distance that cancels a recording.
     */
    private var audioRecordThresholdX = 0
    /**
     * Raw X of the finger at ACTION_DOWN. ACTION_MOVE measures the swipe from this point.
     */
    private var audioRecordTouchStartX = 0
    private var bannerText: String? = null
    /**
     * True for the whole show-and-hide run of the connected-to banner, which lasts about 4.3 s.
     * While it is set, further requests only update the banner's name text.
     */
    private var isConnectedToBannerAnimating = false
    /**
     * Reruns handleBottomView once the three-minute input lock of a pending bot action runs out.
     * shouldHideInput schedules it.
     */
    private var pendingActionHandler: Handler? = null
    /**
     * The typing-prediction loop. onTextChanged starts it and it reposts itself every 3 s.
     */
    private var predictHandler: Handler? = null
    /**
     * Server time when the recording started. startRecording puts it into the file name.
     */
    private var recordingStartTime: Long? = null
    private var recordAudioHandler: RecordAudioHandler? = null
    /**
     * Count of 100 ms ticks during a recording. getRecordAudioTimerCount divides it by 10 to give
     * whole seconds, so 25 ticks count as 2.
     */
    private var recordAudioProgress = 0
    /**
     * Wall-clock start of the recording. The elapsed time shown is "now" minus this value.
     */
    private var recordAudioStartTime = 0L
    /**
     * Gates the RecordAudioHandler loop. stopRecordAudioTimer clears it and the next tick then
     * stops rescheduling.
     */
    private var recordAudioTimerStarted = false
    /**
     * File uri of the recording in the cache dir. The ACTION_UP branch reads it to rename and
     * share the file.
     */
    private var recordAudioUri: Uri? = null
    /**
     * True from startRecording to stopRecording. While it is set, handleBottomView leaves the
     * input layouts alone. The ACTION_UP branch reads it to decide whether the release sends a
     * voice note.
     */
    private var recordStarted = false
    /**
     * Reset to false at the start of every handleHandOffToOperatorBanner run and set only when the
     * newest message allows a hand-off.
     */
    private var showConnectWithOperator = false
    private var wavAudioRecorder: WavAudioRecorder? = null
    /**
     * The last text passed to PredictMessageStatus. An empty value lets onTextChanged start the
     * prediction loop. The send paths reset it to "".
     */
    private var predictedMessage = ""
    /**
     * 3600 ticks of 100 ms make about 360 s. At that count RecordAudioHandler dispatches a
     * synthetic ACTION_UP, which ends the recording and sends it.
     */
    private val recordAudioCount = 3600
    /**
     * Cleared when the reopen button is tapped, so handleBottomView keeps the input visible for a
     * closed chat instead of hiding it again. Both send paths set it back to true.
     */
    private var canShowReOpenLayout = true
    // The scroll listener to listen to scroll events
    private var messagesScrollListener = MessagesScrollListener()
    /**
     * Built on first use. If no context is attached at that moment the value is null, and because
     * Lazy caches the result it stays null for this fragment.
     */
    private val slideUpAnimation: Lazy<Animation?> = lazy {
        context?.let { AnimationUtils.loadAnimation(it, R.anim.siq_slide_up) }
    }
    private val slideDownAnimation: Lazy<Animation?> = lazy {
        context?.let { AnimationUtils.loadAnimation(it, R.anim.siq_slide_down) }
    }
    /**
     * Registered for "receivelivechat" in onCreateView and unregistered in onDestroyView. It hands
     * each intent to the main scope, so once that scope is cancelled, broadcasts that are still
     * delivered launch nothing.
     */
    private val mobilistenBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mainThreadCoroutineScope.launch {
                handleBroadcast(intent)
            }
        }
    }

    /**
     * onOptionsItemSelected matches the two menu ids. TakePicture is the request code given to the
     * camera intent.
     */
    companion object {
        private var unreadCount: Int? = null
        private const val MENU_EMAIL_TRANSCRIPT = 1
        private const val MENU_END_CHAT = 2
        private const val TakePicture = 1
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to the activity, so other fragments of the same activity share this view model.
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
        // Created before the receiver and the collectors are set up, because they launch on this
        // scope. Blocks launched on Dispatchers.Main run only after onCreateView returns, by which
        // time chatViewHolder has been assigned.
        mainThreadCoroutineScope = CoroutineScope(Dispatchers.Main)
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mobilistenBroadcastReceiver,
                IntentFilter("receivelivechat"))
        }
        // The collectors are set up before the arguments are read. Any list already held by the
        // view model is therefore delivered once a chat is loaded.
        collectDataFromViewModel()
        if (arguments != null) {
            currentChatId = arguments?.getString("chid")
            currentConversationId = arguments?.getString("convID")
            unreadCount = arguments?.getInt("unreadCount", 0)
            // The trigger wait must finish setting up before the recycler view is built and the
            // chat is read from storage.
            mainThreadCoroutineScope.launch {
                waitForTriggerIfNeeded()
                initializeRecyclerView(currentConversationId, currentChatId)
            }
        }
        val view = inflater.inflate(R.layout.siq_fragment_chat, container, false)
        chatViewHolder = ChatViewHolder(view)
        return view
    }

    /**
     * Checks whether a triggered bot's first message is still awaited. If either the current or
     * the global trigger-waiting chat is set, the missing one is copied from the other, and a
     * watcher and a 5 s time-out start together. If neither is set but a "bot_id" argument was
     * passed, the stored trigger chat is loaded at once.
     */
    private suspend fun waitForTriggerIfNeeded() {
        LiveChatUtil.log("Waiting for trigger in ChatFragment ${ConversationsUtil.currentTriggerWaitingChat} ${ConversationsUtil.globalTriggerWaitingChat}")
        if (ConversationsUtil.currentTriggerWaitingChat != null || ConversationsUtil.globalTriggerWaitingChat != null) {
            if (ConversationsUtil.currentTriggerWaitingChat == null) {
                ConversationsUtil.currentTriggerWaitingChat = ConversationsUtil.globalTriggerWaitingChat
            } else if (ConversationsUtil.globalTriggerWaitingChat == null) {
                ConversationsUtil.globalTriggerWaitingChat = ConversationsUtil.currentTriggerWaitingChat
            }
            // Registered globally so the bot trigger typing job can be tracked outside this
            // fragment.
            MobilistenCoroutine.Trigger.setBotTriggerTypingJob(mainThreadCoroutineScope.launch {
                waitForTriggerTyping()
            })
            mainThreadCoroutineScope.launch {
                LiveChatUtil.log("Waiting for trigger with delay")
                // The time-out. If the bot has not answered within 5000 ms, the wait is logged,
                // the trigger is marked Delayed and the input is re-enabled.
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

                // handleBottomView disables and dims the input while a trigger bot id is set. The
                // time-out undoes that here.
                chatViewHolder.msgEditText?.isEnabled = true
                chatViewHolder.inputParentLayout.alpha = 1f
            }.also { job ->
                botTriggerWaitingJob = job
                // The cause is null only when the delay ran to its end. When waitForTriggerTyping
                // cancels the job, the cause is a CancellationException, so no failure toast
                // shows. In both cases the current trigger-waiting chat is cleared.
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

            // With no chat loaded, this recomputes the bottom view, and the adapter too if one
            // exists from an earlier view. The input stays disabled while the bot is awaited.
            if (salesIQChat.isNull()) {
                loadMessagesToAdapter(emptyList(), false)
            }
        } else {
            // No trigger wait is pending, but the caller named a bot, so the stored
            // "trigger_temp_chid" chat is shown directly.
            val botId = arguments?.getString("bot_id")
            if (botId != null) {
                loadTriggeredChat()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any throw from initChatView closes the screen through onBackPressed instead of leaving
        // it half drawn.
        try {
            initChatView()
        } catch (e: Throwable) {
            onBackPressed()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without this call, onCreateOptionsMenu would never run and neither the end-chat nor the
        // email-transcript item would show.
        setHasOptionsMenu(true)
        // The locale is applied before the action bar is set up, so strings read afterwards use
        // the chosen language.
        applyLocale()
        if (activity != null) {
            actionBar = (activity as? AppCompatActivity)?.supportActionBar
        }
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

    /**
     * Maps the configured language to a Locale. "zh_TW" (any case) becomes Locale("zh", "TW") and
     * "id" becomes the older code "in", which java.util.Locale uses for Indonesian. Any other
     * value goes to Locale(lang) unchanged. The result becomes the process default and replaces
     * this fragment's resource configuration. A blank or null language changes nothing, and errors
     * are only logged.
     */
    private fun applyLocale() {
        try {
            val lang = LiveChatUtil.getLanguage()
            // Only the emptiness check uses the trimmed value
            if (!lang?.trim { it <= ' ' }.isNullOrEmpty()) {
                val locale = when {
                    lang.equals("zh_TW", ignoreCase = true) || lang.equals("zh_tw", ignoreCase = true) -> Locale("zh", "TW")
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

    /**
     * Runs beside the recycler setup coroutine from onCreateView, and each of them reads the chat
     * separately. When no conversation id or chat is held yet, the chat is read on IO and its
     * convID is adopted, so that broadcasts can match it by conversation. initializeChatView then
     * routes by status, and doOnResume starts the timers and restores the draft.
     */
    fun initChatView() {
        mainThreadCoroutineScope.launch {
            currentChatId?.let { chatId ->
                if (currentConversationId.isNull() || salesIQChat.isNull()) {
                    salesIQChat = withContext(Dispatchers.IO) {
                        loadChatInBackground()
                    }
                    if (salesIQChat.isNotNull()) {
                        currentConversationId = salesIQChat?.convID
                    }
                }
                initializeChatView()
                doOnResume()

            } ?: throw Exception("Chat id is empty")
        }
    }

    /**
     * Messages and sync state are collected with collectLatest, so a newer value cancels the
     * handling of an older one that is still running. Progress values go through collect, so every
     * value reaches messageProgressCollector. The lambda lets the view model push a list that is
     * drawn with a full refresh instead of DiffUtil, and only once a chat is held.
     */
    private fun collectDataFromViewModel() {
        /**
         * Read all the data from the messages flow from view model
         */
        mainThreadCoroutineScope.launch {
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
            chatViewModel.messageDataTransferProgressStateFlow.collect(messageProgressCollector(this@ChatFragment))
        }
        chatViewModel.setMessagesLambda {
            if (salesIQChat.isNotNull()) {
                loadMessagesToAdapter(it, false)
            }
        }
    }

    /** The shown chat read from storage, by its conversation id, else by its chat id. */
    private fun loadChatInBackground(): SalesIQChat? =
        if (currentConversationId.isNotNull()) LiveChatUtil.getChatFromConvID(currentConversationId) else LiveChatUtil.getChat(currentChatId)

    /** A new list of the shown chat's messages: shown (once the chat is loaded) and read on the server. */
    private fun onMessagesStateChanged(messages: List<Message>?) {
        if (salesIQChat.isNotNull() && messages != null) {
            loadMessagesToAdapter(messages, true)
            // Runs on every new list, so the newest unread operator message is reported as read as
            // soon as it arrives while the screen is live.
            readMessageInServerIfPossible()
        }
    }

    /** The transcript sync moved on: the list is drawn again, with or without its "load more" rows. */
    private fun onSyncedMessageDataChanged(syncedMessageData: ChatViewModel.SyncedMessageData) {
        // loadMessagesToAdapter reads the sync flags from the view model itself, so only the
        // current message list is handed on.
        val messages = chatViewModel.messagesStateFlow.value
        if (salesIQChat.isNotNull() && messages != null) {
            loadMessagesToAdapter(messages, true)
        }
    }

    /**
     * The wait for a triggered bot: ends when the bot's first message (or its typing row) is stored in the
     * triggered chat ("trigger_temp_chid"). The 5 s time-out ([botTriggerWaitingJob]) is then cancelled, and
     * the triggered chat is shown with its input enabled.
     */
    private suspend fun waitForTriggerTyping() {
        val visitor = LiveChatUtil.getAnnonID()
        // first suspends until some stored list matches. A message counts when it is from a bot,
        // is a typing row, or has a sender other than this visitor's anon id. A list holding only
        // the visitor's own question keeps the wait going.
        chatViewModel.messagesFlow(null, "trigger_temp_chid").first { messages ->
            messages.any { it.isBot || it.isTyping == true || (it.sender != null && it.sender != visitor) }
        }
        // Stops the time-out before its delay ends, so its completion handler takes the cancelled
        // path and shows no failure toast.
        botTriggerWaitingJob?.cancelAndJoin()
        if (salesIQChat.isNull()) {
            loadTriggeredChat()
        }
        handleBottomView()
    }

    /**
     * Handles the module's local broadcasts (action "receivelivechat"), told apart by the extra "message":
     * - "refreshchat", with "chid": the row or the messages of that chat changed (the server gave a started
     *   chat its id, an operator joined, wrote or ended it, it was reopened ...): the shown chat is read again
     *   from storage and the screen drawn again.
     * - "operatorjoined", with "chid" and, optionally, "attender_name": an operator picked up that chat; as
     *   "refreshchat", and the "connected to <attender name>" banner shows.
     * - "onInvalidOperation": a request for the shown chat was refused; the chat is read again and a failure
     *   toast shows.
     * A "chid" of another chat than the shown one is ignored. The shown chat is found by its conversation id,
     * which stays while its chat id changes from "temp_chid" to the server's.
     */
    private fun handleBroadcast(intent: Intent) {
        val chid = intent.getStringExtra("chid")
        when (intent.getStringExtra("message")) {
            "refreshchat" -> if (isShownChat(chid)) refreshShownChat(chid)
            "operatorjoined" -> if (isShownChat(chid)) {
                refreshShownChat(chid)
                handleConnectedToBannerVisibility(showBanner = true, attenderName = intent.getStringExtra("attender_name"))
            }
            "onInvalidOperation" -> {
                refreshShownChat(null)
                MobilistenUtil.showToast(R.string.mobilisten_general_failure_error, Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * A null chid counts as the shown chat. Otherwise it must equal the held chat id, or belong to
     * a stored row with the shown conversation id. For example, after the server renames
     * "temp_chid" to "abc", getChat("abc").convID still equals currentConversationId, so the
     * broadcast is taken.
     */
    private fun isShownChat(chid: String?): Boolean =
        chid == null || chid == currentChatId || chid == salesIQChat?.chid ||
            (currentConversationId.isNotNull() && LiveChatUtil.getChat(chid)?.convID == currentConversationId)

    /**
     * Reads the row by conversation id first and by the broadcast's chid second. It returns
     * silently when neither finds a row. The view model is only pointed at new ids when the chid
     * or convID changed, which avoids reloading the same flows on every broadcast.
     */
    private fun refreshShownChat(chid: String?) {
        val chat = (if (currentConversationId.isNotNull()) LiveChatUtil.getChatFromConvID(currentConversationId) else null)
            ?: chid?.let { LiveChatUtil.getChat(it) } ?: return
        val isOtherChatId = chat.chid != currentChatId || chat.convID != currentConversationId
        salesIQChat = chat
        currentChatId = chat.chid
        currentConversationId = chat.convID
        if (isOtherChatId) {
            chatViewModel.setAndRefreshCurrentConversationData(chat.convID, chat.chid)
        }
        // A chat started on this screen syncs its transcript once the server knows it, as an opened one does.
        if (!isInitialMessageSyncCallMade && (chat.visitorid.isNotNull() || chat.status == 7)) {
            chatViewModel.syncMessagesTranscript(chat.convID, chat.visitorid, chat.chid, chat.rchatid, isLiveMessage = chat.status == 7, isInitialRequest = true, syncType = ChatViewModel.MessageSyncType.Bottom)
            isInitialMessageSyncCallMade = true
        }
        // Status 2, 3 or 4 cancels any waiting timer. A waiting timer is only started when none is
        // running, the chat has a start time and the embed waiting time is positive.
        if (chat.status == 2 || chat.status == 3 || chat.status == 4) {
            waitingTimer?.cancel()
        } else if (waitingTimer == null && chat.waitingTimerStartTime > 0 && LiveChatUtil.getEmbedWaitingTime() > 0) {
            // A chat started on this screen now waits for an operator: its waiting timer starts, as doOnResume starts it.
            handleWaitingTimer(chat.waitingTimerStartTime, LiveChatUtil.getEmbedWaitingTime())
        }
        // Status 3 or 4 stops the end-chat countdown and hides its strip.
        if (chat.status == 3 || chat.status == 4) {
            endChatTimer?.cancel()
            chatViewHolder.timerLayout.visibility = View.GONE
        } else if (chat.status == 2 && chat.timerEndTime > 0) {
            // The server set the live chat's end countdown: it starts, as doOnResume starts it.
            handleEndChatStartTimer(chat.timerStartTime, chat.timerEndTime)
        }
        // Redrawing needs the view. Broadcasts can arrive between onDestroyView and the receiver's
        // removal, when only the chat fields above are updated.
        if (view != null) {
            handleChat()
            loadMessagesToAdapter(chatViewModel.messagesStateFlow.value ?: emptyList(), true)
        }
    }

    /**
     * Runs in the application-wide scope, so the read report is not cancelled with the screen. The
     * unread candidate is the first message in list order, which is newest-first, that is not from
     * this visitor, not read, not from a bot and has a uniqueID containing "_". It is only
     * reported for a status 2 chat that has a visitor id while the chat UI is marked live.
     */
    fun readMessageInServerIfPossible() {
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

    /**
     * Builds the adapter list from the messages, adds the placeholder rows, and keeps the scroll
     * position when the newest row was in view. It does nothing to the list before the adapter
     * exists, but it still recomputes the bottom view and the hand-off banner.
     */
    fun loadMessagesToAdapter(
        messages: List<Message>, updateWithDiffUtil: Boolean
    ) {
        // The adapter gets the chat when it has none or holds a different chid. A null chat never
        // replaces one the adapter already holds.
        messagesAdapter?.let {
            if ((messagesAdapter?.salesIQChat == null || messagesAdapter?.salesIQChat?.chid != salesIQChat?.chid) && salesIQChat.isNotNull()) {
                messagesAdapter?.salesIQChat = salesIQChat
            }

            // Measured before the update. Position 0 is the newest row, which the reversed layout
            // draws at the bottom, so atTop means the newest message was visible.
            val layoutManagerReady = chatLinearLayoutManager.isNotNull()
            val firstItemVisible =
                chatLinearLayoutManager?.findFirstVisibleItemPosition() == 0
            val atTop = layoutManagerReady &&
                firstItemVisible
            val listToSet: MutableList<Message?> = messages.toMutableList()
            when {
                // A chat with no status, or with status 1, 5 or 6, shows a temporary bot typing
                // row at index 0 while a trigger bot id is set. The row has chat id "temp_chid",
                // sender "bot", the current server time, and the bot name as its text.
                salesIQChat?.status.isNotNull().not() || salesIQChat?.status == 1 || salesIQChat?.status == 6 || salesIQChat?.status == 5 -> {
                    val hasCurrentBot =
                        ConversationsUtil.currentTriggerWaitingChat?.botId.isNotNull()
                    val hasGlobalBot =
                        ConversationsUtil.globalTriggerWaitingChat?.botId.isNotNull()
                    if (hasCurrentBot || hasGlobalBot) {
                        val time = LDChatConfig.getServerTime()
                        val text = ConversationsUtil.currentTriggerWaitingChat?.botName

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
                    // The null appended at the end becomes the "load more" row above the oldest
                    // message. It is added while the top sync is incomplete and the smallest
                    // sequenceId is not 1. For example, messages with sequence ids 21 to 40 add
                    // it, while a list that reaches sequence id 1 does not.
                    if (chatViewModel.syncedMessageDataStateFlow.value.isTopSyncCompleted == false && messages.sortedByDescending { it.sequenceId }.lastOrNull()?.sequenceId != 1L) {
                        listToSet.add(null)
                    }
                    // A null at index 0 marks the newest end as still syncing while the bottom
                    // sync is incomplete.
                    if (!chatViewModel.syncedMessageDataStateFlow.value.isBottomSyncCompleted) {
                        listToSet.add(0, null)
                    }
                }
            }

            // The layout state is saved before the data changes and restored only when the newest
            // row was visible, so new rows don't shift the view away from the bottom.
            val layoutManagerState = chatViewHolder.chatRecyclerView.layoutManager?.onSaveInstanceState()
            if (updateWithDiffUtil) {
                messagesAdapter?.updateDataWithDiffUtil(listToSet)
            } else {
                messagesAdapter?.updateData(listToSet)
                messagesAdapter?.notifyDataSetChanged()
            }
            if (atTop) {
                chatViewHolder.chatRecyclerView.layoutManager?.onRestoreInstanceState(
                    layoutManagerState
                )
            }
            // A temp chat, or any row in the adapter, shows the list. Otherwise the loading view
            // stays up. Both branches end by recomputing the bottom view and the banner, and the
            // early return keeps them from running twice.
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
                return
            }
        }
        handleBottomView()
        handleHandOffToOperatorBanner(messages)
    }

    /**
     * Shows the "connect with operator" banner only for a status 2 chat attended by a bot whose
     * newest message is a non-typing bot message with canHandOff. The no-internet strip follows
     * the connection here too. The banner also needs a connection, and its texts come from the
     * message's handOffConfiguration.
     */
    fun handleHandOffToOperatorBanner(messages: List<Message>) {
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
        if (showConnectWithOperator && DeviceConfig.isConnectedToInternet()) {
            chatViewHolder.botChatTransferLayout.visibility = View.VISIBLE
            if (bannerText.isNullOrEmpty().not()) {
                chatViewHolder.botChatTransferTextView.text = bannerText
            }
            if (acknowledgementText.isNullOrEmpty().not()) {
                chatViewHolder.botChatTransferAcceptTextView.text = acknowledgementText
            }
            chatViewHolder.botChatTransferAcceptLayout.setOnClickListener {
                // A tap is ignored while the socket is not connected. Otherwise the transfer
                // result is handled on the main scope by ChatTransferCoroutineBlock, and the
                // banner hides at once without waiting for that result.
                if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                    ChatTransfer(
                        salesIQChat?.visitorid, salesIQChat?.deptid, salesIQChat?.chid
                    ) { _, errorCode ->
                        mainThreadCoroutineScope.launch(block = ChatTransferCoroutineBlock(errorCode, this@ChatFragment))
                    }.request()
                    chatViewHolder.botChatTransferLayout.visibility = View.GONE
                }
            }
        } else {
            chatViewHolder.botChatTransferLayout.visibility = View.GONE
        }
    }

    /**
     * Its only job is to rerun handleBottomView when the delayed message posted by shouldHideInput
     * arrives.
     */
    private inner class PendingActionHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    /**
     * Creates the three main-looper handlers, sets the separator for the theme, then routes by
     * status. For status 1, 5 or 6 it resumes a stored question. For status 7 it joins a proactive
     * chat when asked to. For status 2 it reconnects and joins. With no chat it shows an empty
     * screen and may send the "question" argument as the first message. Finally it records the
     * current chat id, or "temp_chid" when there is none.
     */
    private suspend fun initializeChatView() {
        predictHandler = PredictHandler()
        recordAudioHandler = RecordAudioHandler()
        pendingActionHandler = PendingActionHandler()
        if (chatViewHolder.bottomLayout.isNotNull()) {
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
                    // A stored question with no visitor id means the chat never reached the
                    // server. A question that failed is left for the user to retry.
                    if (salesIQChat?.visitorid == null && question.isNotNull() && question?.status != Message.Status.Failure) {
                        if(!LiveChatUtil.isFormContextStarted()) {
                            val department = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
                            // The department is unavailable and waiting is configured, so the
                            // question is left as a missed conversation instead of starting a
                            // chat.
                            if(!department.isAvailable() && LiveChatUtil.getEmbedWaitingTime() > 0) {
                                makeOfflineRequest(salesIQChat!!.chid)
                            } else if (salesIQChat?.chid.isNotNull() && !"temp_chid".equals(salesIQChat?.chid, ignoreCase = true) && !"trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)) {
                                // A real chat id means a proactive chat. It is joined only if no
                                // join is parked in LDChatConfig and none was requested before.
                                if (LDChatConfig.getJoinProActive() == null && !SalesIQCache.isJoinProactiveRequested()) {
                                    makeJoinProactiveRequest(salesIQChat)
                                }
                            } else if ("temp_chid".equals(salesIQChat?.chid, ignoreCase = true) || "trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)) {
                                // A temp chat without a department cannot start. With one, it is
                                // stored and started after the consent check, keeping the already
                                // stored question.
                                if(salesIQChat?.deptid.isNotNull()) {
                                    CursorUtility.syncConversation(salesIQChat)
                                    checkGdprAndStartNewConversation(salesIQChat, question, false)
                                }
                            }
                        }
                    } else if(arguments?.getString("question").isNotNull()) {
                        // The caller passed a question, so it is inserted as a Question message
                        // and the conversation starts.
                        if(salesIQChat?.chid.isNotNull()) {
                            checkGdprAndStartNewConversation(
                                salesIQChat,
                                getNewMessageInstance(
                                    salesIQChat,
                                    arguments!!.getString("question")!!,
                                    Message.Type.Question
                                ), true
                            )
                        }
                    } else {
                        // Nothing to start, so any preset question is put into the input for the
                        // visitor to send.
                        loadQuestionIntoInput()
                    }
                }
                // A proactive chat is joined on open only when the caller set
                // "join_proactive_chat".
                7 -> {
                    if (arguments?.getBoolean("join_proactive_chat", false) == true) {
                        checkChatConsentAndCallJoinProactive(
                            salesIQChat,
                            LiveChatUtil.getChatConsentConfig()
                        )
                    }
                }
                // The socket must be up before joining. The join needs both a chid and a visitor
                // id.
                2 -> {
                    if(LiveChatAdapter.getStatus() != LiveChatAdapter.Status.CONNECTED) {
                        LDChatConfig.connectToWMS()
                    }
                    if (salesIQChat?.chid.isNotNull() && salesIQChat?.visitorid.isNotNull()) chatViewModel.join(
                        salesIQChat?.chid!!,
                        salesIQChat?.visitorid!!
                    )
                }
            }
        } else {
            // No chat yet, so the empty list is shown instead of the loading view.
            chatViewHolder.messageLoadingView.visibility = View.GONE
            chatViewHolder.chatMessagesParentView.visibility = View.VISIBLE
            val messageText = loadQuestionIntoInput()
            handleChat()
            // Asks for the app status only when no conversations or FAQ screens exist to show it,
            // offline messages are allowed, and the chat is not in status 2 or 7.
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
            // An automatic send happens only for the "question" argument. A question that only
            // came from ZohoLiveChat.Visitor stays in the input. With a form of several
            // departments the form path runs, otherwise the no-form path runs. When consent is
            // required, the send waits for the consent dialog.
            if (messageText.isNotNull()) {
                if (arguments?.getString("question", null).isNotNull()) {
                    if (LiveChatUtil.requireChatGDPRConsent()) {
                        askGdprConsentPopUp(
                            messageText,
                            { _, _ ->
                                setChatConsentAcceptedAndSyncConversation()
                                if (LiveChatUtil.isFormEnabled() && !hasSingleDepartment) handleSendButtonClick(
                                    messageText
                                ) else handleSendButtonClickNoForm(
                                    messageText
                                )
                            })
                    } else {
                        if (LiveChatUtil.isFormEnabled() && !hasSingleDepartment) handleSendButtonClick(
                            messageText
                        ) else handleSendButtonClickNoForm(
                            messageText
                        )
                    }
                }
            }
        }
        // Other parts of the library read the current chat id. "temp_chid" stands in while no chat
        // exists.
        if (salesIQChat.isNotNull()) {
            LiveChatUtil.setCurrentChatPKID(salesIQChat?.pkid)
            LiveChatUtil.setCurrentChatID(salesIQChat?.chid)
        } else {
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }

    /**
     * The "question" argument wins over the visitor's preset question. Whichever is found is
     * written into the input with the cursor at its end and is returned; null means neither
     * exists.
     */
    private fun loadQuestionIntoInput(): String? {
        var messageText = arguments?.getString("question", null)
        if (messageText == null) {
            messageText = ZohoLiveChat.Visitor.getQuestion()
        }
        if (messageText.isNotNull()) {
            setMessageInputFieldText(chatViewHolder.msgEditText, messageText)
        }
        return messageText
    }

    /**
     * Sets up the message list, then loads the chat and starts the initial message sync
     */
    private suspend fun initializeRecyclerView(convID: String?, chatId: String?) {
        // reverseLayout puts position 0, the newest message, at the bottom. The adapter gets the
        // same flag so it can order its rows to match.
        chatLinearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true)
        messagesAdapter =
            MessagesAdapter(
                emptyList(),
                salesIQChat,
                chatLinearLayoutManager!!.reverseLayout,
                this@ChatFragment
            ).apply {
                setWidgetListener(this@ChatFragment)
            }
        chatViewHolder.chatRecyclerView.layoutManager = chatLinearLayoutManager
        chatViewHolder.chatRecyclerView.adapter = messagesAdapter
        chatViewHolder.chatRecyclerView.addOnScrollListener(messagesScrollListener)
        // The chat is read on IO. The first transcript sync runs only when the server knows the
        // chat, meaning it has a visitor id or status 7. The flag then stops the scroll listener
        // and refreshShownChat from repeating the initial request.
        withContext(Dispatchers.IO) {
            salesIQChat = if (convID.isNotNull()) LiveChatUtil.getChatFromConvID(convID) else LiveChatUtil.getChat(chatId)
            if (salesIQChat?.visitorid.isNotNull() || salesIQChat?.status == 7) {
                chatViewModel.syncMessagesTranscript(salesIQChat?.convID, salesIQChat?.visitorid, salesIQChat!!.chid, salesIQChat?.rchatid, isLiveMessage = salesIQChat?.status == 7, isInitialRequest = true, syncType = ChatViewModel.MessageSyncType.Bottom)
                isInitialMessageSyncCallMade = true
            }
        }

        // Points the view model's message flows at this conversation, which starts the collectors
        // set up in onCreateView.
        salesIQChat?.let {
            chatViewModel.setAndRefreshCurrentConversationData(it.convID, it.chid)
        }
    }

    /**
     * this method reload header title and status over toolbar
     */
    internal fun handleChat() {
        // Marks the chat UI live for this chid, or for "temp_chid" with no chat, while keeping the
        // current live flag. The calls below then rebuild the bottom view, the queue banner and
        // menu, the attachment button, the title and the offline message. The last call hides the
        // connected-to banner unless it is animating.
        DeviceConfig.setChatUILive(DeviceConfig.getChatUILive(), if (salesIQChat.isNotNull()) salesIQChat?.chid else "temp_chid")
        handleBottomView()
        refreshChatList()
        setActionButtonState()
        setTitle()
        handleAppStatus()
        handleConnectedToBannerVisibility()
    }

    /**
     * With showBanner, the banner slides in, stays 4000 ms, slides out over 300 ms and is then
     * hidden. The flag keeps a second request from restarting the animation, so a request made
     * during it only updates the attender name. Without showBanner, and with no animation running,
     * the banner is hidden at once.
     */
    internal fun handleConnectedToBannerVisibility(showBanner: Boolean = false, attenderName: String? = null) {
        if (!isConnectedToBannerAnimating) {
            if (showBanner) {
                mainThreadCoroutineScope.launch {
                    val connectedToBanner = chatViewHolder.connectedToBanner
                    (attenderName ?: salesIQChat?.attenderName)?.let {
                        chatViewHolder.setConnectedToBannerTextWithPickedUpUserName(it)
                    }
                    isConnectedToBannerAnimating = true
                    connectedToBanner.visibility = View.VISIBLE
                    if (slideDownAnimation.value != null) {
                        connectedToBanner.startAnimation(slideDownAnimation.value)
                    }
                    delay(4000)
                    if (slideUpAnimation.value != null) {
                        connectedToBanner.startAnimation(slideUpAnimation.value)
                    }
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

    /**
     * The offline message shows only when none of the hiding conditions hold. Status 2 or 7 always
     * hides it, and status 4 hides it too when conversations are enabled. It is also hidden while
     * the embed status is true or offline messages are not allowed. For example, a status 1 chat
     * with embed status false and offline messages allowed shows it.
     */
    internal fun handleAppStatus() {
        var shouldHideOfflineMessage = if (LiveChatUtil.isConversationEnabled()) {
            salesIQChat?.status == 2 || salesIQChat?.status == 7 || salesIQChat?.status == 4
        } else {
            salesIQChat?.status == 2 || salesIQChat?.status == 7
        }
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

    /**
     * Runs after the chat is loaded and on every resume. It marks the chat UI live and opened.
     * With no chat it stops after that. Otherwise it reports unread messages, updates the stored
     * chat on IO (except status 4), restarts the end-chat, queue or waiting timer from the stored
     * times, and puts a saved draft back into the input.
     */
    private fun doOnResume() {
        mainThreadCoroutineScope.launch {
            refreshChatList()
            handleBottomView()
            DeviceConfig.setChatUILive(true)
            DeviceConfig.setChatUiOpening(false)
            DeviceConfig.getChatUIListener()?.onChatUIOpened(true)

            // A status 4 chat keeps the live flag set above but is not registered by chid.
            if (salesIQChat?.status != 4) {
                DeviceConfig.setChatUILive(true, if (isNotNull(salesIQChat)) salesIQChat?.chid else "temp_chid")
            }

            if (salesIQChat == null) return@launch
            readMessageInServerIfPossible()
            if (salesIQChat?.status != 4) {
                withContext(Dispatchers.IO) {
                    updateChatInBackground(this@ChatFragment)
                }
            }

            // Only a status 2 chat has an end-chat countdown. The stored start and end times
            // resume it where it stood.
            if (salesIQChat?.status == 2) {
                handleEndChatStartTimer(salesIQChat?.timerStartTime!!, salesIQChat?.timerEndTime!!)
            }

            if (salesIQChat?.status == 1 || salesIQChat?.status == 5 || salesIQChat?.status == 2) {
                if (salesIQChat?.canShowQueue() == true) {
                    val queueStartTime = salesIQChat?.queueStartTime!!
                    val queuePosition = salesIQChat?.queuePosition!!

                    // The queue duration grows with the position. Position 3 with queueEndTime 60
                    // passes 180 to handleQueueTimer.
                    val endTime = Objects.requireNonNull<Int>(
                        LiveChatUtil.getInteger(
                            queuePosition * salesIQChat?.queueEndTime!!
                        )
                    )

                    handleQueueTimer(queueStartTime, endTime)
                } else if (salesIQChat?.status != 2
                    && salesIQChat?.waitingTimerStartTime!! > 0 &&
                    LiveChatUtil.getEmbedWaitingTime() > 0
                ) {
                    // Waiting is only timed for a chat that is not status 2, has a waiting start
                    // time and has a positive embed waiting time.
                    handleWaitingTimer(salesIQChat?.waitingTimerStartTime!!,
                        LiveChatUtil.getEmbedWaitingTime()
                    )
                }
            }

            // An unsent draft saved by onPause or handleBottomView is put back into the input.
            val draft: String? = salesIQChat?.draft
            if (isNotNull(draft) && draft?.isNotEmpty() == true) {
                setMessageInputFieldText(chatViewHolder.msgEditText, draft)
            }
            handleAppStatus()
        }
    }

    /**
     * Hides the keyboard and marks the chat UI not live. The three timers stop, and doOnResume
     * starts them again from the stored start times. The typed text is kept as a draft, and any
     * playing audio is closed.
     */
    override fun onPause() {
        super.onPause()
        LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
        DeviceConfig.setChatUILive(false, "temp_chid")
        if (waitingTimer != null) {
            waitingTimer?.cancel()
        }

        if (endChatTimer != null) {
            endChatTimer?.cancel()
        }

        if (queueTimer != null) {
            queueTimer?.cancel()
        }

        saveMessageDraft()
        AudioPlayer.closeMediaPlayer()
    }

    /**
     * Loads the stored "trigger_temp_chid" row on IO. When it exists, the adapter and the held ids
     * switch to it, the view model follows it (with a null conversation id), and doOnResume runs
     * for it.
     */
    internal suspend fun loadTriggeredChat() {
        withContext(Dispatchers.IO) {
            salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        if (isNotNull(salesIQChat)) {
            messagesAdapter?.setSalesIQChat(salesIQChat)
            currentConversationId = salesIQChat?.convID
            currentChatId = salesIQChat?.chid
            chatViewModel.setAndRefreshCurrentConversationData(null, "trigger_temp_chid")
            doOnResume()
        }
    }

    /**
     * Rebuilt from scratch each time the menu is invalidated, for example by refreshChatList. "End
     * chat" shows for a chat with a visitor id whose status is not 3, 4, 6 or 7. "Email
     * transcript" shows only for status 4 with an attender, a visitor id and both transcript
     * settings on. Errors are logged so the menu still completes.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        try {
            if (isNotNull(salesIQChat) && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 4 && salesIQChat?.status != 3 && isNotNull(
                    salesIQChat?.visitorid
                )
            ) {
                val newFont = DeviceConfig.getRegularFont()
                val font = CustomTypefaceSpan(newFont)

                val endChat = SpannableString(context?.getString(R.string.livechat_messages_option_endchat))
                endChat.setSpan(font, 0, endChat.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                menu.add(0, MENU_END_CHAT, 0, endChat)
            } else if (isNotNull(salesIQChat) && salesIQChat?.status == 4) {
                val attender = LiveChatUtil.getString(salesIQChat?.attenderid)
                if (attender.isNotEmpty() && !TextUtils.isEmpty(salesIQChat?.visitorid) && LiveChatUtil.isEmailTranscriptOptionEnabled() && LiveChatUtil.showEmailTranscript()) {
                    menu.add(0, MENU_EMAIL_TRANSCRIPT, 0, R.string.livechat_messages_email_title)
                }
            }
            // The status bar and toolbar colours are reapplied with every rebuild.
            if (activity != null && activity?.window != null) {
                activity?.window?.statusBarColor = ResourceUtil.getColorAttribute(activity, R.attr.siq_statusbar_color)
            }

            if (isNotNull(context)) {
                actionBar?.setBackgroundDrawable(
                    ColorDrawable(
                        ResourceUtil.getColorAttribute(
                            context,
                            R.attr.siq_toolbar_backgroundcolor
                        )
                    )
                )
            }
            setTitle()
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            if (isNotNull(activity)) {
                activity?.onBackPressed()
            }
            return true
        }

        if (id == R.id.share_image) {
            return true
        }
        when (id) {
            // The chat may not be held yet, so it is read from the arguments, by conversation id
            // first. Without a chat no confirmation shows.
            MENU_END_CHAT -> {
                if (salesIQChat == null) {
                    var chid: String? = null
                    var convID: String? = null
                    if (isNotNull(arguments)) {
                        chid = arguments?.getString("chid", null)
                        convID = arguments?.getString("convID", null)
                    }
                    salesIQChat = if (isNotNull(convID)) LiveChatUtil.getChatFromConvID(convID) else LiveChatUtil.getChat(chid)
                }
                if (isNotNull(salesIQChat)) {
                    endChatConfirmation()
                }
                return true
            }

            MENU_EMAIL_TRANSCRIPT -> {
                onEmailTranscriptClick()
                return true
            }
        }
        return false
    }

    /**
     * Picks the toolbar title in priority order. Status 3 or 4 shows the question, prefixed
     * "#<visitid> | " when a visit id exists, so visit id 1042 and question "Hi" give "#1042 |
     * Hi". Next come the waiting-for-details title for a temp, trigger or proactive form chat, the
     * operator-waiting title for status 1 or 5 without an attender email, the attender's name, the
     * configured title, and finally the default title.
     */
    fun setTitle() {
        if(salesIQChat?.status == 3 || salesIQChat?.status == 4) {
            val title = SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(salesIQChat?.question))
            if (isNotNull(salesIQChat?.visitid) && salesIQChat?.visitid?.isNotEmpty() == true) {
                actionBar?.title = "#"+ salesIQChat?.visitid+" | "+title
            } else {
                actionBar?.title = title.toString()
            }

        } else if(LiveChatUtil.isFormContextStarted() && isNotNull(salesIQChat) && (salesIQChat?.status == 5 || salesIQChat?.status == 1) && (salesIQChat?.chid == "temp_chid" || salesIQChat?.chid == "trigger_temp_chid" || (salesIQChat?.chid.equals(DeviceConfig.getPreferences()?.getString("proactive_chid", ""), true) && LiveChatUtil.isProActiveFormContextStarted()))) {
            // Shown while a pre-chat form is being filled for a chat that has no server id yet, or
            // for the stored proactive chat.
            actionBar?.setTitle(R.string.livechat_conversation_subtitle_waiting_details)
        } else if(isNotNull(salesIQChat) && (salesIQChat?.status == 1 || salesIQChat?.status == 5) && (salesIQChat?.attenderEmail == null || (isNotNull(salesIQChat?.attenderEmail) && salesIQChat?.attenderEmail?.isEmpty() == true)) && salesIQChat?.chid != "temp_chid" && salesIQChat?.chid != "trigger_temp_chid") {
            // A chat sent to the server (not a temp id) with no attender email yet is still
            // waiting for an operator.
            actionBar?.setTitle(R.string.livechat_operator_waiting_response)
        } else if (isNotNull(salesIQChat) && salesIQChat?.attenderName.isNullOrEmpty().not()) {
            actionBar?.title  = SmileyParser.getInstance().addSmileySpans(salesIQChat?.attenderName?.let { unEscapeHtml(it) })
        } else if (isNotNull(ZohoLiveChat.Chat.getTitle())) {
            actionBar?.setTitle(ZohoLiveChat.Chat.getTitle())
        } else {
            actionBar?.setTitle(R.string.livechat_messages_title)
        }
    }

    /**
     * Shows a full-screen overlay, added straight to the window manager, to confirm a share. For
     * an image, the stream is written to a file on IO and decoded into the preview. Other files
     * show a file icon and keep a null file. Back removes the overlay. Send removes it and shares
     * the stream, the file and the server time taken here. Failures are logged.
     */
    internal fun shareConfirmation(fileName: String, mimetype: String?, stream: InputStream, size: Long) {

        mainThreadCoroutineScope.launch {
            runCatching {
                val imagePreview =
                    activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                        .run {
                            (this as LayoutInflater).inflate(
                                R.layout.siq_image_preview,
                                null
                            )
                        }
                val image =
                    imagePreview.findViewById<ZoomableImageView>(R.id.siq_imagepreview)!!
                val back = imagePreview.findViewById<ImageView>(R.id.siq_imgpreview_back)!!
                val send = imagePreview.findViewById<FrameLayout>(R.id.siq_imagepreview_send_layout)!!
                send.background = ResourceUtil.getBackgroundShape(
                    GradientDrawable.OVAL,
                    ResourceUtil.getColorAttribute(
                        send.context, R.attr.siq_chat_screenshot_preview_icon_background_color
                    )
                )



                imagePreview.findViewById<ImageView>(R.id.siq_imagepreview_send_icon)!!
                    .setImageDrawable(
                        LiveChatUtil.changeDrawableColor(
                            send.context,
                            R.drawable.salesiq_vector_send,
                            Color.WHITE
                        )
                    )
                val title = imagePreview.findViewById<TextView>(R.id.siq_imgpreview_title)!!
                val font = DeviceConfig.getRegularFont()
                var customTypefaceSpan = CustomTypefaceSpan(font)
                var localizedName = SpannableString(title.context.getString(R.string.livechat_messages_sharescreenshot))
                localizedName.setSpan(customTypefaceSpan, 0, localizedName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                title.text = localizedName

                var file: File? = null
                val time = LDChatConfig.getServerTime()
                var drawable: Drawable? = null
                // The mime type only chooses the title and the preview. A null mime type is
                // treated as "not an image".
                val isImage = mimetype?.contains("image") == true
                if(!isImage) {
                    val font = DeviceConfig.getRegularFont()
                    var customTypefaceSpan = CustomTypefaceSpan(font)
                    var localizedName = SpannableString(title.context.getString(R.string.livechat_messages_option_sharefile))
                    localizedName.setSpan(customTypefaceSpan, 0, localizedName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    title.text = localizedName

                    drawable = AppCompatResources.getDrawable(
                        image.context,
                        R.drawable.salesiq_fileicon
                    )
                    image.setImageDrawable(drawable)
                } else {
                    val font = DeviceConfig.getRegularFont()
                    var customTypefaceSpan = CustomTypefaceSpan(font)
                    var localizedName = SpannableString(title.context.getString(R.string.livechat_messages_shareimage))
                    localizedName.setSpan(customTypefaceSpan, 0, localizedName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    title.text = localizedName

                    // Decoding reads from the written file, not from the stream. If the write or
                    // the decode fails, the drawable stays null and the preview keeps no image.
                    withContext(Dispatchers.IO) {
                        drawable = try {
                            file = writeToFile(fileName, stream, time, LiveChatUtil.isImage(fileName))?.getFile()
                            Drawable.createFromStream(file?.inputStream(), file?.path)
                        } catch (e: Exception) {
                            LiveChatUtil.log(e)
                            drawable
                        }
                    }
                    drawable?.let {
                        image.setImageDrawable(it)
                    }
                }
                val params = WindowManager.LayoutParams()
                params.height = DeviceConfig.getDeviceHeight()
                params.width = DeviceConfig.getDeviceWidth()
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION
                // The overlay is sized to the device and doesn't take focus, so the keyboard stays
                // with the activity window.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                val wm = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                wm?.addView(imagePreview, params)
                back.setOnClickListener {
                    wm?.removeViewImmediate(imagePreview)
                }
                send.setOnClickListener {
                    wm?.removeViewImmediate(imagePreview)

                    runCatching {
                        // A null mime type is sent as "". The same time value ties the shared
                        // message to the file written above.
                        shareFile(stream, file, mimetype.orEmpty(), size, fileName, time)
                    }.onFailure { exception ->
                        LiveChatUtil.log(exception)
                    }

                }
            }.onFailure { exception ->
                LiveChatUtil.log(exception)
            }
        }
    }

    /**
     * Size of a picked uri in bytes. The document length is used when the uri names an existing
     * non-directory document. Otherwise the resolver's SIZE column is queried. It stays -1 when
     * neither gives a value, for example a content uri whose query returns no row.
     */
    private fun Uri.size(): Long {
        val documentFile = context?.let {
            DocumentFile.fromSingleUri(it, this)
        }
        var size = if (documentFile?.exists() == true && documentFile.isDirectory.not()) {
            documentFile.length()
        } else {
            -1L
        }
        if(size == -1L) {
            val cr: ContentResolver? = activity?.contentResolver
            val projection = arrayOf(OpenableColumns.SIZE)
            var cursor: Cursor? = null
            cr?.apply {
                cursor = query(this@size, projection, null, null, null)
            }
            cursor?.takeIf {
                it.moveToFirst()
            }?.apply {
                size = getLong(getColumnIndex(OpenableColumns.SIZE))
            }
            cursor?.close()
        }
        return size
    }

/**
 * Handles the two input buttons. The action button opens the attachment menu when file sharing is
 * on. The send button sends the trimmed text, choosing the no-form path when forms are off or
 * offer one department, and the form path otherwise, after a consent dialog when consent is
 * required.
 */
override fun onClick(v: View) {
		if (v === chatViewHolder.actionLayout) {

			if (LiveChatUtil.isFileSharingEnabled()) {
				val builder =activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

				val fileShareMenuAdapter = AttachmentDialogAdapter()

				// The screenshot option is left out while a screenshot is already being taken.
				if (LiveChatUtil.canShowScreenshotOption() && !SystemUtil.istakescreenshot) {
					fileShareMenuAdapter.add(SalesIQAttachmentDialog(getString(R.string.livechat_messages_option_takescreenshot), R.drawable.salesiq_vector_screenshot))
				}

				fileShareMenuAdapter.add(SalesIQAttachmentDialog(getString(R.string.livechat_messages_option_takephoto), R.drawable.salesiq_vector_camera))
				if (LiveChatUtil.showFileShare()) {
					fileShareMenuAdapter.add(SalesIQAttachmentDialog(getString(R.string.livechat_messages_option_sharefile), R.drawable.salesiq_vector_attach))
				}

				val recyclerView = RecyclerView(requireContext())
				recyclerView.layoutParams = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
				)
				recyclerView.layoutManager = LinearLayoutManager(context)
				recyclerView.adapter=fileShareMenuAdapter
				builder?.setView(recyclerView)

				// Options are told apart by their icon resource, since the menu's contents vary.
				// The menu is dismissed after any pick.
				fileShareMenuAdapter.setDialogClickListener { index ->
					val fileShareDialog = fileShareMenuAdapter[index]
					if (fileShareDialog.iconResID == R.drawable.salesiq_vector_screenshot) {
						if (SystemUtil.istakescreenshot) {
							ZohoSalesIQ.getApplicationManager()?.removeAllScreenshotWindows()
						} else {
							// Records the chat id the screenshot is for, has the application
							// manager treat the activity as resumed, and reports the chat view as
							// closed.
							SystemUtil.istakescreenshot = true
							MessagesUtil.screenShotRequestedChatId = salesIQChat?.chid
							if (isNotNull(activity)) {
								ZohoSalesIQ.getApplicationManager()?.onActivityResumed(requireActivity())
								LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", salesIQChat)
							}
						}
					} else if (fileShareDialog.iconResID == R.drawable.salesiq_vector_camera) {
						takePicture()
					} else if (fileShareDialog.iconResID == R.drawable.salesiq_vector_attach) {
						verifyPermissionAndOpenFilePicker()
					}
					fileShareAlertDialog?.dismiss()
				}
				fileShareAlertDialog = builder?.create()
				fileShareAlertDialog?.show()
			}
		} else if (v === chatViewHolder.sendLayout) {
			// Sending ends any trigger wait, so handleBottomView stops disabling the input for it.
			ConversationsUtil.setCurrentTriggerWaitingChat(null)
			val enteredMessage: String = chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }
			if (enteredMessage.isEmpty()) {
				return
			}
			val siqForm=SalesIQCache.getSalesIQForm()
			val formMessage =SalesIQCache.getCurrentSalesIQFormMessage()
			// True when there is no form at all or either form lists only one department. For
			// example, a form with three departments and no current form message gives false.
			val singleDepartment = (formMessage == null && siqForm == null) || LiveChatUtil.hasOnlySingleDepartment(formMessage) || LiveChatUtil.hasOnlySingleDepartment(siqForm)

			if (!LiveChatUtil.isFormEnabled() || singleDepartment) {
				handleSendButtonClickNoForm(enteredMessage)
			} else if (LiveChatUtil.requireChatGDPRConsent()) {
				askGdprConsentPopUp(enteredMessage, DialogInterface.OnClickListener { dialog, which ->
					setChatConsentAcceptedAndSyncConversation()
					handleSendButtonClick(enteredMessage)
				})
			} else {
				handleSendButtonClick(enteredMessage)
			}
		}
	}

	/**
	 * Needs READ_EXTERNAL_STORAGE. If the permission is blocked, an explanatory dialog shows, and
	 * its dismissal is reported as a cancelled result with code 301. If it is not granted yet, it
	 * is requested with code 301 and the answer arrives in onRequestPermissionsResult. Once
	 * granted, a chooser for any openable file starts from the activity with request code 0, so
	 * the activity receives the result.
	 */
	internal fun verifyPermissionAndOpenFilePicker() {
		mainThreadCoroutineScope.launch {
			if (isNotNull(activity) && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (ManifestPermissionUtil.containsBlockPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					val alertDialog: AlertDialog = ManifestPermissionUtil.getAlertDialog(
						activity,
						301,
						activity?.getString(R.string.livechat_permission_file)
					)
					// Dismissing the dialog is reported like a cancelled picker.
					alertDialog.setOnDismissListener {
						onActivityResult(301, Activity.RESULT_CANCELED, null)
					}
				} else {
					ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 301)
				}
			} else {
				val intent = Intent(Intent.ACTION_GET_CONTENT)
				intent.type = "*/*"
				intent.addCategory(Intent.CATEGORY_OPENABLE)
				try {
					withContext(Dispatchers.IO) {
						activity?.startActivityForResult(
							Intent.createChooser(intent, "Select a File to Upload"),
							0
						)
					}
				} catch (ex: ActivityNotFoundException) {
					Toast.makeText(
						activity, "Please install a File Manager.",
						Toast.LENGTH_SHORT
					).show()
				}
			}
		}
	}

	/**
	 * Shows the chat-consent dialog. When a policy url is configured, the text after the consent
	 * sentence and its separating space becomes a tinted link: with a 20-character sentence, the
	 * link spans index 21 to the end. Cancelling or declining writes the message back into the
	 * input so it is not lost. Accepting runs the caller's listener.
	 */
	private fun askGdprConsentPopUp(
		enteredMessage: String,
		positiveButtonClickListener: DialogInterface.OnClickListener,
	) {
		val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
		val inflater = activity?.layoutInflater
		val view = inflater?.inflate(R.layout.siq_dialog_textview, null)
		builder?.setView(view)
		builder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))
		val consentTextView: TextView? = view?.findViewById(R.id.siq_dialog_textview)
		consentTextView?.typeface = DeviceConfig.getRegularFont()
		consentTextView?.movementMethod = LinkMovementMethod.getInstance()
		val consentText = getString(R.string.livechat_gdpr_chatconsent)

		val learnMoreText = getString(R.string.livechat_gdpr_learnmore)
		val consentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
		if (TextUtils.isEmpty(consentPolicyUrl)) {
			consentTextView?.text = consentText
		} else {
			val commentText = "$consentText $learnMoreText"
			val ss = SpannableString(commentText)
			// Makes the "learn more" part open the consent policy page
			val clickableSpan = object : ClickableSpan() {
				override fun onClick(widget: View) {
					widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consentPolicyUrl)))
				}
			}
			ss.setSpan(
				clickableSpan,
				consentText.length + 1, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
			)
			ss.setSpan(
				ForegroundColorSpan(
					ResourceUtil.fetchAccentColor(
						activity
					)
				), consentText.length + 1, ss.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
			)
			consentTextView?.text = ss
		}
		builder?.setOnCancelListener(DialogInterface.OnCancelListener {
			setMessageInputFieldText(chatViewHolder.msgEditText, enteredMessage)
		})
		builder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept, positiveButtonClickListener)
		builder?.setNegativeButton(
			R.string.livechat_gdpr_chatconsent_decline
		) { dialog, which ->
			setMessageInputFieldText(chatViewHolder.msgEditText, enteredMessage)
			dialog.dismiss()
		}
		val alert = builder?.create()
		if (alert != null) {
			alert.setOnShowListener { dialog ->
				(alert.getButton(AlertDialog.BUTTON_NEGATIVE)).setTextColor(
					ResourceUtil.getColorAttribute(
						context, R.attr.colorAccent
					)
				)
				(alert.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(
					ResourceUtil.getColorAttribute(
						context, R.attr.colorAccent
					)
				)
			}
		}
		alert?.show()
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray,
	) {
		// The permission is read first, so grantResults[0] is never reached for an interrupted
		// request with empty arrays: "" fails the comparison and the && stops there.
		val permission = if (permissions.isNotEmpty()) permissions[0] else ""
		when (requestCode) {
			// Code 301 is the file permission. A grant opens the picker at once.
			301 -> if (permission.equals(
					Manifest.permission.READ_EXTERNAL_STORAGE,
					ignoreCase = true
				) && grantResults[0] == PackageManager.PERMISSION_GRANTED
			) {
				val intent = Intent(Intent.ACTION_GET_CONTENT)
				intent.type = "*/*"
				intent.addCategory(Intent.CATEGORY_OPENABLE)
				try {
					activity?.startActivityForResult(
						Intent.createChooser(intent, "Select a File to Upload"),
						0
					)
				} catch (ex: ActivityNotFoundException) {
					Toast.makeText(
						activity, "Please install a File Manager.",
						Toast.LENGTH_SHORT
					).show()
				}
			} else {
				// If the user denied it with "don't ask again", no rationale is shown any more.
				// The permission is recorded as blocked, so later attempts show the settings
				// dialog instead of asking.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					ManifestPermissionUtil.addBlockPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
				}
			}
			// Code 302 is the camera. A grant retries takePicture.
			302 -> if (permission.equals(
					Manifest.permission.CAMERA,
					ignoreCase = true
				) && grantResults[0] == PackageManager.PERMISSION_GRANTED
			) {
				takePicture()
			} else {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
					ManifestPermissionUtil.addBlockPermission(Manifest.permission.CAMERA)
				}
			}
			// 305 is the microphone: a grant lets the next press record; a denial is handled as above.
			305 -> if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
				ManifestPermissionUtil.addBlockPermission(Manifest.permission.RECORD_AUDIO)
			}
		}
	}

    /**
     * The send path used when forms are off or offer a single department. With no chat, a new
     * conversation is created and the department choice follows. Status 2 sends at once, after an
     * optional card-number check. Status 7 and 6 go to the proactive and trigger reply paths.
     * Status 1 or 5 sends or starts the question, and status 3 or 4 reopens the chat.
     */
    private fun handleSendButtonClickNoForm(enteredTextMessage: String) {
        if (!canShowReOpenLayout) canShowReOpenLayout = true
        predictedMessage = ""
        // A new chat gets a random conversation id and the "temp_chid" id with status 1. It is
        // stored only when no consent is needed; otherwise it stays in memory until consent is
        // given.
        if (salesIQChat == null) {
            val newChatUid: String = UUID.randomUUID().toString()
            currentConversationId = newChatUid
            chatViewModel.setAndRefreshCurrentConversationData(newChatUid, "temp_chid")
            val time: Long = LDChatConfig.getServerTime()
            val chat = SalesIQChat(newChatUid, "temp_chid", null, time, 1)
            chat.question = enteredTextMessage
            chat.lastmsgtime = LDChatConfig.getServerTime()
            if (!LiveChatUtil.requireChatGDPRConsent()) {
                CursorUtility.syncConversation(chat)
            } else {
                salesIQChat = chat
            }
            showDepartmentListDialog(chat, enteredTextMessage, null)
            refreshChatList()
            handleBottomView()
        } else {
            if (salesIQChat?.status == 2) {
                if (LiveChatUtil.creditCardMaskEnabled()) {
                    // When masking is on and the text holds a card number, the user chooses
                    // between sending the masked text and the original. Otherwise the text goes
                    // through validation.
                    if (LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)) {

                        val alertDialogBuilder: AlertDialog.Builder? = activity?.let {
                            MobilistenAlertDialog.getAlertDialogBuilder(
                                it
                            )
                        }
                        alertDialogBuilder?.setMessage(R.string.livechat_gdpr_creditcardmask)
                        alertDialogBuilder?.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok) { _, _ ->
                            chatViewHolder.msgEditText.setText(
                                ""
                            )
                            sendMessage(LiveChatUtil.getMaskedMessage(enteredTextMessage))
                        }
                        alertDialogBuilder?.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel) { _, _ ->
                            chatViewHolder.msgEditText.setText(
                                ""
                            )
                            sendMessage(enteredTextMessage)
                        }
                        alertDialogBuilder?.create()?.apply {
                            setOnShowListener {
                                getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                                    ResourceUtil.fetchAccentColor(activity)
                                )
                                getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                    ResourceUtil.fetchAccentColor(activity)
                                )
                            }
                        }?.show()
                    } else {
                        validateAndSendMessage(enteredTextMessage)
                    }
                } else {
                    validateAndSendMessage(enteredTextMessage)
                }
            } else if (salesIQChat?.status == 7) {
                // The input is cleared before the reply paths, which may show their own dialogs.
                chatViewHolder.msgEditText.setText("")
                handleProactiveReplyMessage(enteredTextMessage)
                refreshChatList()
                handleBottomView()
            } else if (salesIQChat?.status == 6) {
                chatViewHolder.msgEditText.setText("")
                handleTriggerReplyMessage(enteredTextMessage)
                refreshChatList()
                handleBottomView()
            } else if (salesIQChat?.status == 1 || salesIQChat?.status == 5 || salesIQChat?.status == 4 || salesIQChat?.status == 3) {
                // A waiting chat turns the text into its question. A chat the server knows gets it
                // sent directly. A temp or trigger chat starts its conversation with it, after the
                // consent check.
                if (salesIQChat?.status == 1 || salesIQChat?.status == 5) {
                    salesIQChat?.draft = ""
                    if (!LiveChatUtil.requireChatGDPRConsent()) {
                        CursorUtility.syncConversation(salesIQChat)
                    }
                    val time: Long = LDChatConfig.getServerTime()
                    val chid: String? = salesIQChat?.chid
                    val question: Message? = if (salesIQChat != null && chid != null) {
                        Message.newInstance(
                            salesIQChat!!.convID,
                            salesIQChat?.visitorid,
                            chid,
                            Message.Type.Question,
                            Message.Status.Sending,
                            time,
                            LiveChatUtil.getString(time),
                            enteredTextMessage,
                            time,
                            time,
                            LiveChatUtil.getAnnonID(),
                            LiveChatUtil.getVisitorName()
                        )
                    } else {
                        null
                    }
                    salesIQChat?.question = question?.message
                    if (!salesIQChat?.chid.equals("temp_chid", ignoreCase = true) && !salesIQChat?.chid.equals("trigger_temp_chid", ignoreCase = true)) {
                        chatViewHolder.msgEditText.setText("")
                        question?.let {
                            sendMessage(salesIQChat!!, it)
                        }
                    } else {
                        checkGdprAndStartNewConversation(salesIQChat!!, question, true)
                    }
                } else {
                    // Reopen: the attender fields and the draft are cleared and the text is added
                    // as a ReopenQuestion. The chat goes back to status 1 and is stored, and a
                    // refresh broadcast redraws the chat here and elsewhere. The old Feedback
                    // message is removed before the ReOpen request.
                    actionBar?.setTitle(R.string.livechat_messages_title)
                    salesIQChat?.draft = ""
                    salesIQChat?.attenderName = ""
                    salesIQChat?.attenderEmail = ""
                    salesIQChat?.attenderid = ""
                    salesIQChat?.attenderImgkey = ""

                    chatViewHolder.msgEditText.setText("")
                    LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
                    val time = addReopenMessages(enteredTextMessage)
                    salesIQChat?.lastmsgtime = time
                    salesIQChat?.status = 1
                    CursorUtility.syncConversation(salesIQChat)
                    val intent = Intent("receivelivechat")
                    intent.putExtra("message", "refreshchat")
                    intent.putExtra("chid", salesIQChat?.chid)
                    ZohoSalesIQ.getApplicationManager()?.application?.let {
                        LocalBroadcastManager.getInstance(
                            it
                        ).sendBroadcast(intent)
                    }
                    salesIQChat?.chid?.let { chid ->
                        chatViewModel.deleteMessage(chid, Message.Type.Feedback)
                        onReopenClick(chid, enteredTextMessage, time.toString())
                    }
                }
            }
        }
    }

    /**
     * Adds the visitor's reopen text as a ReopenQuestion in Sending state. The returned server
     * time is both the message's local id and the question id sent with the ReOpen request, so the
     * server reply matches the row.
     */
    private fun addReopenMessages(enteredMessage: String): Long {
        val localMsgId = LDChatConfig.getServerTime()
        val message = MessagesUtil.getNewMessageInstance(
            salesIQChat,
            enteredMessage,
            localMsgId,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(),
            null,
            Message.Type.ReopenQuestion,
            Message.Status.Sending
        )

        message?.let {

            chatViewModel.addMessageAsync(it)

        }

        return localMsgId
    }

    /**
     * Picks a department, then adds the visitor. A missing chat falls back to the stored temp
     * chat, then to the trigger chat. A department already on the chat is used as it is. A single
     * active department is chosen automatically. Several departments open a picker. When none are
     * active, the attempt is rolled back.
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
            // Status 5 or 6 marks a reopen, which changes the list of valid departments.
            val reopen = salesIQChat?.status == 6 || salesIQChat?.status == 5
            val activeDepartments = DepartmentsUtil.getValidDepartments(reopen, null)
            val department = if (salesIQChat?.deptid.isNotNull() && !salesIQChat?.deptid.isNullOrEmpty()) salesIQChat?.deptid else null
            if (department != null) {
                // A trigger chat in status 6 moves to 5 once a department is known.
                if (salesIQChat?.status == 6) {
                    salesIQChat?.status = 5
                    CursorUtility.syncConversation(salesIQChat)
                }
                val departmentEntity = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
                checkChatConsentAndCallAddVisitor(salesIQChat, salesIQChat?.question, LiveChatUtil.getChatConsentConfig(), departmentEntity.isAvailable, respondedMessage)
            } else if (activeDepartments.size == 1) {
                salesIQChat?.deptid = activeDepartments[0].id
                salesIQChat?.departmentName = activeDepartments[0].name
                // While consent is pending, only a status 6 chat is stored here. Other chats stay
                // in memory until consent.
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
                    // Cancelling puts the question back into the input. A status 6 chat only loses
                    // its question, while a new chat's stored row is deleted and the chat dropped.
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
                    // No department is available. A status 5 or 6 chat goes back to 6 and loses
                    // its question message, while a new chat's row is deleted and the chat
                    // dropped.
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
     * Puts the cursor at the end and recomputes the send button, which doesn't happen by itself
     * while the text watcher is detached.
     */
    private fun setMessageInputFieldText(messageEditText: EditText, text: String?) {
        messageEditText.setText(text)
        messageEditText.setSelection(messageEditText.length())
        setSendInputButtonState(false)
    }

    /**
     * The send path used when a form with several departments is configured. It mirrors the
     * no-form path, except that a new chat goes through handleNewChatRequest and a status 1 or 5
     * chat inside a running form sends the text as a form answer.
     */
    private fun handleSendButtonClick(enteredTextMessage: String) {
        if (!canShowReOpenLayout) {
            canShowReOpenLayout = true
        }
        predictedMessage = ""
        if (salesIQChat == null) {
            handleNewChatRequest(enteredTextMessage)
            refreshChatList()
            handleBottomView()
        } else if (salesIQChat!!.status == 2) {
            // With masking on and a card number found, the user picks between the masked and the
            // original text. Both choices clear the input and send.
            if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)) {
                val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }?.setMessage(R.string.livechat_gdpr_creditcardmask)
                builder?.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok
                ) { dialog, which ->
                    chatViewHolder.msgEditText.setText("")
                    sendMessage(LiveChatUtil.getMaskedMessage(enteredTextMessage))
                }
                builder?.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel
                ) { dialog, which ->
                    chatViewHolder.msgEditText.setText("")
                    sendMessage(enteredTextMessage)
                }
                val alertDialog = builder?.create()
                alertDialog?.let { alertDialog ->
                    alertDialog.setOnShowListener {
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                            ResourceUtil.fetchAccentColor(activity))
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                            ResourceUtil.fetchAccentColor(activity))
                    }
                }
                alertDialog?.show()
            } else {
                validateAndSendMessage(enteredTextMessage)
            }
        } else if (this.salesIQChat?.status == 7) {
            chatViewHolder.msgEditText.setText("")
            handleProactiveReplyMessage(enteredTextMessage)
            refreshChatList()
            handleBottomView()
        } else if (this.salesIQChat?.status == 6) {
            chatViewHolder.msgEditText.setText("")
            handleTriggerReplyMessage(enteredTextMessage)
            refreshChatList()
            handleBottomView()
        } else if (this.salesIQChat?.status == 4 || this.salesIQChat?.status == 3) {
            // Reopen, as in the no-form path: the attender is cleared, a ReopenQuestion is added,
            // the chat is stored in status 1, a refresh broadcast goes out, the Feedback message
            // is removed and ReOpen is requested.
            actionBar?.setTitle(R.string.livechat_messages_title)
            this.salesIQChat?.run {
                draft = ""
                attenderName = ""
                attenderEmail = ""
                attenderid = ""
                attenderImgkey = ""
                chatViewHolder.msgEditText.setText("")
                val newTimeInMilliSec = addReopenMessages(enteredTextMessage)
                lastmsgtime = newTimeInMilliSec
                status = 1
                CursorUtility.syncConversation(this@run)
                val broadcastIntent = Intent("receivelivechat")
                broadcastIntent.putExtra("message", "refreshchat")
                broadcastIntent.putExtra("chid", this.chid)
                ZohoSalesIQ.getApplicationManager()?.application?.let {
                    LocalBroadcastManager.getInstance(it).sendBroadcast(broadcastIntent)
                }
                chid?.let {
                    chatViewModel.deleteMessage(it, Message.Type.Feedback)
                    onReopenClick(it, enteredTextMessage, newTimeInMilliSec.toString())
                }
            }
        } else if (this.salesIQChat?.status == 1 || this.salesIQChat?.status == 5) {
            // While the form runs, the text answers the current form question.
            if (LiveChatUtil.isFormContextStarted()) {
                validateAndSendMessage(enteredTextMessage, true)
            } else {
                salesIQChat?.run {
                    draft = ""
                    question = enteredTextMessage
                }
                CursorUtility.syncConversation(salesIQChat)
                chatViewHolder.msgEditText.setText("")
                val currentTime = LDChatConfig.getServerTime()
                val message = Message.newInstance(
                    salesIQChat!!.convID, salesIQChat?.visitorid, salesIQChat!!.chid,
                    Message.Type.Text, Message.Status.Sending, currentTime, LiveChatUtil.getString(currentTime),
                    enteredTextMessage, currentTime, currentTime, LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName()
                )
                // A chat without a server id starts with this text as its question. A known chat
                // just sends it.
                if (salesIQChat?.chid.equals("temp_chid", true) || salesIQChat?.chid.equals("trigger_temp_chid", true)) {
                    checkGdprAndStartNewConversation(salesIQChat, message, true)
                } else {
                    sendMessage(salesIQChat, message)
                }
            }
        }
    }

    /**
     * The newest message may carry a display card with a validation rule. Text that fails it stays
     * in the input and shows the rule's error. Passing text is cleared and sent, either as a form
     * answer or as a chat message. When the list is null or empty, nothing is sent and the input
     * keeps its text.
     */
    private fun validateAndSendMessage(
        enteredTextMessage: String,
        isFormMessage: Boolean = false
    ) {
        var isValid = true
        var error: String? = null
        chatViewModel.messagesStateFlow.value?.firstOrNull()
            ?.let { message ->
                message.meta?.displayCard?.validation?.let { validation ->
                    if (enteredTextMessage.isNotNull()) {
                        isValid = validation.validate(enteredTextMessage)
                        error = validation.error
                    }
                }
                mainThreadCoroutineScope.launch {
                    // Only input that passes the card's validation is sent
                    if (isValid) {
                        chatViewHolder.msgEditText.setText("")
                        if (isFormMessage) {
                            sendFormMessage(enteredTextMessage, true, null)
                        } else {
                            sendMessage(enteredTextMessage)
                        }
                    } else {
                        chatViewHolder.msgEditText.error = error
                    }
                }
            }
    }

    /**
     * Sends a form answer. The given message id, or else the current server time, identifies the
     * answer. With insertMessage a visitor Text message is added first. When the current form
     * question is a name, email or phone input, the answer is also saved as that visitor detail.
     * Results reach this fragment as the form API listener.
     */
    internal fun sendFormMessage(
        enteredTextMessage: String, insertMessage: Boolean,
        messageId: Long?
    ) {
        val currentTime = messageId ?: LDChatConfig.getServerTime()
        if (insertMessage) {
            val newMessage = MessagesUtil.getNewMessageInstance(
                salesIQChat, enteredTextMessage, currentTime, LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(), null, Message.Type.Text, Message.Status.Sending
            )
            if (newMessage.isNotNull()) {
                chatViewModel.addMessageAsync(newMessage)
            }
        }
        val currentFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
        if (currentFormMessage.isNotNull()) {
            if (currentFormMessage?.meta?.inputCard.isNotNull()) {
                val type = currentFormMessage?.meta?.inputCard?.type
                when {
                    type.equals("visitor_name", true) -> {
                        ZohoLiveChat.Visitor.setName(enteredTextMessage)
                    }

                    type.equals("visitor_email", true) -> {
                        ZohoLiveChat.Visitor.setEmail(enteredTextMessage)
                    }

                    type.equals("visitor_phone", true) -> {
                        ZohoLiveChat.Visitor.setContactNumber(enteredTextMessage)
                    }
                }
            }
        }
        refreshChatList()
        // The id is sent as text so the server's reply can match the stored message.
        val sendFormMessageAPI = SendFormMessageAPI(
            salesIQChat, LiveChatUtil.getAVUID(), enteredTextMessage,
            currentTime.toString()
        )
        sendFormMessageAPI.setFormMessageAPIListener(this)
        sendFormMessageAPI.start()
    }

    /**
     * Creates and stores a new temp chat with a random conversation id and the text as its
     * question. With form fields and several departments, the question is stored as Sent and the
     * pre-chat form starts. Otherwise the first valid department is taken and the conversation
     * starts at once, with the consent check.
     */
    internal fun handleNewChatRequest(message: String) {
        val conversationId = UUID.randomUUID().toString()
        currentConversationId = conversationId
        chatViewModel.setAndRefreshCurrentConversationData(conversationId, "temp_chid")

        val newChat = SalesIQChat(
            conversationId,
            "temp_chid",
            null,
            LDChatConfig.getServerTime()!!,
            1
        )
        newChat.question = message
        val currentForm = SalesIQCache.getCurrentSalesIQFormMessage()
        val form = SalesIQCache.getSalesIQForm()
        // The form's display name, or the default introduction name when it is null or blank. It
        // is null when no form exists.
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

        newChat.lastmsgtime = LDChatConfig.getServerTime()!!
        CursorUtility.syncConversation(newChat)
        // The in-memory row is replaced by the stored one, falling back to the trigger chat.
        salesIQChat = LiveChatUtil.getChat("temp_chid") ?: LiveChatUtil.getChat("trigger_temp_chid")
        val message = Message.newInstance(
            newChat.getConvID(),
            newChat.getVisitorid(),
            newChat.getChid(),
            Message.Type.Question,
            Message.Status.Sending,
            newChat.getTime(),
            LiveChatUtil.getString(newChat.getTime()),
            message,
            newChat.getTime(),
            newChat.getTime(),
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName()
        )

        // The question is stored as Sent and blocking, so it sits in the list before the form rows
        // that follow.
        if (!SalesIQCache.isNoFormFields() && !LiveChatUtil.hasOnlySingleDepartment(currentForm) && !LiveChatUtil.hasOnlySingleDepartment(form)) {
            chatViewModel.addMessageBlocking(message.copy(status = Message.Status.Sent))
            handlePreChatForm(false)
        } else {
            chatViewModel.addMessageAsync(message)
            SalesIQCache.setNoFormFields(false)
            val department = DepartmentsUtil.getValidDepartments(false, null)[0]
            newChat.deptid = department.id
            newChat.departmentName = department.name
            if (SalesIQCache.isNoFormFields()) {
                newChat.attenderName = dname
            }
            newChat.lastmsgtime = LDChatConfig.getServerTime()!!
            CursorUtility.syncConversation(newChat)
            salesIQChat = LiveChatUtil.getChat("temp_chid")
            checkGdprAndStartNewConversation(newChat, chatViewModel.getQuestionBlocking(newChat.getChid()), false)
        }
    }

    /**
     * Reply to a trigger chat. If a form is already running, an alert is shown and nothing is
     * sent. Without forms, the department picker handles the text. With forms, the chat moves to
     * status 5 and either starts directly in the first valid department (no form fields) or shows
     * the pre-chat form. The question is stored last.
     */
    internal fun handleTriggerReplyMessage(message: String){
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showFormAlertDialog()
            return
        }else if (!LiveChatUtil.isFormEnabled()){
            showDepartmentListDialog(null, message, null)
        } else {
            // Built as Sent. In the no-fields branch it is changed back to Sending because the
            // conversation is really starting.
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

    /**
     * Same routing as the public overload, but the responded message is kept on the question. In
     * the no-form branch the chat moves to status 5 before the department picker opens.
     */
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
            // Without form fields, the first valid department (reopen list) is used and the
            // question starts the conversation at once.
            if (SalesIQCache.isNoFormFields()) {
                SalesIQCache.setNoFormFields(false)
                val department = DepartmentsUtil.getValidDepartments(true, null)[0]
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name
                salesIQChat?.question = message
                salesIQChat?.status = 5
                CursorUtility.syncConversation(salesIQChat)
                val time = LDChatConfig.getServerTime()
                val question = Message.newInstance(salesIQChat!!.convID,  salesIQChat?.visitorid, salesIQChat!!.chid, Message.Type.Question, Message.Status.Sending, time!!, LiveChatUtil.getString(time), message, time, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())
                chatViewModel.addMessageAsync(question)
                checkGdprAndStartNewConversation(salesIQChat, question, false)
            } else {
                salesIQChat?.draft = ""
                salesIQChat?.status = 5
                salesIQChat?.question = message
                CursorUtility.syncConversation(salesIQChat)
                // With form fields, the question is stored as Sent, holding the reply reference,
                // and the pre-chat form follows.
                MessagesUtil.getNewMessageInstance(salesIQChat, message, LDChatConfig.getServerTime(), LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null, Message.Type.Question, Message.Status.Sent)?.copy(respondedMessage = respondedMessage)?.let {
                    chatViewModel.addMessageBlocking(it)
                }
                handlePreChatForm(true)
            }
        }
    }

    /**
     * Reply to a proactive (status 7) chat. If a form is already running, an alert shows. Without
     * forms, or when the forms only suggest departments, the chat turns into a status 1 question
     * and joins after the consent check. Otherwise the question is stored with its time kept in
     * preferences, and the chat either joins at once, answers a running proactive form, or starts
     * that form.
     */
    internal fun handleProactiveReplyMessage(message: String){
        if (LiveChatUtil.isFormContextStarted() &&  LiveChatUtil.isFormEnabled()) {
            showFormAlertDialog()
            return
        }
        if (!LiveChatUtil.isFormEnabled() || (salesIQChat.isNotNull() && salesIQChat?.deptid.isNotNull() && LiveChatUtil.hasOnlyDepartmentsSuggestions(SalesIQCache.getSalesIQForm())) || LiveChatUtil.hasOnlyDepartmentsSuggestions(SalesIQCache.getCurrentSalesIQFormMessage())){
            salesIQChat?.draft = ""
            salesIQChat?.status = 1
            salesIQChat?.question = message
            checkChatConsentAndCallJoinProactive(salesIQChat, LiveChatUtil.getChatConsentConfig())
        }
        else{
            salesIQChat?.draft = ""
            // The chat stays in status 7 while form fields still have to be filled, and otherwise
            // moves to status 1.
            salesIQChat?.status = if(!SalesIQCache.isNoFormFields()) 7 else 1
            salesIQChat?.question = message
            CursorUtility.syncConversation(salesIQChat)
            val time = LDChatConfig.getServerTime()
            val question = MessagesUtil.getNewMessageInstance(salesIQChat, salesIQChat?.question, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), "", Message.Type.Question, Message.Status.Sent)
            // makeJoinProactiveRequest later reads this time to send with the join.
            val prefs = DeviceConfig.getPreferences()
            val prefsEditor = prefs?.edit()
            prefsEditor?.putString("proactive_question_time", "$time")
            prefsEditor?.apply()

            // No form fields: the first valid department is taken and the chat joins directly.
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
                // A proactive form is already running, so the reply is sent as a form answer with
                // the question's id.
                question?.let {
                    chatViewModel.addMessageBlocking(it)
                }
                sendFormMessage(message, false, question?.id.toLongOrZero())
            }
            else {
                // First reply: the form context starts and the pre-chat form is shown.
                question?.copy(status = Message.Status.Sent)?.let {
                    chatViewModel.addMessageBlocking(it)
                }
                LiveChatUtil.setProActiveFormContextStarted()
                handlePreChatForm(false)
            }
        }
    }

    /**
     * Adds the pre-chat form's next rows. With a current form message, one Text row carries its
     * text and meta, with the input hidden. Without one, a greeting row and an InlineForm row are
     * added. With trigger set, the chat's attender becomes the sender. Otherwise "form_sender" and
     * the form's display name are used.
     */
    private fun handlePreChatForm(trigger: Boolean) {
        // Clear message input
        chatViewHolder.msgEditText.setText("")

        // Get current form
        val currentFormMsg = SalesIQCache.getCurrentSalesIQFormMessage()

        // With server time t, the form rows get t + 1000, and the inline row t + 1001, so they
        // carry later times than a question added just before.
        val timestamp = LDChatConfig.getServerTime() + 1000

        // Meta of the current form message, with the input hidden
        val meta = currentFormMsg?.meta
            ?.let { MessagesUtil.getMessageMetaForForm(it) }
            ?.copy(hideInput = true)


        var message = Message.newInstance(
            convID = salesIQChat!!.convID,
            visitorId = salesIQChat?.visitorid,
            chid = salesIQChat!!.chid,
            type = Message.Type.Text,
            status = Message.Status.Sent,
            time = timestamp,
            messageId = timestamp.toString(),
            text = currentFormMsg?.msg,
            addedAt = timestamp,
            messageSyncedAt = timestamp,
            null,
            null,
            meta = meta
        )

        if (currentFormMsg != null) {

            val attenderName = if (trigger && salesIQChat != null) salesIQChat?.attenderName else null
            val isBot = if (trigger && salesIQChat != null) salesIQChat!!.isBotAttender else false
            val sender = if (trigger && salesIQChat != null) salesIQChat?.attenderid else null

            // A blank sender falls back to "form_sender", a blank name to the form's display name,
            // and then to the default introduction name.
            val senderId = if (sender.isNullOrEmpty() || sender.trim { it <= ' ' }.isEmpty()) "form_sender" else sender
            val name = if (attenderName.isNullOrEmpty() || attenderName.trim { it <= ' ' }.isEmpty()) currentFormMsg.dname else attenderName
            val finalName = if (name.isNullOrEmpty() || name.trim { it <= ' ' }.isEmpty()) getString(R.string.livechat_messages_prechatform_introduction_name) else name

            // A proactive (status 7) chat doesn't start the regular form context here.
            if (salesIQChat == null || salesIQChat?.status != 7) {
                LiveChatUtil.setFormContextStarted()
            }
            message =
                message.copy(sender = senderId, senderName = finalName, isBotMsg = isBot)

            // Only a question with suggestions or an input card adds a row. A form message with
            // neither adds nothing.
            if (currentFormMsg.meta?.suggestions != null) {
                // Add message to the chat
                chatViewModel.addMessageAsync(message, 3000)
            } else if (currentFormMsg.meta?.inputCard != null) {
                val inputMsg = message.copy(
                    type = Message.Type.Text,
                    messageId = timestamp.toString(),
                    acknowledgementKey = timestamp.toString(),
                    addedAt = timestamp,
                    messageSyncedAt = timestamp,
                    meta = meta
                )
                chatViewModel.addMessageAsync(inputMsg, 3000)
            }
        } else {

            LiveChatUtil.setFormContextStarted()
            val salesIQForm = SalesIQCache.getSalesIQForm()
            val attenderName = if (trigger && salesIQChat != null) salesIQChat?.attenderName else null
            val isBot = if (trigger && salesIQChat != null) salesIQChat!!.isBotAttender else false
            val sender = if (trigger && salesIQChat != null) salesIQChat?.attenderid else null

            val senderId = if (sender.isNullOrEmpty() || sender.trim { it <= ' ' }.isEmpty()) "form_sender" else sender
            val name = if (attenderName.isNullOrEmpty() || attenderName.trim { it <= ' ' }.isEmpty()) salesIQForm?.dname else attenderName
            val finalName = if (name.isNullOrEmpty() || name.trim { it <= ' ' }.isEmpty()) getString(R.string.livechat_messages_prechatform_introduction_name) else name



            // Meta that hides the input for the inline form
            val metaObject = JsonObject().apply {
                addProperty("hide_input", true)
            }

            // The inline form row only needs hide_input. A failed parse leaves meta null.
            val formMeta: Message.Meta? = gson.fromJsonSafe(metaObject, Message.Meta::class.java)


            // Greeting message: the form title, or the default greeting when it is blank
            val greetingMsg = if (salesIQForm?.title == null) {
                getString(R.string.livechat_messages_prechatform_introduction_greeting_message)
            } else {
                var msg = salesIQForm.title
                if (msg.trim { it <= ' ' }.isEmpty()) {
                    msg = getString(R.string.livechat_messages_prechatform_introduction_greeting_message)
                }

                msg
            }

            message = message.copy(
                sender = senderId,
                isBotMsg = isBot,
                senderName = finalName,
                status = Message.Status.Sent,
                text = greetingMsg
            )

            // One millisecond after the greeting, so the inline form row sorts right after it.
            val inlineTimestamp = timestamp + 1L

            val inlineFormMsg = message.copy(
                type = Message.Type.InlineForm,
                messageId = inlineTimestamp.toString(),
                messageSyncedAt = inlineTimestamp,
                addedAt = inlineTimestamp,
                text = getString(R.string.livechat_messages_prechatform_inline_message),
                time = inlineTimestamp,
                meta = formMeta
            )

            val messages = mutableListOf(message, inlineFormMsg)
            chatViewModel.syncMessagesAsync(messages, 3)
        }
    }

    /**
     * Runs once per screenshot. The flag is cleared first, the image is copied out through
     * ImageUtils and shared as "image/jpg", and the stored file reference is cleared. Errors are
     * only logged.
     */
    fun shareScreenshot() {
        try {
            if (SystemUtil.istakescreenshot && SystemUtil.screenurl != null) {
                SystemUtil.istakescreenshot = false
                val fileName = SystemUtil.screenurl.name
                val screenshotFile: File = ImageUtils.putImageInSdcard(SystemUtil.screenurl, fileName)
                shareFile(null, screenshotFile, "image/jpg", screenshotFile.length(), fileName)
                SystemUtil.screenurl = null
            }
        } catch (exp: Exception) {
            LiveChatUtil.log(exp)
        }
    }

    /**
     * Runs on the main thread (its dialog, toast and camera start need it). Any old file with the
     * same name is replaced by a new empty one for the camera to write into.
     */
    internal fun takePicture() {
        mainThreadCoroutineScope.launch {
            try {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The server time in the name keeps each capture in its own file.
                val photo = ImageUtils.getFileFromDisk("photo_${LDChatConfig.getServerTime()}.jpg")
                if (photo.exists()) {
                    photo.delete()
                }
                photo.createNewFile()
                var photoUri: Uri? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    photoUri = context?.let {
                        FileProvider.getUriForFile(
                            it, context?.packageName.toString() + ".siqfileprovider", photo
                        )
                    }
                } else {
                    photoUri = Uri.fromFile(photo)
                }
                // With EXTRA_OUTPUT the camera returns no uri in its result, so the uri is kept in
                // SalesIQCache.cameraimageuri for the result handling.
                SalesIQCache.cameraimageuri = photoUri
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // Started from the activity, so the result with code TakePicture goes to the
                // activity.
                activity?.startActivityForResult(intent, TakePicture)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    activity,
                    R.string.livechat_messages_camera_notopen,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: SecurityException) {
                // Camera permission denied. Show request permission dialog
                if (activity != null && ActivityCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    askCameraPermission()
                }
            } catch (exp: Exception) {
                LiveChatUtil.log(exp)
            }
        }
    }

    /**
     * If the camera permission is blocked, a settings dialog shows and its dismissal is reported
     * as a cancelled result with code 302. Otherwise the permission is requested with code 302,
     * and onRequestPermissionsResult retries takePicture on a grant.
     */
    private fun askCameraPermission() {
        if (activity != null) {
            // Blocked camera permission: show the alert dialog instead of requesting it
            if (ManifestPermissionUtil.containsBlockPermission(Manifest.permission.CAMERA)) {
                val alertDialog = ManifestPermissionUtil.getAlertDialog(
                    activity,
                    302,
                    activity?.getString(R.string.livechat_permission_camera)
                )

                alertDialog.setOnDismissListener {
                    onActivityResult(302, Activity.RESULT_CANCELED, null)
                }
            } else {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf<String>(Manifest.permission.CAMERA),
                    302
                )
            }
        }
    }

    /**
     * Sends typed or suggested text in a live chat. It scrolls to the newest row, adds the visitor
     * message, updates the chat's last message time and draft, stores the chat, and sends the
     * message through the view model. A reply stores the responded message both on the message and
     * as JSON under "card_data" in its meta.
     */
    private fun sendMessage(message : String, respondedMessage: Message.RespondedMessage? = null) {
        if(isNotNull(message)) {
            if(isNotNull(chatViewHolder.chatRecyclerView)) {
                chatViewHolder.chatRecyclerView.scrollToPosition(0)
            }

            val currentTimeMillis = LDChatConfig.getServerTime()

            val meta = if(respondedMessage != null) {
                fromJsonSafe(gson, JsonObject().also {
                    it.addProperty("card_data", gson.toJson(respondedMessage))
                }, Message.Meta::class.java)
            } else
                null

            val userMessage = MessagesUtil.getNewMessageInstance(salesIQChat, message, currentTimeMillis, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())?.copy(
                meta = meta,
                respondedMessage = respondedMessage
            )

            if(isNotNull(userMessage)) {
                chatViewModel.addMessageAsync(userMessage)
            }

            salesIQChat?.lastmsgtime = currentTimeMillis
            // The sent text is no longer a draft, as on the other send paths.
            salesIQChat?.draft = ""
            CursorUtility.syncConversation(salesIQChat)

            if(isNotNull(userMessage)) {
                sendMessage(salesIQChat, userMessage)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The closure dispatches on the request code (picked file, camera photo, permissions).
        mainThreadCoroutineScope.launch(block = ChatFragmentOnActivityResultClosure(requestCode, resultCode, this, data))
    }

    /**
     * Runs on IO because the scope's dispatcher is replaced. Either a stream or a file is passed.
     * Without messageTime the current server time is used.
     */
    internal fun shareFile(stream: InputStream? = null, file: File? = null, mimetype: String, size: Long, fileName: String, messageTime: Long? = null, isVoiceNote: Boolean = false) {
        mainThreadCoroutineScope.launch(Dispatchers.IO) {
            val time = messageTime ?: LDChatConfig.getServerTime()
            chatViewModel.shareFile(salesIQChat, file, stream, fileName, size, mimetype, time, isVoiceNote)
        }
    }

    fun getStream(uri: Uri?) : InputStream? {
        var stream : InputStream? = null
        try {
            if (uri.toString().startsWith("content://")) {
                stream = activity?.contentResolver?.openInputStream(uri!!)
            }
            else {
                stream = FileInputStream(uri?.path)
            }
        }
        catch (e: Throwable) { LiveChatUtil.log(e) }
        return stream
    }

    /**
     * The callback's true means the file is over the upload limit, and only then does a dialog
     * show.
     */
    override fun onRetry(chatId : String, messageId: String) {
        chatViewModel.retrySendingMessage(chatId, messageId) {
            if (it) {
                showFileUploadSizeExceededDialog()
            }
        }
    }

    /**
     * Cancelling marks the message Failure and clears its progress, so it shows the retry state.
     */
    override fun onCancelIconClick(chatId : String, messageId: String) {
        chatViewModel.updateMessageStatus(chatId, messageId, Message.Status.Failure)
        chatViewModel.updateMessageProgress(chatId, messageId, null)
    }

    /**
     * Loads the page older than the tapped row's server time, and only for a chat the server knows
     * (visitor id or status 7).
     */
    override fun onLoadMoreClick(message: Message) {
        if((isNotNull(salesIQChat?.visitorid)) || salesIQChat?.status == 7) {
            chatViewModel.syncMessagesTranscript(salesIQChat?.convID, salesIQChat?.visitorid, salesIQChat!!.chid, salesIQChat?.rchatid, null, message.serverTime, salesIQChat?.status == 7, false, ChatViewModel.MessageSyncType.LoadMore)
        }
    }

    /**
     * Opens the image in ImageViewerFragment on the back stack, over the articles frame. A sender
     * id starting with "$" gets the localized "you" label; other senders show their unescaped
     * display name with smileys.
     */
    override fun onImageClick(imageView: ImageView, message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            var fragmentTransaction : FragmentTransaction? = null
            val imageViewerFragment = ImageViewerFragment()
            val bundle = Bundle()
            bundle.putString("chat_id", salesIQChat?.chid)
            bundle.putString("message_id", message.id)
            bundle.putLong("time", message.serverTime)
            if(message.sender?.startsWith("$") == true && isNotNull(context)) {
                context?.resources?.getString(R.string.livechat_messages_you)?.let { you ->
                    bundle.putString("display_name", you)
                }
            }else {
                bundle.putString("display_name", SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            }
            message.attachment?.fileName?.let { fileName ->
                bundle.putString("file_name", fileName)
            }
            imageViewerFragment.arguments = bundle
            if(isNotNull(activity)) {
                fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                fragmentTransaction?.setReorderingAllowed(true)?.add(R.id.siq_articles_framelayout, imageViewerFragment, ImageViewerFragment::class.java.name)?.addToBackStack(ImageViewerFragment::class.java.name)?.commit()
            }
        }catch (e : Exception) { LiveChatUtil.log(e) }
    }

    /**
     * The questionId ties the reopen to the ReopenQuestion message added before. Errors go to
     * showErrorDialog.
     */
    override fun onReopenClick(chatId: String, message : String, questionId: String) {
        val reOpen = ReOpen(message, salesIQChat?.visitorid, questionId, salesIQChat?.chid) { chatId, code ->
            showErrorDialog(chatId, code)
        }
        reOpen.request()
    }

    /**
     * Opens a bot card's image full-screen. Any failure is only logged.
     */
    override fun onBotCardImageClick(message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            val imageIntent = Intent(context, ViewBotCardImageActivity :: class.java)
            imageIntent.putExtra("IMAGEDNAME", SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            imageIntent.putExtra("IMAGETIME", message.serverTime)
            imageIntent.putExtra("IMAGEID", message.id)
            imageIntent.putExtra("IMAGEURI", message.meta?.displayCard?.image)
            startActivity(imageIntent)
        }catch (e : Throwable) { LiveChatUtil.log(e) }
    }

    override fun onCarouselBotCardImageClick(message: Message, position: Int) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            val imageIntent = Intent(context, ViewBotCardImageActivity :: class.java)
            imageIntent.putExtra("IMAGEDNAME", SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            imageIntent.putExtra("IMAGETIME", message.serverTime)
            imageIntent.putExtra("IMAGEID", message.id)
            // An out-of-range position throws inside the try and is only logged.
            imageIntent.putExtra("IMAGEURI", message.meta?.displayCard?.elements?.get(position)?.image)
            imageIntent.putExtra("position", position)
            imageIntent.putExtra("id", message.meta?.displayCard?.elements?.get(position)?.id)
            startActivity(imageIntent)
        }catch (e : Throwable) { LiveChatUtil.log(e) }
    }

    override fun onMessageFailedIconClick(message: Message, position: Int) {
        showStatusBottomSheet(message)
    }

    /**
     * Builds the failed-message sheet with resend, copy and delete. Resend is hidden for status 3
     * or 4. Text and Question messages can be copied and resent through the path that fits the
     * chat and form setup. Other messages, such as files, are retried only when they failed and
     * the chat is not status 4. Delete always removes the message.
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
        if (salesIQChat.isNotNull() && (salesIQChat?.status== 4 || (salesIQChat?.status== 3))){
            resend_layout?.visibility = View.GONE
        }

        if (message.messageType == Message.Type.Question || message.messageType == Message.Type.Text){
            copy_layout?.visibility = View.VISIBLE
            // Resend routes by chat status and by the configured pre-chat form
            resend_layout?.setOnClickListener {
                // The message shows Sending again before the chosen resend path runs.
                if (DeviceConfig.isConnectedToInternet()) {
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

                    // Statuses 2, 3 and 4 resend straight to the server.
                    if (salesIQChat != null && salesIQChat?.status == 2) {
                        sendMessage(salesIQChat, message)
                    } else if (salesIQChat != null && salesIQChat?.status == 3) {
                        sendMessage(salesIQChat, message)
                    } else if (salesIQChat != null && salesIQChat?.status == 4) {
                        sendMessage(salesIQChat, message)
                    } else {
                        // A form that is not of type "conversation" decides the path. Several
                        // departments mark the message Sent and show the form again; a single
                        // department starts the conversation with the question.
                        if (salesIQForm != null && !"conversation".equals(salesIQForm.formType, true)) {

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
                            // No current form message: the conversation starts with this message
                            // if it is a Question, and otherwise with the stored question.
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
                            if (LiveChatUtil.hasOnlySingleDepartment(SalesIQCache.getCurrentSalesIQFormMessage())) {
                                // One department in the current form: the text is resent as a form
                                // answer under its original id.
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
                    // Only failed messages are retried, and never in a status 4 chat. The sheet
                    // closes in every case.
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
     * Shows the upload-size limit dialog. The optional listener runs on its okay button.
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
     * Sends only for a chat that has both a chid and a visitor id. Otherwise nothing is sent and
     * the message keeps its stored state.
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

    /**
     * A long press copies Text and Question messages to the clipboard, with the message text also
     * used as the clip label.
     */
    override fun onMessageLongClick(message: Message) {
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

    /**
     * Opens a downloaded file in another app. From API 24 the uri comes from the app's
     * ".siqfileprovider" FileProvider with read permission granted; older versions use a file uri.
     */
    override fun onFileClick(file: File) {
        val target = Intent(Intent.ACTION_VIEW)
        val uri: Uri? = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
        try {
            activity?.startActivity(target)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity as Context, R.string.livechat_messages_attachment_notopen, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks for the email to send the transcript to, prefilled with the visitor's email. Text that
     * contains an email address, found anywhere since find() is used, leads to a confirmation.
     * "Send" starts ChatTranscriptEmailExport and "change" reopens this dialog. Other text shows a
     * toast. The keyboard is forced open once the dialog shows.
     */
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
        val mailLayoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        mailLayoutParams.setMargins(
            DeviceConfig.dpToPx(16f),
            DeviceConfig.dpToPx(16f),
            DeviceConfig.dpToPx(16f),
            0
        )
        mail.layoutParams = mailLayoutParams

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
                emailconfirmbuilder?.setNegativeButton(R.string.livechat_gdpr_emailconfirm_change) { dialog, which -> onEmailTranscriptClick() }
                val confirmdialog = emailconfirmbuilder?.create()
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

    /**
     * Handles API errors only for the shown chat. INVALID_CONVERSATION_ID deletes the stored
     * conversation, marks the chat status 4 in memory and shows an alert whose button or dismissal
     * finishes the activity. Other codes show nothing.
     */
    private fun showErrorDialog(
        chid: String,
        errorcode: Int,
    ) {
        if (salesIQChat.isNotNull() && salesIQChat?.chid == chid) {
            if (errorcode == Codes.INVALID_CONVERSATION_ID.code) {
                CursorUtility.deleteConversation(
                    ZohoLiveChat.getApplicationManager()?.application?.contentResolver,
                    LiveChatUtil.getString(salesIQChat?.visitorid),
                    chid,
                    true,
                    false
                )
            }
            // The dialog part runs through runOnUiThread.
            activity?.runOnUiThread(
                Runnable {
                    var message = ""
                    var buttonText = ""
                    if (errorcode == Codes.INVALID_CONVERSATION_ID.code) {
                        message = getString(R.string.mobilisten_conversation_deleted)
                        buttonText = getString(R.string.mobilisten_common_okay)
                        salesIQChat?.status = 4
                    }
                    if (message.isNotEmpty() && buttonText.isNotEmpty()) {
                        if (view.isNotNull()) {
                            LiveChatUtil.hideKeyboard(view)
                        }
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

    /**
     * Only for a status 2 chat. The log text is built on IO and handed to sendRequestLog on the
     * main thread.
     */
    override fun onRequestLog() {
        runCatching {
            mainThreadCoroutineScope.launch(Dispatchers.IO) {
                if (salesIQChat.isNotNull() && salesIQChat?.status == 2) {
                    val log = RequestLogUtil.requestlogstring()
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
        bundle.putString("chid", salesIQChat?.chid)
        inlineFragment.arguments = bundle
        if (activity != null) {
            // commitAllowingStateLoss lets the form open even after the activity has saved its
            // state.
            activity?.supportFragmentManager?.beginTransaction()?.add(
                R.id.siq_articles_framelayout,
                inlineFragment,
                PrechatFormFragment::class.java.name
            )?.addToBackStack(PrechatFormFragment::class.java.name)?.commitAllowingStateLoss()
        }
    }

    /**
     * Joins a proactive chat that has a department. If the socket is connected, the request starts
     * now; otherwise a connection starts and the request is handed to LDChatConfig. A chat without
     * a department does nothing.
     */
    private fun makeJoinProactiveRequest(chat: SalesIQChat?) {
        if (chat != null) {
            val deptId = chat.deptid
            if (deptId != null) {
                val preferences = DeviceConfig.getPreferences()
                val proactiveQuesTime = preferences?.getString("proactive_question_time", "")
                val proactiveChat = JoinProActiveChat(chat.question, proactiveQuesTime, chat.chid, chat.convID)
                // The question time stored by handleProactiveReplyMessage goes with the join. It
                // is "" when none was stored.
                if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                    proactiveChat.start()
                } else {
                    LDChatConfig.connectToWMS()
                    LDChatConfig.setJoinProActive(proactiveChat)
                }
            }
        }
    }

    /**
     * Reads the stored chat by id. A chat with a department that is not status 7 is left as a
     * missed conversation with the current page title. Otherwise an "onInvalidOperation" broadcast
     * makes handleBroadcast reload the chat and show a failure toast, and the pending add-visit
     * request id is cleared.
     */
    private fun makeOfflineRequest(temporaryChatId: String) {
        val chat = LiveChatUtil.getChat(temporaryChatId)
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
            val broadcast = Intent("receivelivechat")
            broadcast.putExtra("message", "onInvalidOperation")
            ZohoLiveChat.getApplicationManager()?.application?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(broadcast)
            }
            SalesIQCache.clearOnGoingAddVisitRequestId()
        }
    }

    /**
     * Clears the current chat, reports the chat view as closed, resets its unread count on IO
     * unless consent is pending, and updates the badge. Errors are logged. The chat bubble refresh
     * is posted on the application handler. It returns false.
     */
    override fun onBackPressed(): Boolean {
        try {
            removeCurrentChatPKID()
            triggerChatListener("CHATVIEW_CLOSE", salesIQChat)
            if (salesIQChat.isNotNull() && salesIQChat?.status != 4) {
                if (!requireChatGDPRConsent()) {
                    mainThreadCoroutineScope.launch(Dispatchers.IO) {
                        val previousChid = salesIQChat!!.chid
                        chatViewModel.updateUnreadCount(previousChid, 0)
                    }
                }
                updateBadgeListener(ZohoLiveChat.Notification.getBadgeCount())
            }
            try {
                LiveChatUtil.hideKeyboard(view)
            } catch (e: Exception) {
                log(e)
            }
        } catch (e: Exception) {
            log(e)
        }
        if (getApplicationManager().isNotNull()) {
            ZohoLiveChat.getApplicationManager()?.handler?.post(
                Runnable { ZohoLiveChat.getApplicationManager()?.refreshChatBubble() })
        }
        return false
    }

    /**
     * Starts the conversation for a chat. The question is inserted if asked, and a null question
     * falls back to the chat's first message. An unavailable department with waiting configured
     * ends as a missed conversation. A chat without a department runs the pre-chat form, fetching
     * the form configuration first when needed. A chat with a department starts unless its last
     * message failed.
     */
    private fun startNewConversation(chat: SalesIQChat?, question: Message?, insertQuestion: Boolean) {
        mainThreadCoroutineScope.launch {
            chatViewHolder.msgEditText.setText("")
            if (chat.isNotNull()) {
                var newQuestion: Message? = question
                // The question is stored before the department check, so it shows even when the
                // chat ends as a missed conversation.
                if (insertQuestion && question != null) {
                    chatViewModel.addMessage(question)
                }
                val department = DepartmentsUtil.getDepartmentEntity(chat.deptid)
                if (newQuestion == null) {
                    newQuestion = chatViewModel.getFirstMessage(null, chat.chid)
                }
                if (department != null && !department.isAvailable() && getEmbedWaitingTime() > 0) {
                    setFormContextCompleted()
                    makeOfflineRequest(chat.chid)
                } else if (newQuestion != null) {
                    if (chat.deptid == null) {
                        if (getCurrentSalesIQFormMessage().isNotNull()) {
                            var isTriggerChat = false
                            // The trigger flag is set only for the "trigger_temp_chid" chat id,
                            // compared ignoring case.
                            if ("trigger_temp_chid".equals(chat.chid, ignoreCase = true)) {
                                isTriggerChat = true
                            }
                            handlePreChatForm(isTriggerChat)
                        } else if (isFormEnabled()) {
                            // The form configuration is fetched first. One department then starts
                            // the chat directly; several show the form.
                            syncFormConfiguration {
                                if (getCurrentSalesIQFormMessage().isNotNull()) {
                                    if (hasOnlySingleDepartment(getCurrentSalesIQFormMessage())) {
                                        startConversation(chat)
                                    } else {
                                        var isTriggerChat = false
                                        if ("trigger_temp_chid".equals(chat.chid, ignoreCase = true)) {
                                            isTriggerChat = true
                                        }
                                        handlePreChatForm(isTriggerChat)
                                    }
                                }
                            }
                        }
                    } else {
                        // A failed last message stops the start, and the user retries it from the
                        // failed-message sheet.
                        val lastMessage = chatViewModel.getLastMessage(null, chat.chid)
                        if (lastMessage?.status != Message.Status.Failure) {
                            setFormContextCompleted()
                            startConversation(chat)
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the conversation id, so broadcasts match this chat, and asks the view model to start
     * it with the chat's department, status and attender. A missing department shows a failure
     * toast.
     */
    private fun startConversation(chat: SalesIQChat) {
        if (chat.deptid.isNotNull()) {
            currentConversationId = chat.convID
            chatViewModel.startNewConversation(chat.convID, chat.chid, chat.deptid!!, chat.status, chat.attenderEmail, chat.attenderid, chat.isBotAttender)
        } else {
            log("Department Id is Null")
            MobilistenUtil.showToast(getString(R.string.mobilisten_general_failure_error), Toast.LENGTH_LONG)
        }
    }

    /**
     * Shows the queue banner with the position formatted to two digits (3 shows "03", 12 shows
     * "12"). The queue timer starts only when the start time, end time and position are all
     * positive. Otherwise the banner hides and the timer stops. The menu is rebuilt at the end.
     */
    internal fun refreshChatList() {
        var handled = false
        if (salesIQChat.isNotNull() && salesIQChat?.canShowQueueLayout() == true) {
            chatViewHolder.queueParent.visibility = View.VISIBLE
            val formatter: NumberFormat = DecimalFormat("00")
            val position = getLong(salesIQChat?.queuePosition)
            chatViewHolder.queuePositionText.text = formatter.format(position)
            // The remaining queue time scales with the position: position 2 and queueEndTime 90
            // give 180.
            if (salesIQChat!!.queueStartTime > 0 && salesIQChat!!.queueEndTime > 0 && salesIQChat!!.queuePosition > 0) {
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

    /**
     * When consent is required, the question's text is offered in the consent dialog first.
     * Accepting stores the consent and the chat before starting.
     */
    private fun checkGdprAndStartNewConversation(
        chat: SalesIQChat?,
        question: Message?,
        insertQuestion: Boolean
    ) {
        if (requireChatGDPRConsent()) {
            askGdprConsentPopUp(question?.message.orEmpty(),
                positiveButtonClickListener = DialogInterface.OnClickListener {
                    _: DialogInterface?, _: Int ->
                setChatConsentAcceptedAndSyncConversation()
                startNewConversation(chat, question, insertQuestion)
            })
        } else {
            startNewConversation(chat, question, insertQuestion)
        }
    }

    /**
     * The "chat_gdpr_consent" preference is what the add-visitor and proactive join dialogs check.
     * The chat is stored here because the consent-required paths skipped storing it.
     */
    private fun setChatConsentAcceptedAndSyncConversation() {
        val preferences = DeviceConfig.getPreferences()
        preferences?.edit {
            putBoolean("chat_gdpr_consent", true)
        }
        salesIQChat?.let { CursorUtility.syncConversation(it) }
    }

    /**
     * Decides from the newest message whether the input should be locked. For a bot attender, an
     * input card, a hide_input meta, a pending action under three minutes old, a department form
     * or a wait_for_user_input with typing off all lock it. For others, a department form,
     * hide_input, or wait_for_user_input with typing off lock it. Status 3 or 4 never locks it.
     */
    private fun shouldHideInput(): Boolean {
        var hideInput = false
        if (chatLinearLayoutManager.isNotNull() && salesIQChat.isNotNull()) {
            val messages = chatViewModel.messagesStateFlow.value
            if (messages != null) {
                val message = messages.firstOrNull()
                if (message != null) {
                    if (salesIQChat?.isBotAttender == true) {
                        hideInput =
                            message.isInputCard ||
                            message.meta.isNotNull() && (
                            if (message.meta?.action.contentEquals("pending", true)) {
                                // A pending action hides the input for up to three minutes
                                val delta = LDChatConfig.getServerTime() - message.serverTime
                                // The handler is rescheduled for the remaining part: a pending
                                // action 60 000 ms old reruns handleBottomView after 120 000 ms.
                                if (delta < 180000) {
                                    pendingActionHandler?.removeMessages(0)
                                    pendingActionHandler?.sendEmptyMessageDelayed(0, 180000 - delta)
                                    true
                                } else {
                                    false
                                }
                            } else {
                                message.meta?.hideInput == true
                            })
                        if (!message.isDepartmentForm) {
                            if (message.meta?.behaviour.isNotNull()) {
                                if (message.meta?.behaviour.contentEquals("wait_for_user_input", true) && message.meta?.allowTyping == false) {
                                    hideInput = true
                                }
                            }
                        } else {
                            hideInput = true
                        }
                    } else {
                        if (!message.isDepartmentForm && (!message.meta.isNotNull() || message.meta?.hideInput != true)) {
                            if (message.meta?.behaviour.isNotNull()) {
                                hideInput =
                                    message.meta != null && message.meta?.behaviour.contentEquals("wait_for_user_input", true) && message.meta?.allowTyping == false
                            }
                        } else {
                            hideInput = true
                        }
                    }
                }
            }
        }
        // The status check makes sure a closed chat never locks the input.
        return hideInput && (!salesIQChat.isNotNull() || (salesIQChat?.status != 4 && salesIQChat?.status != 3))
    }

    // Updates the input area, the reopen option and the advertise badge for the current chat state.
    // Status 4 and 3 are treated as a closed chat.
    internal fun handleBottomView() {
        val isClosed = salesIQChat?.status == 4 || salesIQChat?.status == 3
        if(!isClosed) {
            chatViewHolder.reopenGroup.visibility = View.GONE
            // During a recording the record view owns the bottom area, so the input layouts are
            // left as they are.
            if(!recordStarted) {
                chatViewHolder.bottomLayout.visibility = View.VISIBLE
                chatViewHolder.recordAudioParentView.visibility = View.GONE
                chatViewHolder.inputParentLayout.visibility = View.VISIBLE
            }
            // Locking detaches the text watcher, so the programmatic clears below don't call
            // onTextChanged. The last operator message then sets the hint: a pending action or an
            // input card saves the draft, clears the text and shows its hint.
            if(shouldHideInput()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
                chatViewHolder.inputParentLayout.alpha = 0.38f
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.isEnabled = false
                setSendInputButtonState(true)
                chatViewModel.getLastOperatorMessage(salesIQChat!!.convID) { message ->
                    if(message?.meta.isNotNull()) {
                        val action = message?.meta?.action
                        if("pending".equals(action, true)) {
                            saveMessageDraft()
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(R.string.livechat_bot_action_pending_wait)
                        } else if(message?.meta?.inputCard.isNotNull() && message?.meta?.inputCard?.type.isNotNull()) {
                            saveMessageDraft()
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(R.string.livechat_bot_input_hint)
                        }
                    }
                    setActionButtonState()
                }
            } else {
                // An awaited trigger bot keeps the input disabled and dimmed until
                // waitForTriggerIfNeeded finishes.
                if (ConversationsUtil.getCurrentTriggerWaitingChat()?.botId == null) {
                    chatViewHolder.inputParentLayout.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                } else {
                    chatViewHolder.msgEditText?.isEnabled = false
                    chatViewHolder.inputParentLayout?.alpha = 0.38f
                }
                chatViewHolder.msgEditText.addTextChangedListener(this)
                // A saved draft is written back whenever the input unlocks.
                if(salesIQChat.isNotNull() && !isClosed && salesIQChat?.draft.isNullOrEmpty().not()) {
                    setMessageInputFieldText(chatViewHolder.msgEditText,salesIQChat?.draft)
                }
                chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
                setSendInputButtonState(false)
            }
            setActionButtonState()
        }
        else {
            // While the reopen button hasn't been used, the closed chat hides the input and the
            // record view.
            if(canShowReOpenLayout) {
                chatViewHolder.bottomLayout.visibility = View.GONE
                chatViewHolder.recordAudioParentView.visibility = View.GONE
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
            }
            // The reopen button shows only when reopening is enabled and no multiple-chat
            // restriction applies. A tap reconnects if needed, shows the input with the send
            // button disabled until text is typed, and opens the keyboard.
            if(LiveChatUtil.isReopenEnabled() && LiveChatUtil.checkMultipleChatRestriction().not() && canShowReOpenLayout) {
                chatViewHolder.reopenGroup.visibility = View.VISIBLE
                chatViewHolder.reopenChatButtonText.setOnClickListener {
                    canShowReOpenLayout = false
                    if(LiveChatAdapter.getStatus() != LiveChatAdapter.Status.CONNECTED) {
                        LDChatConfig.connectToWMS()
                    }
                    chatViewHolder.reopenGroup.visibility = View.GONE
                    actionBar?.setTitle(R.string.livechat_messages_title)
                    chatViewHolder.bottomLayout.visibility = View.VISIBLE
                    chatViewHolder.inputParentLayout.visibility = View.VISIBLE
                    chatViewHolder.inputParentLayout.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                    chatViewHolder.msgEditText.addTextChangedListener(this)
                    chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
                    setSendInputButtonState(true)
                    setActionButtonState()
                    chatViewHolder.msgEditText.requestFocus()
                    LiveChatUtil.showKeyboard(chatViewHolder.msgEditText)
                }
            }else {
                chatViewHolder.reopenGroup.visibility = View.GONE
            }
        }
        // The advertise badge shows for an open chat or for no chat when allowed, and the list
        // scrolls to the newest row so the badge doesn't cover it.
        if(salesIQChat.isNotNull() && salesIQChat?.status != 4 && salesIQChat?.status != 3 && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener {
                LiveChatUtil.openUrl("https://badge-site.example/") // No I18N
            }
            if (chatViewHolder.chatRecyclerView.isNotNull()) {
                chatViewHolder.chatRecyclerView.scrollToPosition(0)
            }
        } else if(salesIQChat == null && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener {
                LiveChatUtil.openUrl("https://badge-site.example/") // No I18N
            }
            if (chatViewHolder.chatRecyclerView.isNotNull()) {
                chatViewHolder.chatRecyclerView.scrollToPosition(0)
            }
        }
        else{
            chatViewHolder.advertiseBadgeParent.visibility = View.GONE
        }
    }

    override fun onWaitingTimerTick(time: Long) {
        val formatter: NumberFormat = DecimalFormat("00") // No I18N
        val hour: Long = time / (1000 * 60 * 60) % 24
        val min: Long = time / (1000 * 60) % 60
        val sec: Long = time / 1000 % 60
        var str: String = ""
        if (hour != 0L) {
            str += formatter.format(hour)
        }
        if (min != 0L) {
            if (!str.isNullOrEmpty()) {
                str += ":"
            }
            str += formatter.format(min)
        }
        if (sec != 0L && hour == 0L) {
            if (!str.isNullOrEmpty()) {
                str += ":"
            }
            str += formatter.format(sec)
        }
    }

    /**
     * Handles the mic. It only acts while the input is empty; returning false otherwise leaves the
     * tap to onClick, which sends the text. Down starts recording after the microphone permission
     * check. Move follows a swipe that cancels past the threshold. Up or cancel stops the
     * recording and sends it if it lasted at least a second.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (isMessageEmpty()) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    activity?.let {
                        // Without the permission, recording doesn't start. A blocked permission
                        // shows the settings dialog (code 305); otherwise the permission is
                        // requested.
                        if (ActivityCompat.checkSelfPermission(
                                requireActivity(),
                                Manifest.permission.RECORD_AUDIO
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            if (ManifestPermissionUtil.containsBlockPermission(Manifest.permission.RECORD_AUDIO)) {
                                ManifestPermissionUtil.getAlertDialog(
                                    it,
                                    305,
                                    resources.getString(R.string.livechat_permission_microphone)
                                )
                                    .setOnDismissListener { dialog ->
                                        onActivityResult(
                                            305, Activity.RESULT_CANCELED, null
                                        )
                                    }
                            } else {
                                ActivityCompat.requestPermissions(
                                    requireActivity(),
                                    arrayOf(Manifest.permission.RECORD_AUDIO),
                                    305
                                )
                            }
                            return true
                        }
                    }
                    chatViewHolder.recordAudioParentView.visibility = View.VISIBLE
                    chatViewHolder.recordButtonIcon.setColorFilter(
                        ResourceUtil.getColorAttribute(
                            chatViewHolder.recordButtonIcon.context,
                            R.attr.siq_chat_input_active_recordiconcolor
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                    chatViewHolder.inputParentLayout.visibility = View.INVISIBLE
                    audioRecordTouchStartX = event.rawX.toInt()
                    audioRecordThresholdX = DeviceConfig.getFullDisplayWidth() / 4
                    startRecording()
                }

                MotionEvent.ACTION_MOVE -> {
                    if (wavAudioRecorder.isNotNull()) {
                        if (event.rawX - event.rawX.toInt() > 0.5) {
                            wavAudioRecorder?.animate = false
                        } else {
                            wavAudioRecorder?.animate = true
                        }
                    }
                    // In left-to-right layouts a positive difference means the finger moved toward
                    // the start. In RTL it must be negative.
                    var difference = (audioRecordTouchStartX - event.rawX).toInt()
                    if ((MobilistenUtil.isRtl() && difference < 0) || (!MobilistenUtil.isRtl() && difference > 0)) {
                        chatViewHolder.recordCancelLayout.x = (-difference).toFloat()
                        // Fades with the swipe. With a threshold of 270 and a difference of 135,
                        // alpha is 0.5; at 270 or beyond it reaches 0 and the recording is
                        // cancelled.
                        val alpha =
                            (audioRecordThresholdX - Math.abs(difference)).toFloat() / audioRecordThresholdX.toFloat()
                        // Swiped past the threshold or chat is closed: cancel the recording
                        if (alpha <= 0 || (salesIQChat.isNotNull() && salesIQChat?.status == 4)) {
                            // A second move after cancelling finds recordStarted false and does
                            // nothing.
                            if (!recordStarted) {
                                return true
                            }
                            try {
                                if (activity.isNotNull()) {
                                    val vibrator =
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                        } else {
                                            requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                        }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        vibrator.vibrate(
                                            VibrationEffect.createOneShot(
                                                150,
                                                10
                                            )
                                        )
                                    } else {
                                        @Suppress("DEPRECATION")
                                        vibrator.vibrate(150)
                                    }
                                }
                            } catch (e: Exception) {
                                LiveChatUtil.log(e)
                            }
                            stopRecording()
                            resetRecordAudioTimer()
                            // The synthetic ACTION_UP reaches onTouch with recordStarted already
                            // false, so it only resets the timer and the view without sending.
                            val ev = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100,
                                MotionEvent.ACTION_UP,
                                0f,
                                0f,
                                0
                            )
                            chatViewHolder.sendLayout.dispatchTouchEvent(ev)
                            return true
                        }
                        chatViewHolder.recordCancelLayout.alpha = alpha
                    } else {
                        chatViewHolder.recordCancelLayout.x = 0f
                        chatViewHolder.recordCancelLayout.alpha = 1f
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Read before stopRecording clears the field, so a real recording can still be
                    // sent.
                    val recordStarted = recordStarted
                    stopRecording()
                    // 10 ticks of 100 ms make one second. Shorter presses are dropped.
                    if (recordStarted && getRecordAudioTimerCount() >= 1) {
                        // A status 4 chat discards the recording.
                        if (salesIQChat.isNotNull() && salesIQChat?.status == 4) {
                            resetRecordAudioView()
                            resetRecordAudioTimer()
                            return true
                        }
                        var recordedFile: File? = null
                        if (recordAudioUri?.path.isNotNull()) {
                            recordedFile =
                                recordAudioUri?.path?.let { File(it) }
                            MediaScannerConnection.scanFile(
                                activity,
                                arrayOf(recordedFile?.absolutePath),
                                null
                            ) { _, _ -> }
                        }
                        val mimetype =
                            MobilistenUtil.File.getMimeType(recordAudioUri)
                        val name =
                            ImageUtils.getFileNameFromUri(recordAudioUri)
                        // The shared name drops everything from the last "_" and ends in ".mp3".
                        // The file itself is renamed to that base plus "_<server time>.mp3", so
                        // "voice_1.mp3" becomes "voice_<time>.mp3".
                        val voiceRecordFileName = "${
                            name.substring(
                                0,
                                name.lastIndexOf("_").takeIf { it >= 0 } ?: name.length)
                        }.mp3"
                        try {
                            val time = LDChatConfig.getServerTime()
                            val finalSelectedFile: File? =
                                if (recordedFile != null)
                                    File(
                                        "${recordedFile.parentFile?.absolutePath}/${
                                            recordedFile.nameWithoutExtension.substring(
                                                0,
                                                recordedFile.nameWithoutExtension
                                                    .lastIndexOf("_")
                                                    .takeIf { it >= 0 }
                                                    ?: recordedFile.nameWithoutExtension.length
                                            )
                                        }_${time}.mp3"
                                    ) else null
                            finalSelectedFile?.createNewFile()
                            if (finalSelectedFile != null && recordedFile != null && recordedFile.exists()) {
                                recordedFile.renameTo(finalSelectedFile)
                            }
                            // Sent as a voice note, with the same time as in the file name.
                            shareFile(
                                null,
                                finalSelectedFile,
                                mimetype,
                                finalSelectedFile?.length() ?: 0,
                                voiceRecordFileName,
                                time,
                                true
                            )
                        } catch (e: Exception) {
                            LiveChatUtil.log(e)
                        }
                    }
                    resetRecordAudioTimer()
                    resetRecordAudioView()
                }
            }
        } else {
            return false
        }
        return true
    }

    /**
     * When the end-chat countdown finishes, its strip is hidden.
     */
    override fun onFinish() {
        chatViewHolder.timerLayout.visibility = View.GONE
    }

    /**
     * When waiting runs out, the visitor is reported as missed (flag true).
     */
    override fun onWaitingTimerFinish() {
        val missedVisitor = MissedVisitor(salesIQChat?.visitorid, true)
        missedVisitor.request()
    }

    /**
     * Shows the end-chat countdown with the number in red. The red span starts where "%1$s" sits
     * in the template and covers the number's digits. With a template of "Ends in %1$s s" and 45,
     * the span runs from 8 to 10.
     */
    override fun onTick(time: Int) {
        if (salesIQChat.isNotNull() && salesIQChat?.timerEndTime != 0) {
            chatViewHolder.timerLayout.visibility = View.VISIBLE
            val whole = resources.getString(R.string.livechat_messages_endchattimer)
            val substringStart = whole.indexOf("%1\$s")
            val substringEnd = substringStart + time.toString().length
            val timerEndChat = String.format(whole, time.toString())
            val spannable = SpannableString(timerEndChat)
            val red = Color.parseColor("#D6473F")
            spannable.setSpan(
                ForegroundColorSpan(red),
                substringStart,
                substringEnd,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            chatViewHolder.timerTextView.text = spannable
        }
    }

    /**
     * Formats the remaining queue time. Hours and minutes show when non-zero, and seconds only
     * when there are no hours. A unit string for the largest non-zero part is added. 3 725 000 ms
     * gives "01:02" with the hour unit, 95 000 ms gives "01:35" with the minute unit, and 0 ms
     * leaves the text unchanged.
     */
    override fun onQueueTick(timeMillis: Long) {
        val timerText: String
        val numberFormat = DecimalFormat("00")
        val hours = (timeMillis / (1000 * 60 * 60))
        val minutes = (timeMillis / (1000 * 60)) % 60
        val seconds = (timeMillis / 1000) % 60
        var time = ""
        if (hours != 0L) {
            time += numberFormat.format(hours)
        }
        if (minutes != 0L) {
            if (hours != 0L) {
                time += ":"
            }
            time += numberFormat.format(minutes)
        }
        if (seconds != 0L && hours == 0L) {
            if (minutes != 0L) {
                time += ":"
            }
            time += numberFormat.format(seconds)
        }

        val application = ZohoSalesIQ.getApplicationManager()?.application
        val context = application?.applicationContext
        if (hours != 0L) {
            timerText = "$time ${context?.getString(R.string.time_unit_hour_h)}"
        } else if (minutes != 0L) {
            timerText = "$time ${context?.getString(R.string.time_unit_minute_m)}"
        } else if (seconds != 0L) {
            timerText = "$time ${context?.getString(R.string.time_unit_second_s)}"
        } else {
            return
        }

        val spannableString = SpannableStringBuilder()
        if (timerText.isNotEmpty()) {
            spannableString.append(
                chatViewHolder.timerLayout.context.resources.getString(
                    R.string.livechat_chat_queue_banner_timeremaining,
                    timerText
                )
            )
            // The bold span covers the first place where the time text occurs. The colour span
            // covers the last timerText.length characters of the whole string.
            val timerTextStart = spannableString.toString().indexOf(timerText)
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD),
                timerTextStart,
                timerTextStart + timerText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(ResourceUtil.getColorAttribute(chatViewHolder.timerLayout.context, R.attr.siq_chat_queuebanner_subtitle_textcolor)),
                spannableString.length - timerText.length,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            chatViewHolder.queueTimerTextView.text = spannableString
            chatViewHolder.queueTimerTextView.setTextColor(ResourceUtil.getColorAttribute(chatViewHolder.queueTimerTextView.context, R.attr.siq_chat_queuebanner_subtitle_textcolor))
        }
    }

    /**
     * When the queue estimate runs out, "calculating" shows, the queue start is reset to now and
     * stored, and after 2000 ms the timer restarts on the UI thread with position × queueEndTime.
     */
    override fun onQueueFinish() {
        chatViewHolder.queueTimerTextView.text =
            resources.getString(R.string.livechat_chat_queue_banner_calculating)
        salesIQChat?.queueStartTime =
            LDChatConfig.getServerTime()
        CursorUtility.syncConversation(salesIQChat)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (activity.isNotNull() && salesIQChat.isNotNull()) {
                    activity?.runOnUiThread {
                        handleQueueTimer(
                            salesIQChat!!.queueStartTime,
                            LiveChatUtil.getInteger(salesIQChat!!.queuePosition.toLong() * salesIQChat!!.queueEndTime)
                        )
                    }
                }
            }
        }, 2000)
    }

    /**
     * Handles text sent from a widget inside the list. Any of the three reply fields makes it a
     * reply. A status 2 chat sends it directly. A status 6 chat goes through the trigger reply
     * path, after a consent dialog when needed. Other statuses ignore it.
     */
    override fun doSendMessage(
        message: String,
        respondedMessageType: Message.Type?,
        respondedMessageId: Any?,
        respondedSender: String?
    ) {
        val isMessageReplyScenario = respondedMessageType.isNotNull() || respondedMessageId.isNotNull() || respondedSender.isNotNull()
        val respondedMessage = if (isMessageReplyScenario) Message.RespondedMessage(respondedMessageType, respondedMessageId, respondedSender) else null

        if (salesIQChat.isNotNull()) {
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            if (salesIQChat?.status == 2) {
                sendMessage(message, respondedMessage)
            } else if (salesIQChat?.status == 6) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

                    val inflater = activity?.layoutInflater
                    val layout = inflater?.inflate(R.layout.siq_dialog_textview, null)
                    builder?.setView(layout)
                    builder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

                    val consentTextView = layout?.findViewById<TextView>(R.id.siq_dialog_textview)
                    consentTextView?.typeface = DeviceConfig.getRegularFont()
                    consentTextView?.movementMethod = LinkMovementMethod.getInstance()

                    val consentMessage = getString(R.string.livechat_gdpr_chatconsent)
                    val learnMore = getString(R.string.livechat_gdpr_learnmore)

                    val privacyPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()

                    if (TextUtils.isEmpty(privacyPolicyUrl)) {
                        consentTextView?.text = consentMessage
                    } else {
                        val str = SpannableString("$consentMessage $learnMore")
                        str.setSpan(
                            ChatConsentClickableSpan(privacyPolicyUrl, this),
                            consentMessage.length + 1,
                            str.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                        str.setSpan(
                            ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)),
                            consentMessage.length + 1,
                            str.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE,
                        )
                        consentTextView?.text = str
                    }

                    // Cancelling restores the text to the input. Declining only closes the dialog.
                    builder?.setOnCancelListener { setMessageInputFieldText(chatViewHolder.msgEditText, message) }
                    builder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { _, _ ->
                        setChatConsentAcceptedAndSyncConversation()
                        handleTriggerReplyMessage(message)
                        refreshChatList()
                    }
                    builder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, _ -> dialog.dismiss() }
                    val showdialog = builder?.create()
                    showdialog?.setOnShowListener {
                        showdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
                        showdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
                    }

                    showdialog?.show()
                } else {
                    handleTriggerReplyMessage(message)
                    refreshChatList()
                }
            }
        }
    }

    /**
     * Handles a suggestion tap. Any reply field builds a responded message. Status 2 sends it.
     * Status 6 uses the trigger reply path, with the reply-aware overload when a reply exists. The
     * consent dialog only appears when forms are on and consent is required.
     */
    override fun onSuggestionClick(
        message: String,
        messageType: Message.Type?,
        messageId: String?,
        senderName: String?
    ) {
        val isMessageReplyScenario = messageType.isNotNull() || messageId.isNotNull() || senderName.isNotNull()
        val respondedMessage = if (isMessageReplyScenario) Message.RespondedMessage(messageType, messageId, senderName) else null

        if (salesIQChat.isNotNull()) {
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            if (salesIQChat?.status == 2) {
                sendMessage(message, respondedMessage)
            } else if (salesIQChat?.status == 6) {
                if (!LiveChatUtil.isFormEnabled()) {
                    if (respondedMessage != null) {
                        handleTriggerReplyMessage(message, respondedMessage)
                    } else {
                        handleTriggerReplyMessage(message)
                    }
                } else {
                    if (LiveChatUtil.requireChatGDPRConsent()) {
                        val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

                        val inflater = activity?.layoutInflater
                        val layout = inflater?.inflate(R.layout.siq_dialog_textview, null)
                        builder?.setView(layout)
                        builder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

                        val consentTextView = layout?.findViewById<TextView>(R.id.siq_dialog_textview)
                        consentTextView?.typeface = DeviceConfig.getRegularFont()
                        consentTextView?.movementMethod = LinkMovementMethod.getInstance()

                        val consentMessage = getString(R.string.livechat_gdpr_chatconsent)
                        val learnMore = getString(R.string.livechat_gdpr_learnmore)

                        val privacyPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()

                        if (TextUtils.isEmpty(privacyPolicyUrl)) {
                            consentTextView?.text = consentMessage
                        } else {
                            val str = SpannableString("$consentMessage $learnMore")
                            str.setSpan(
                                ChatConsentClickableSpan(privacyPolicyUrl, this),
                                consentMessage.length + 1,
                                str.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                            )
                            str.setSpan(
                                ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)),
                                consentMessage.length + 1,
                                str.length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE,
                            )
                            consentTextView?.text = str
                        }

                        builder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { _, _ ->
                            setChatConsentAcceptedAndSyncConversation()
                            if (respondedMessage != null) {
                                handleTriggerReplyMessage(message, respondedMessage)
                            } else {
                                handleTriggerReplyMessage(message)
                            }
                            refreshChatList()
                        }
                        builder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, _ -> dialog.dismiss() }
                        val showdialog = builder?.create()
                        showdialog?.setOnShowListener {
                            showdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
                            showdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
                        }
                        showdialog?.show()
                    } else {
                        if (respondedMessage != null) {
                            handleTriggerReplyMessage(message, respondedMessage)
                        } else {
                            handleTriggerReplyMessage(message)
                        }
                        refreshChatList()
                    }
                }
            }
        }
    }

    /**
     * Skips an optional form question. A "-" message is added as Sent and sent to the form API
     * with meta type "skip" and value "-", under the same id. Offline, only a toast shows.
     */
    override fun onFormMessageSkip() {
        if (DeviceConfig.isConnectedToInternet()) {
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            salesIQChat?.draft = ""
            salesIQChat?.lastmsgtime = LDChatConfig.getServerTime()
            CursorUtility.syncConversation(salesIQChat)
            chatViewHolder.msgEditText.setText("")
            val message = getNewMessageInstance(salesIQChat, "-", status = Message.Status.Sent)
            if (message != null) {
                this.chatViewModel.addMessageAsync(message)
                val api = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), "-", message.id)
                val meta = Hashtable<String, String>()

                meta["type"] = "skip"
                meta["value"] = "-"
                api.setMeta(meta)
                api.setFormMessageAPIListener(this)
                api.start()
            }
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    // Builds a message for the given chat stamped with the current server time; null when there is no chat
    private fun getNewMessageInstance(
        chat: SalesIQChat?,
        message: String,
        messageType: Message.Type = Message.Type.Text,
        status: Message.Status = Message.Status.Sending
    ): Message? {
        // One server time is used for the time, the id text, and the added and synced fields.
        val messageTime = LDChatConfig.getServerTime()
        return if (chat != null) {
            Message.newInstance(
                chat.convID,
                chat.visitorid,
                chat.chid,
                messageType,
                status,
                messageTime,
                LiveChatUtil.getString(messageTime),
                message,
                messageTime,
                messageTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )
        } else {
            null
        }
    }

    /**
     * The consent check runs first when it is required, with an empty text to restore on cancel.
     */
    override fun onDepartmentSelection(department: Department) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            askGdprConsentPopUp("") { _, _ ->
                setChatConsentAcceptedAndSyncConversation()
                startChat(department)
            }
        } else {
            startChat(department)
        }
    }

    /**
     * The chosen department is stored on the chat. Its name is added as the visitor's Text message
     * and sent as the form answer under the same id. Offline, or without a chat, only a toast
     * shows.
     */
    private fun startChat(department: Department) {
        if (DeviceConfig.isConnectedToInternet() && isNotNull(salesIQChat)) {
            if (isNotNull(chatViewHolder.msgEditText)) {
                hideKeyboard(chatViewHolder.msgEditText)
            }
            salesIQChat?.deptid = department.id
            salesIQChat?.departmentName = department.name
            CursorUtility.syncConversation(salesIQChat)
            val time = LDChatConfig.getServerTime()
            val message: Message = Message.newInstance(
                salesIQChat!!.convID,
                salesIQChat?.visitorid,
                salesIQChat!!.chid,
                Message.Type.Text,
                Message.Status.Sending,
                time,
                LiveChatUtil.getString(time),
                department.name,
                time,
                time,
                getAnnonID(),
                getVisitorName()
            )
            chatViewModel.addMessageAsync(message)
            val api = SendFormMessageAPI(salesIQChat, getAVUID(), department.name, message.id)
            api.setFormMessageAPIListener(this)
            api.start()
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the tapped text as the visitor's message, but the form API receives the selection as
     * "true" or "false".
     */
    override fun onCampaignSuggestionSelection(text: String, selection: Boolean) {
        if (DeviceConfig.isConnectedToInternet()) {
            if (isNotNull(chatViewHolder.msgEditText)) {
                hideKeyboard(chatViewHolder.msgEditText)
            }
            val time = LDChatConfig.getServerTime()
            val message = MessagesUtil.getNewMessageInstance(
                salesIQChat,
                text,
                time,
                getAnnonID(),
                getVisitorName(),
                "",
                Message.Type.Text,
                Message.Status.Sending
            )
            if (message != null) {
                chatViewModel.addMessageAsync(message)
            }

            // The answer goes to the stored proactive chat when a proactive form is running, and
            // otherwise to the temp chat, then the trigger chat.
            val chatId = DeviceConfig.getPreferences()?.getString("proactive_chid", null)
            var localClickChat: SalesIQChat? = null

            if (isNotNull(chatId) && isProActiveFormContextStarted()) {
                localClickChat = LiveChatUtil.getChat(chatId)
            }
            if (localClickChat == null) localClickChat = LiveChatUtil.getChat("temp_chid")
            if (localClickChat == null) localClickChat = LiveChatUtil.getChat("trigger_temp_chid")


            var api: SendFormMessageAPI? = null
            if (isNotNull(message) && isNotNull(message?.id)) {
                api = SendFormMessageAPI(
                    localClickChat,
                    getAVUID(),
                    selection.toString(),
                    message?.id!!
                )
            }
            api?.setFormMessageAPIListener(this)
            api?.start()
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Finishes a form. The chat is looked up by id, then as the temp and trigger chat. Status 7
     * joins proactively after consent. An unavailable department with waiting configured becomes a
     * missed conversation. A chat with a server id joins, and a temp chat starts with its stored
     * question.
     */
    override fun onFormComplete(chatId: String) {
        salesIQChat = LiveChatUtil.getChat(chatId)
        if (salesIQChat == null) salesIQChat = LiveChatUtil.getChat("temp_chid")
        if (salesIQChat == null) salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
        if (isNotNull(salesIQChat)) {
            val department = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
            if (salesIQChat?.status == 7)
                checkChatConsentAndCallJoinProactive(salesIQChat, LiveChatUtil.getChatConsentConfig())
            else if (!department.isAvailable && LiveChatUtil.getEmbedWaitingTime() > 0) {
                makeOfflineRequest(salesIQChat!!.chid)
            } else {
                if (isNotNull(salesIQChat?.chid) && !salesIQChat?.chid.equals("temp_chid", ignoreCase = true) && !salesIQChat?.chid.equals("trigger_temp_chid", ignoreCase = true)) {
                    makeJoinProactiveRequest(salesIQChat)
                } else {
                    checkGdprAndStartNewConversation(salesIQChat, chatViewModel.getQuestionBlocking(salesIQChat!!.chid), false)
                }
            }
        }
    }

    /**
     * The department name is sent as the form answer with an empty message id, and the queue
     * banner and menu are refreshed. Offline, only a toast shows.
     */
    override fun onFormDepartmentSelected(department: Department, chatId: String) {
        if (DeviceConfig.isConnectedToInternet()) {
            salesIQChat = LiveChatUtil.getChat(chatId)
            if (salesIQChat == null) salesIQChat = LiveChatUtil.getChat("temp_chid")
            if (salesIQChat == null) salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
            val api = SendFormMessageAPI(salesIQChat, getAVUID(), department.name, emptyString())
            api.setFormMessageAPIListener(this)
            api.start()
            refreshChatList()
        } else {
            Toast.makeText(
                context,
                R.string.livechat_common_nointernet,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Starts the end-chat countdown from the remaining time, multiplied by 1000 for the timer,
     * ticking every 1000 ms. When nothing remains, no new timer starts.
     */
    internal fun handleEndChatStartTimer(startTime: Long, endTime: Int) {
        if (LiveChatUtil.getTimeRemaining(startTime, endTime) > 0) {
            if (isNotNull(endChatTimer)) {
                endChatTimer?.cancel()
            }
            endChatTimer = EndChatTimer((LiveChatUtil.getTimeRemaining(startTime, endTime) * 1000).toLong(), 1000)
            endChatTimer?.addListener(this)
            endChatTimer?.start()
        }
    }

    /**
     * A negative remaining time calls onQueueFinish first, which schedules a restart 2000 ms later
     * with a fresh start time. Meanwhile the negative value becomes Long.MAX_VALUE, so the timer
     * shown now never runs out on its own.
     */
    private fun handleQueueTimer(startTime: Long, endTime: Int) {
        var timeRemaining = LiveChatUtil.getTimeRemaining(startTime, endTime).toLong()
        if (isNotNull(queueTimer)) {
            queueTimer?.cancel()
        }
        if (timeRemaining < 0) {
            onQueueFinish()
        }
        timeRemaining *= 1000
        if (timeRemaining < 0) {
            timeRemaining = Long.MAX_VALUE //infinity
        }
        queueTimer = QueueTimer(timeRemaining, 1000)
        queueTimer?.addListener(this)
        queueTimer?.start()
    }

    /**
     * Starts the waiting countdown; 45 remaining gives a 45 000 ms timer ticking every 1000 ms.
     * With nothing remaining, a chat that is not status 2 is reported as missed at once.
     */
    internal fun handleWaitingTimer(startTime: Long, endTime: Long) {
        val timeRemaining = LiveChatUtil.getTimeRemaining(startTime, LiveChatUtil.getInteger(endTime))
        if (isNotNull(waitingTimer)) {
            waitingTimer?.cancel()
        }
        if (timeRemaining > 0) {
            waitingTimer = ChatWaitingTimer((timeRemaining * 1000).toLong(), 1000)
            waitingTimer?.addListener(this)
            waitingTimer?.start()
        } else if (isNotNull(salesIQChat)) {
            if (salesIQChat?.status != 2) {
                val missedVisitor = MissedVisitor(salesIQChat?.visitorid, true)
                missedVisitor.request()
            }
        }
    }

    /**
     * Every edit recomputes the send button. A disconnected socket is reconnected. In a status 2
     * chat, the prediction loop is started once while predictedMessage is still empty.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        setSendInputButtonState(false)
        if (LiveChatAdapter.getStatus() != LiveChatAdapter.Status.CONNECTED) {
            LDChatConfig.connectToWMS()
        } else if (isNotNull(salesIQChat)) {
            if (salesIQChat?.status == 2 && predictedMessage.isEmpty() && isNotNull(predictHandler)) {
                predictHandler?.removeMessages(0)
                predictHandler?.sendEmptyMessage(0)
            }
        }
    }

    /**
     * Shows the mic when file sharing and voice messages are on and the input is empty, and the
     * send icon otherwise. The button accepts input when the mic is shown and enabled, or when
     * sending is allowed, unless forceDisable. Both a click and a touch listener are attached,
     * because clicks send text and touches record.
     */
    internal fun setSendInputButtonState(forceDisable: Boolean) {
        val canEnableSendButton = canEnableSendButton()
        val canEnableMic = canEnableMic()
        val canShowMic = canShowMic()
        if (canShowMic) {
            chatViewHolder.sendButton.setImageResource(R.drawable.salesiq_vector_mic)
            context?.let {
                val colorAttr = if (canEnableMic) R.attr.siq_chat_input_recordiconcolor else
                    R.attr.siq_chat_input_record_disabled_icon_color
                chatViewHolder.sendButton.drawable.setColorFilter(getColorAttribute(it, colorAttr), PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            context?.let {
                chatViewHolder.sendButton.setImageDrawable(
                    changeDrawableColor(
                        it,
                        R.drawable.salesiq_vector_send,
                        getColorAttribute(context, R.attr.siq_message_send_button_icon_color)
                    )
                )
            }
        }
        // && binds tighter than ||, so forceDisable blocks both cases.
        if (canShowMic && canEnableMic && !forceDisable || canEnableSendButton && !forceDisable) {
            chatViewHolder.sendLayout.setOnClickListener(this)
            chatViewHolder.sendLayout.setOnTouchListener(this)
            applySelectableItemBackground(chatViewHolder.sendLayout)
            chatViewHolder.sendButton.alpha = 1f
        } else {
            chatViewHolder.sendLayout.setOnClickListener(null)
            chatViewHolder.sendLayout.setOnTouchListener(null)
            chatViewHolder.sendLayout.setBackgroundResource(0)
            chatViewHolder.sendButton.alpha = 0.52f
        }
    }

    internal fun setActionButtonState() {
        if(canShowActionButton()) {
            // A zero width collapses the attachment button when file sharing is off.
            chatViewHolder.actionLayout.layoutParams.width = DeviceConfig.dpToPx(50f)
            val canEnable = canEnableActionButton()
            if (canEnable) {
                chatViewHolder.actionLayout.setOnClickListener(this)
                LiveChatUtil.applySelectableItemBackground(chatViewHolder.actionLayout)
                chatViewHolder.actionButton.alpha = 1.0f
            } else {
                chatViewHolder.actionLayout.setOnClickListener(null)
                chatViewHolder.actionLayout.isClickable = false
                chatViewHolder.actionLayout.setBackgroundResource(0)
                chatViewHolder.actionButton.alpha = 0.38f
            }
            if(isNotNull(context)) {
                val color =
                    if (canEnable) R.attr.siq_chat_input_attachment_iconcolor else R.attr.siq_chat_input_attachment_disabled_icon_color
                chatViewHolder.actionButton.drawable.setColorFilter(
                    ResourceUtil.getColorAttribute(
                        context,
                        color
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        } else {
            chatViewHolder.actionLayout.layoutParams.width = DeviceConfig.dpToPx(0f)
            chatViewHolder.actionLayout.setOnClickListener(null)
            chatViewHolder.actionLayout.isClickable = false
            chatViewHolder.actionLayout.setBackgroundResource(0)
        }
    }

    /**
     * Decides whether the typed text can be sent. Offline, never. With no chat, any non-blank text
     * with an anon id. Otherwise, text with an unlocked input may be sent unless the newest
     * message is a typing row, or is the visitor's own during a running form. In that case sending
     * is allowed only 30 000 ms after that message, and only while a form question is current.
     */
    private fun canEnableSendButton(): Boolean {
        return when {
            !DeviceConfig.isConnectedToInternet()-> {
                false
            }
            !isNotNull(salesIQChat) -> {
                isNotNull(LiveChatUtil.getAnnonID()) && chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty()
            }
            chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty() && !shouldHideInput() ->{
                val messages = chatViewModel.messagesStateFlow.value
                if (messages == null) {
                    true
                } else {
                    val message = messages.firstOrNull()
                    if (message == null) {
                        true
                    } else {
                        val annonID = LiveChatUtil.getAnnonID()
                        val isGuestID = isNotNull(annonID) && annonID.equals(
                            message.sender,
                            true
                        )

                        if ((LiveChatUtil.isFormContextStarted() && isGuestID) || message.isTyping == true) {
                            if(isGuestID && isNotNull(SalesIQCache.getCurrentSalesIQFormMessage())){
                                // A visitor answer with client time t allows the next send once
                                // server time passes t + 30000.
                                message.clientTime + 30000 < LDChatConfig.getServerTime()!!
                            }else{
                                false
                            }
                        } else {
                            true
                        }
                    }
                }
            }
            // With status 1 a non-empty message can be sent even while the input is hidden
            salesIQChat?.status == 1 -> {
                isNotNull(LiveChatUtil.getAnnonID()) && chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty()
            }
            else -> {
                false
            }
        }
    }

    /**
     * The mic follows the same rules as the attachment button.
     */
    private fun canEnableMic(): Boolean {
        return canEnableActionButton()
    }

    /**
     * Offline, the attachment button is off. Unless files may be the first message, it needs a
     * chat that is not status 3, 4, 6 or 7. It also stays off while the input is locked, while a
     * form runs without a visitor id, for a "temp_chid" chat, and while the newest row is a typing
     * row.
     */
    private fun canEnableActionButton(): Boolean {
        return if (DeviceConfig.isConnectedToInternet()) {
            val canEnable = if (!SalesIQCache.canAllowFileSharingAsFirstMessage()) {
                isNotNull(salesIQChat) && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 3 && salesIQChat?.status != 4
            } else {
                true
            }
            if (canEnable && !shouldHideInput()) {
                if ((isNull(salesIQChat?.visitorid) && LiveChatUtil.isFormContextStarted()) || isNotNull(salesIQChat) && "temp_chid".equals(salesIQChat?.chid, true)) {
                    false
                } else if (isNotNull(salesIQChat) && chatViewModel.messagesStateFlow.value?.firstOrNull()?.isTyping == true) {
                    false
                } else {
                    true
                }
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun canShowMic(): Boolean {
        return canShowActionButton() && isMessageEmpty() && LiveChatUtil.isVoiceMessageEnabled()
    }

    private fun canShowActionButton(): Boolean {
        return LiveChatUtil.isFileSharingEnabled()
    }

    /**
     * Text made only of spaces or control characters counts as empty.
     */
    private fun isMessageEmpty(): Boolean {
        val trimmedMessage = chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }
        return trimmedMessage.isEmpty()
    }

    /**
     * Starts recording into the cache dir. The file is "<start time>.mp3", or, when the chat has
     * an attender name, "Voice_message-" with the date, a 12-hour time and an AM/PM marker
     * followed by the quoted literal "_<start time>.mp3".
     */
    private fun startRecording() {
        recordStarted = true
        startRecordAudioTimer()
        recordingStartTime = LDChatConfig.getServerTime()
        var fileName = "$recordingStartTime.mp3"
        if(isNotNull(salesIQChat?.attenderName)){
            val dateFormat = SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'_$recordingStartTime.mp3'", Locale.ENGLISH)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = recordingStartTime!!
            fileName = "Voice_message-${dateFormat.format(calendar.time)}"
        }
        val file = File(ImageUtils.fileCache.cacheDir, fileName)
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                LiveChatUtil.log(e)
            }
        }
        recordAudioUri = Uri.fromFile(file)
        // The recorder draws its animation on recordAudioAnimView.
        wavAudioRecorder = WavAudioRecorder.getInstance(chatViewHolder.recordAudioAnimView, activity)
        wavAudioRecorder?.setOutputFile(file.absolutePath)
        wavAudioRecorder?.prepare()
        wavAudioRecorder?.setAnimate(true)
        wavAudioRecorder?.start()
    }

    /**
     * Stops the tick loop and releases the recorder. A second call only clears the flags, because
     * the recorder is already null.
     */
    private fun stopRecording() {
        stopRecordAudioTimer()
        recordStarted = false
        if (isNotNull(wavAudioRecorder)) {
            wavAudioRecorder?.stop()
            wavAudioRecorder?.release()
            wavAudioRecorder = null
        }
    }

    /**
     * Zero-duration scale animations return the record animation view to its normal size.
     */
    private fun resetRecordAudioView(){
        setSendInputButtonState(false)
        chatViewHolder.recordCancelLayout.x = 0f
        chatViewHolder.recordCancelLayout.alpha = 1f
        chatViewHolder.recordAudioParentView.visibility = View.GONE
        chatViewHolder.inputParentLayout.visibility = View.VISIBLE
        chatViewHolder.recordAudioAnimView.animate().scaleX(1f).setDuration(0).start()
        chatViewHolder.recordAudioAnimView.animate().scaleY(1f).setDuration(0).start()
    }

    /**
     * The first message starts the RecordAudioHandler loop, which then posts itself every 100 ms.
     */
    private fun startRecordAudioTimer() {
        recordAudioStartTime = System.currentTimeMillis()
        recordAudioProgress = 0
        recordAudioTimerStarted = true
        chatViewHolder.recordTimeView.text = ""
        recordAudioHandler?.sendEmptyMessage(0)
    }

    /**
     * Removing the pending message ends the tick loop. recordAudioProgress is kept, so ACTION_UP
     * can still measure the length.
     */
    private fun stopRecordAudioTimer() {
        recordAudioStartTime = 0
        recordAudioTimerStarted = false
        recordAudioHandler?.removeMessages(0)
    }

    private fun resetRecordAudioTimer() {
        recordAudioStartTime = 0
        recordAudioProgress = 0
        chatViewHolder.recordTimeView.text = ""
    }

    /**
     * Whole seconds recorded: 25 ticks of 100 ms give 2.
     */
    private fun getRecordAudioTimerCount(): Int {
        return (recordAudioProgress / 10)
    }

    /**
     * Confirms ending the chat. Online, any screenshot windows are removed, then a status 2 chat
     * is closed and any other chat is reported as missed (flag false), and the menu is rebuilt.
     * Offline, a toast shows.
     */
    private fun endChatConfirmation() {
        val confirmationMessage = getString(R.string.livechat_messages_endchat_confirmation)
        val colorSpan: ForegroundColorSpan = ForegroundColorSpan(
            ResourceUtil.getColorAttribute(
                context,
                android.R.attr.textColorPrimary
            )
        )
        val spannableString: SpannableStringBuilder = SpannableStringBuilder(confirmationMessage)
        spannableString.setSpan(colorSpan, 0, confirmationMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val alertDialogBuilder: AlertDialog.Builder? = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
        alertDialogBuilder?.setMessage(spannableString)
        alertDialogBuilder?.setPositiveButton(R.string.livechat_messages_option_endchat) { dialog, _ ->
            if (DeviceConfig.isConnectedToInternet()) {
                if (salesIQChat.isNotNull()) {
                    if (SystemUtil.istakescreenshot)
                        ZohoSalesIQ.getApplicationManager()?.removeAllScreenshotWindows()
                    if (salesIQChat?.status == 2) {
                        CloseChat().request(salesIQChat?.visitorid)
                    } else {
                        MissedVisitor(salesIQChat?.visitorid, false).request()
                    }
                }
                if (activity.isNotNull()) {
                    activity?.invalidateOptionsMenu()
                }
                dialog.dismiss()
            } else {
                Toast.makeText(
                    ZohoSalesIQ.getApplicationManager()?.currentActivity,
                    R.string.livechat_common_nointernet,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        alertDialogBuilder?.setNegativeButton(R.string.livechat_requestlog_negative_button) { dialog, which ->
            dialog.dismiss()
        }
        val alert: AlertDialog? = alertDialogBuilder?.create()
        alert?.setOnShowListener {
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ResourceUtil.getColorAttribute(
                    this.context,
                    R.attr.colorAccent
                )
            )
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ResourceUtil.getColorAttribute(
                    this.context,
                    R.attr.colorAccent
                )
            )
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(DeviceConfig.getRegularFont())
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(DeviceConfig.getRegularFont())
        }
        alert?.show()

        // android.R.id.message exists only after show(), so the font is set last. An absent view
        // returns early.
        val textView: TextView = alert?.findViewById(android.R.id.message) ?: return
        textView.setTypeface(DeviceConfig.getRegularFont())
    }

    /**
     * Saves non-blank input as the chat's draft and stores it. Blank input leaves an older draft
     * in place. Nothing is saved for a status 4 chat or while consent is still required.
     */
    private fun saveMessageDraft() {
        if (salesIQChat.isNotNull() && salesIQChat?.status != 4 && !LiveChatUtil.requireChatGDPRConsent()
        ) {
            val message: String = chatViewHolder.msgEditText.text.toString()
            if (message.trim { it <= ' ' }.isNotEmpty()) {
                salesIQChat?.draft = message
                CursorUtility.syncConversation(salesIQChat)
            }
        }
    }

    /**
     * Shown when a reply arrives while a form is running. OK closes the dialog and goes back.
     */
    private fun showFormAlertDialog() {
        val formMessage = getString(R.string.livechat_messages_form_alert_message)
        val alertDialogBuilder: AlertDialog.Builder? = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
        alertDialogBuilder?.setMessage(formMessage)
        alertDialogBuilder?.setPositiveButton(R.string.livechat_common_ok) { dialog, which ->
            dialog.dismiss()
            activity?.onBackPressed()
        }
        val alert: AlertDialog? = alertDialogBuilder?.create()
        alert?.setOnShowListener {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ResourceUtil.getColorAttribute(
                    this.context,
                    R.attr.colorAccent
                )
            )
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(DeviceConfig.getRegularFont())
        }
        alert?.show()

        val textView: TextView = alert?.findViewById(android.R.id.message) ?: return
        textView.setTypeface(DeviceConfig.getRegularFont())
    }

    /**
     * Builds the visitor's question for the fragment's chat, with the optional reply. If consent
     * config is 1 and consent is not stored, a consent dialog with configured or default texts
     * shows. Accepting adds the question, stores the chat, and starts it, or leaves it as missed
     * when the department is unavailable and waiting is configured. Without the dialog, the same
     * happens at once.
     */
    private fun checkChatConsentAndCallAddVisitor(
        chat: SalesIQChat?,
        message: String?,
        chatConsentConfig: Int,
        available: Boolean,
        reply: Message.RespondedMessage?
    ) {
        val chatGdprConsent = DeviceConfig.getPreferences()?.getBoolean("chat_gdpr_consent", false)
        var addLiveChatMsg: Message? = null
        // The question is built from the fragment's chat, while routing uses the chat parameter.
        val currentChat = salesIQChat
        if (currentChat != null) {
            val type = Message.Type.Question
            val addServerTime = LDChatConfig.getServerTime()
            addLiveChatMsg = Message.newInstance(
                currentChat.convID, currentChat.visitorid, currentChat.chid, type,
                Message.Status.Sending, addServerTime, LiveChatUtil.getString(
                    addServerTime
                ), message, addServerTime, addServerTime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), reply
            )
            if (chatConsentConfig == 1 && chatGdprConsent == false) {
                val gdprDialogBuilder: AlertDialog.Builder? = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                val inflater = activity?.layoutInflater
                val dialogView = inflater?.inflate(R.layout.siq_dialog_textview, null)
                gdprDialogBuilder?.setView(dialogView)
                gdprDialogBuilder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

                val consentMessageTextView: TextView? =
                    dialogView?.findViewById(R.id.siq_dialog_textview)
                consentMessageTextView?.typeface = DeviceConfig.getRegularFont()
                consentMessageTextView?.movementMethod = LinkMovementMethod.getInstance()
                var gdprChatConsentMessage = LiveChatUtil.getChatConsentContent()
                if (gdprChatConsentMessage.isNullOrEmpty()) gdprChatConsentMessage =
                    getString(R.string.livechat_gdpr_chatconsent)
                val gdprDocument = getString(R.string.livechat_gdpr_learnmore)
                val learnmore = " $gdprDocument"
                val consentSourceUrl = LiveChatUtil.getChatConsentPolicyUrl()
                if (TextUtils.isEmpty(consentSourceUrl)) consentMessageTextView?.text = gdprChatConsentMessage else {
                    val gdprConsentLearnmore =
                        SpannableString(gdprChatConsentMessage + learnmore)
                    // Opens the consent policy page when the "learn more" text is tapped
                    val clickableSpan: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consentSourceUrl)))
                        }
                    }
                    gdprConsentLearnmore.setSpan(
                        clickableSpan,
                        gdprChatConsentMessage.length + 1,
                        gdprConsentLearnmore.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    gdprConsentLearnmore.setSpan(
                        ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)),
                        gdprChatConsentMessage.length + 1,
                        gdprConsentLearnmore.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    consentMessageTextView?.text = gdprConsentLearnmore
                }

                var gdprChatConsentPositiveButtonContent =
                    LiveChatUtil.getChatConsentPositiveButtonContent()
                var gdprChatConsentNegativeButtonContent =
                    LiveChatUtil.getChatConsentNegativeButttonContent()
                if (gdprChatConsentPositiveButtonContent.isNullOrEmpty()) gdprChatConsentPositiveButtonContent =
                    activity?.getString(R.string.livechat_gdpr_chatconsent_accept)
                if (gdprChatConsentNegativeButtonContent.isNullOrEmpty()) gdprChatConsentNegativeButtonContent =
                    activity?.getString(R.string.livechat_gdpr_chatconsent_decline)
                gdprDialogBuilder?.setPositiveButton(gdprChatConsentPositiveButtonContent) { dialog, which ->
                    setChatConsentAcceptedAndSyncConversation()
                    chatViewModel.addMessageAsync(addLiveChatMsg!!)
                    CursorUtility.syncConversation(currentChat)
                    if (chat != null) {
                        if (!available && LiveChatUtil.getEmbedWaitingTime() > 0) {
                            makeOfflineRequest(chat.chid)
                        } else {
                            checkGdprAndStartNewConversation(chat, addLiveChatMsg!!, false)
                        }
                    }
                    refreshChatList()
                }
                // Cancelling or declining puts the text back into the input.
                gdprDialogBuilder?.setOnCancelListener {
                    setMessageInputFieldText(chatViewHolder.msgEditText, message)
                }
                gdprDialogBuilder?.setNegativeButton(gdprChatConsentNegativeButtonContent) { dialog, which ->
                    dialog.dismiss()
                    setMessageInputFieldText(chatViewHolder.msgEditText, message)
                }
                val gdprAlert: AlertDialog? = gdprDialogBuilder?.create()
                gdprAlert?.setOnShowListener {
                    gdprAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ResourceUtil.getColorAttribute(
                            this.context,
                            R.attr.colorAccent
                        )
                    )
                    gdprAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ResourceUtil.getColorAttribute(
                            this.context,
                            R.attr.colorAccent
                        )
                    )
                }
                gdprAlert?.show()
            } else {
                // Stored blocking, so the question is in the list before the conversation starts.
                chatViewModel.addMessageBlocking(addLiveChatMsg!!)
                refreshChatList()
                if (chat != null) {
                    if (!available && LiveChatUtil.getEmbedWaitingTime() > 0) {
                        makeOfflineRequest(chat.chid)
                    } else {
                        checkGdprAndStartNewConversation(chat, addLiveChatMsg!!, false)
                    }
                }
            }
        }
    }

  fun joinProactiveChat() {
    checkChatConsentAndCallJoinProactive(salesIQChat, LiveChatUtil.getChatConsentConfig())
  }

  /**
   * With consent config 1 and no stored consent, a consent dialog shows first. Accepting stores
   * the consent and joins. Declining puts the chat back in status 7 without a question. The status
   * and question change on the parameter, while the store call uses the fragment's salesIQChat
   * field, so both refer to the same row only when the field is passed in.
   */
  private fun checkChatConsentAndCallJoinProactive(salesIQChat: SalesIQChat?, chatConsentConfig: Int) {
    // GDPR chat consent
    val consentAccepted = DeviceConfig.getPreferences()?.getBoolean("chat_gdpr_consent", false)
    val consentDialog: AlertDialog?
    if (chatConsentConfig == 1 && consentAccepted == false) {
      val consentDialogBuilder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
      val consentDialogView = activity?.layoutInflater?.inflate(R.layout.siq_dialog_textview, null)
      consentDialogBuilder?.setView(consentDialogView)
      consentDialogBuilder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))
      val textView = consentDialogView?.findViewById<TextView>(R.id.siq_dialog_textview)
      textView?.movementMethod = LinkMovementMethod.getInstance()
      val consentMessage = getString(R.string.livechat_gdpr_chatconsent)
      val learnMoreMessage = getString(R.string.livechat_gdpr_learnmore)
      val chatConsentPolicyUrl: String? = LiveChatUtil.getChatConsentPolicyUrl()
      val spannableString: SpannableString
      if (TextUtils.isEmpty(chatConsentPolicyUrl)) {
        textView?.text = consentMessage
      } else {
        val clickableSpan = object : ClickableSpan() {
          override fun onClick(widget: View) {
            widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(chatConsentPolicyUrl)))
          }
        }
        spannableString = SpannableString("$consentMessage $learnMoreMessage")
        spannableString.setSpan(clickableSpan, consentMessage.length + 1, spannableString.length, Editable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)), consentMessage.length + 1, spannableString.length, Editable.SPAN_INCLUSIVE_INCLUSIVE)
        textView?.text = spannableString
      }
      consentDialogBuilder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { _, _ ->
        saveConsentAndJoinProactiveChat(salesIQChat)
      }
      consentDialogBuilder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, _ ->
        salesIQChat?.status = 7
        salesIQChat?.question = ""
        CursorUtility.syncConversation(this@ChatFragment.salesIQChat)
        dialog.dismiss()
      }
      consentDialog = consentDialogBuilder?.create()
      consentDialog?.setOnShowListener { _ ->
        consentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourceUtil.fetchAccentColor(context))
        consentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourceUtil.fetchAccentColor(context))
      }
      consentDialog?.show()
    } else {
      saveConsentAndJoinProactiveChat(salesIQChat)
    }
  }

  /**
   * Lets the host drop the conversation id, so the next initChatView reads the chat by its chat
   * id.
   */
  fun clearConversationId() {
    currentConversationId = null
  }

  private fun saveConsentAndJoinProactiveChat(salesIQChat: SalesIQChat?) {
    setChatConsentAcceptedAndSyncConversation()
    makeJoinProactiveRequest(salesIQChat)
  }

  /**
   * A generic one-button alert, themed through a ContextThemeWrapper. The positive button keeps
   * its text case, and the given listeners handle the click and the dismissal.
   */
  private fun showAlertDialog(content: String?, positiveButtonContent: String?, positiveButtonOnclickListener: DialogInterface.OnClickListener?, onDismissListener: DialogInterface.OnDismissListener?) {
    val context = if (context != null) ContextThemeWrapper(context, MobilistenAlertDialog.getAlertDialogTheme()) else null
    val builder = context?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
    val view = layoutInflater.inflate(R.layout.siq_dialog_textview, null)
    builder?.setView(view)
    val textView = view.findViewById<TextView>(R.id.siq_dialog_textview)!!
    textView.movementMethod = LinkMovementMethod.getInstance()
    textView.typeface = DeviceConfig.getRegularFont()
    textView.text = content
    textView.setTextColor(ResourceUtil.getColorAttribute(context, R.attr.siq_dialog_text_color))
    builder?.setPositiveButton(positiveButtonContent, positiveButtonOnclickListener)
    val dialog = builder?.create()
    dialog?.setOnShowListener { _ ->
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
      val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
      positiveButton.setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
      positiveButton.setAllCaps(false)
    }
    dialog?.setOnDismissListener(onDismissListener)
    dialog?.show()
  }

  /**
   * The locale is reapplied after a configuration change, and the list redrawn in that language.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    applyLocale()
    messagesAdapter?.notifyDataSetChanged()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancelling an already cancelled scope does nothing, so this is harmless after onDestroyView.
    mainThreadCoroutineScope.cancel()
    DeviceConfig.setChatUILive(false, "temp_chid")
  }

  /**
   * Clears the trigger-waiting chat and cancels its job and the view's scope (onCreateView makes a
   * new one). The receiver is unregistered only while an activity is attached.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    ConversationsUtil.setCurrentTriggerWaitingChat(null)
    botTriggerWaitingJob?.cancel()
    mainThreadCoroutineScope.cancel()
    if (activity != null) LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mobilistenBroadcastReceiver)
  }

  override fun afterTextChanged(s: Editable) {}

  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

  /** The no-internet strip (and the hand-off banner, which needs the connection) follow the network. */
  override fun onNetworkChange(isinternetconnected: Boolean) {
    if (view != null) {
      handleHandOffToOperatorBanner(chatViewModel.messagesStateFlow.value ?: emptyList())
      // The send button depends on the connection too, so it is recomputed.
      setSendInputButtonState(false)
    }
  }

  /**
   * Loads older messages when the list is scrolled to its oldest row. The last adapter position is
   * drawn at the top by the reversed layout.
   */
  inner class MessagesScrollListener : RecyclerView.OnScrollListener() {
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var lastVisibleItem = 0
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      super.onScrolled(recyclerView, dx, dy)
      totalItemCount = chatLinearLayoutManager?.itemCount ?: 0
      visibleItemCount = chatLinearLayoutManager?.childCount ?: 0
      lastVisibleItem = chatLinearLayoutManager?.findLastVisibleItemPosition() ?: 0
      // Sorted by server time, newest first, so lastOrNull is the oldest message, whose time marks
      // where the older page begins.
      val messagesList = chatViewModel.messagesStateFlow.value?.sortedByDescending { it.serverTime }
      val lastMessage = messagesList?.lastOrNull()
      // Syncing needs more data on the server, a chat the server knows, and the last position in
      // view: with 30 items, position 29. On top of that, either the top sync is incomplete and
      // the oldest message has a time and a sequence id that is unknown (-1) or above 1, or the
      // first sync hasn't been made yet.
      val shouldSyncMessagesDueToReachingEndOfList = chatViewModel.messagesSyncDataStateFlow.value.moreDataAvailable
          && (salesIQChat?.visitorid.isNotNull() || salesIQChat?.status == 7)
          && (lastVisibleItem == totalItemCount - 1)
          && (((chatViewModel.syncedMessageDataStateFlow.value).isTopSyncCompleted == false && lastMessage?.serverTime.isNotNull()
          && (lastMessage?.sequenceId ?: -1L).let { it == -1L || it > 1L }) || !isInitialMessageSyncCallMade)
      if (shouldSyncMessagesDueToReachingEndOfList) {
        chatViewModel.syncMessagesTranscript(
            salesIQChat?.convID,
            salesIQChat?.visitorid, salesIQChat!!.chid, salesIQChat?.rchatid, null, lastMessage?.serverTime,
            salesIQChat?.status == 7, !isInitialMessageSyncCallMade
        )
        isInitialMessageSyncCallMade = true
      }
    }
  }

  /**
   * Updates the recording clock every 100 ms while the timer runs, and ends the recording at
   * recordAudioCount.
   */
  private inner class RecordAudioHandler : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: android.os.Message) {
      if (recordAudioProgress <= recordAudioCount && recordAudioTimerStarted) {
        val text: String
        // The elapsed time is formatted as a Date. UTC keeps the local offset out of the minutes,
        // so 65 430 ms shows "1:05.430".
        val timezone = TimeZone.getTimeZone("UTC")
        val df = SimpleDateFormat("m:ss.SS", Locale.getDefault())
        df.timeZone = timezone
        text = df.format(Date(System.currentTimeMillis() - recordAudioStartTime))
        chatViewHolder.recordTimeView.text = text
        recordAudioProgress++
        recordAudioHandler?.sendEmptyMessageDelayed(0, 100)
      }
      // Once about 360 s have passed, a synthetic ACTION_UP goes through onTouch and sends the
      // recording.
      if (recordAudioProgress >= recordAudioCount) {
        try {
          val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0)
          chatViewHolder.sendLayout.dispatchTouchEvent(event)
        } catch (e: Exception) {
          LiveChatUtil.log(e)
        }
      }
    }
  }

  /**
   * Reports the typed text for prediction every 3 s. Without a chat it only waits, and the same
   * text (ignoring case) is not sent twice in a row.
   */
  private inner class PredictHandler : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: android.os.Message) {
      if (salesIQChat == null) {
        sendEmptyMessageDelayed(0, 3000)
        return
      }
      val message = chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }
      if (!predictedMessage.equals(message, ignoreCase = true)) {
        PredictMessageStatus(salesIQChat?.visitorid, message, LiveChatUtil.getSID(), salesIQChat?.chid).request()
        predictedMessage = message
      }
      sendEmptyMessageDelayed(0, 3000)
    }
  }
}
