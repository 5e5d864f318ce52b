package com.zoho.livechat.android.modules.messages.ui

import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBar
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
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
import com.zoho.livechat.android.utils.AudioPlayer
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.salesiqembed.ktx.isNotNull
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener,
    ChatWaitingTimerListener {
    internal var actionBar: ActionBar? = null
    internal var currentChatId: String? = null
    internal var currentConversationId: String? = null

    private lateinit var mainThreadCoroutineScope: CoroutineScope

    internal var messagesAdapter: MessagesAdapter? = null
    internal var endChatTimer: EndChatTimer? = null
    internal var queueTimer: QueueTimer? = null
    internal var waitingTimer: ChatWaitingTimer? = null

    internal var salesIQChat: SalesIQChat? = null

    internal lateinit var chatViewHolder: ChatViewHolder
    private fun doOnResume() {
        mainThreadCoroutineScope.launch {
            refreshChatList()
            handleBottomView()
            DeviceConfig.setChatUILive(true)
            DeviceConfig.setChatUiOpening(false)
            DeviceConfig.getChatUIListener()?.onChatUIOpened(true)

            // Any status other than 4 marks the UI live for this chat id, or for "temp_chid" while
            // no chat is loaded.
            if (salesIQChat?.status != 4) {
                DeviceConfig.setChatUILive(true, if (isNotNull(salesIQChat)) salesIQChat?.chid else "temp_chid")
            }

            // Everything below needs a loaded chat.
            if (salesIQChat == null) return@launch
            readMessageInServerIfPossible()
            if (salesIQChat?.status != 4) {
                withContext(Dispatchers.IO) {
                    updateChatInBackground(this@ChatFragment)
                }
            }

            if (salesIQChat?.status == 2) {
                // The `!!` throws if an end-chat timer's times are missing.
                val timerStartTime = (salesIQChat?.timerStartTime)!!
                handleEndChatStartTimer(timerStartTime, salesIQChat?.timerEndTime!!)
            }

            if (salesIQChat?.status == 1 || salesIQChat?.status == 5 || salesIQChat?.status == 2) {
                if (salesIQChat?.canShowQueue() == true) {
                    val queueStartTime = (salesIQChat?.queueStartTime)!!
                    val queuePosition = (salesIQChat?.queuePosition)!!

                    // End time is the queue position times the per-position queue time, e.g.
                    // position 3 with a queueEndTime of 60 gives 180. requireNonNull throws if
                    // getInteger yields null.
                    val endTime = Objects.requireNonNull<Int>(
                        LiveChatUtil.getInteger(
                            queuePosition * salesIQChat?.queueEndTime!!
                        )
                    ).toInt()

                    handleQueueTimer(queueStartTime, endTime)
                } else if (salesIQChat?.status != 2
                    && salesIQChat?.waitingTimerStartTime!! > 0 &&
                    LiveChatUtil.getEmbedWaitingTime() > 0
                ) {
                    handleWaitingTimer(salesIQChat?.waitingTimerStartTime!!,
                        LiveChatUtil.getEmbedWaitingTime()
                    )
                }
            }

            val draft: String? = salesIQChat?.draft
            // Only a non-empty saved draft is put back into the input field. onPause saves the
            // draft again through saveMessageDraft.
            if (isNotNull(draft) && draft?.isNotEmpty() == true) {
                val messageEditText = this@ChatFragment.chatViewHolder.msgEditText
                setMessageInputFieldText(messageEditText, draft)
            }
            handleAppStatus()
        }
    }

    override fun onPause() {
        super.onPause()
        LiveChatUtil.hideKeyboard(this@ChatFragment.chatViewHolder.msgEditText)
        DeviceConfig.setChatUILive(false, "temp_chid")
        // Timers are cancelled on pause. doOnResume starts them again from the chat's stored start
        // times.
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

    internal suspend fun loadTriggeredChat() {
        withContext(Dispatchers.IO) {
            // The chat is read on the IO dispatcher. The adapter and ids are then set back in the
            // caller's context.
            salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        if (isNotNull(salesIQChat)) {
            messagesAdapter?.setSalesIQChat(salesIQChat)
            currentConversationId = salesIQChat?.convID
            currentChatId = salesIQChat?.chid
            chatViewModel.setAndRefreshCurrentConversationData(null, "trigger_temp_chid")
            // doOnResume runs only when a triggered chat exists.
            doOnResume()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps items from piling up each time the menu is rebuilt.
        menu.clear()
        try {
            // End Chat is offered only to a chat with a visitor id whose status is not 3, 4, 6 or
            // 7.
            if (isNotNull(salesIQChat) && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 4 && salesIQChat?.status != 3 && isNotNull(
                    salesIQChat?.visitorid
                )
            ) {
                val newFont = DeviceConfig.getRegularFont()
                val font = CustomTypefaceSpan(newFont)

                val endChat = SpannableString(context?.getString(R.string.livechat_messages_option_endchat))
                endChat.setSpan(font, 0, endChat.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                // Item id 2 is End Chat and id 1 is Email Transcript. onOptionsItemSelected
                // matches these same literal ids, so both places must change together.
                menu.add(0, 2, 0, endChat)
            } else if (isNotNull(salesIQChat) && salesIQChat?.status == 4) {
                val attender = LiveChatUtil.getString(salesIQChat?.attenderid)
                // Transcript email needs status 4, a non-empty attender, a visitor id and both
                // transcript settings enabled.
                if (attender.isNotEmpty() && !TextUtils.isEmpty(salesIQChat?.visitorid) && LiveChatUtil.isEmailTranscriptOptionEnabled() && LiveChatUtil.showEmailTranscript()) {
                    menu.add(0, 1, 0, R.string.livechat_messages_email_title)
                }
            }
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

        // share_image is consumed here without action.
        if (id == R.id.share_image) {
            return true
        }
        when (id) {
            2 -> {
                if (salesIQChat == null) {
                    var chid: String? = null
                    var convID: String? = null
                    if (isNotNull(arguments)) {
                        chid = arguments?.getString("chid", null)
                        convID = arguments?.getString("convID", null)
                    }
                    // If no chat is loaded yet, it is looked up from the fragment arguments,
                    // preferring convID over chid.
                    salesIQChat = if (isNotNull(convID)) LiveChatUtil.getChatFromConvID(convID) else LiveChatUtil.getChat(chid)
                }
                if (isNotNull(salesIQChat)) {
                    endChatConfirmation()
                }
                // The click is consumed even when no chat could be found.
                return true
            }

            1 -> {
                onEmailTranscriptClick()
                return true
            }
        }
        return false
    }

}
