package com.zoho.livechat.android.modules.messages.ui

import android.graphics.PorterDuff
import android.net.Uri
import android.text.TextWatcher
import android.view.View
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ktx.KotlinExtensionsKt
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Holds the logic that decides when the action button, send button and mic are enabled or
// shown, and the code that starts, stops and resets audio recording.
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {
    lateinit var chatViewHolder: ChatViewHolder

    var salesIQChat: SalesIQChat? = null

    private var recordStarted: Boolean = false
    private var wavAudioRecorder: WavAudioRecorder? = null
    private var recordAudioUri: Uri? = null
    private var previousRecordedTime: Long? = null
    internal fun setActionButtonState() {
        if(canShowActionButton()) {
            // Width 50dp versus 0dp hides or shows the action slot without changing its
            // visibility.
            chatViewHolder.actionLayout.layoutParams.width = DeviceConfig.dpToPx(50f)
            val canEnable = canEnableActionButton()
            if (canEnable) {
                chatViewHolder.actionLayout.setOnClickListener(this@ChatFragment)
                LiveChatUtil.applySelectableItemBackground(chatViewHolder.actionLayout)
                chatViewHolder.actionButton.alpha = 1.0f
            } else {
                chatViewHolder.actionLayout.setOnClickListener(null)
                // View.setOnClickListener marks the view clickable even when given null, so
                // clickability is cleared afterwards.
                chatViewHolder.actionLayout.isClickable = false
                // Removes the selectable ripple applied when enabled, so the disabled button shows
                // no press feedback.
                chatViewHolder.actionLayout.setBackgroundResource(0)
                chatViewHolder.actionButton.alpha = 0.38f
            }
            // Context is null once the fragment is detached, so the tint is skipped then.
            if(KotlinExtensionsKt.isNotNull(context)) {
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
    private fun canEnableSendButton(): Boolean {
        return when {
            // Offline always disables send, whatever the text.
            !DeviceConfig.isConnectedToInternet()-> {
                false
            }
            !KotlinExtensionsKt.isNotNull(salesIQChat) -> {
                // With no chat yet, sending needs an anon ID and text that is not blank after
                // trimming spaces and control characters.
                KotlinExtensionsKt.isNotNull(LiveChatUtil.getAnnonID()) && chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty()
            }
            chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty() && !shouldHideInput() ->{
                val messages = getChatViewModel().messagesStateFlow.value
                if (messages == null) {
                    true
                } else {
                    // An empty list or null flow value allows sending, since there is no message
                    // to wait on.
                    val message = messages.firstOrNull()
                    if (message == null) {
                        true
                    } else {
                        val annonID = LiveChatUtil.getAnnonID()
                        val isGuestID = KotlinExtensionsKt.isNotNull(annonID) && annonID.equals(
                            message.sender,
                            true
                        )

                        // A guest message during a form, or a typing entry, blocks sending unless
                        // a form message is pending and the 30 s window has passed.
                        if ((LiveChatUtil.isFormContextStarted() && isGuestID) || message.isTyping == true) {
                            if(isGuestID && KotlinExtensionsKt.isNotNull(SalesIQCache.getCurrentSalesIQFormMessage())){
                                // Send unlocks only once the first message is more than 30000 ms
                                // (30 s) older than server time, e.g. clientTime 1000 enables at
                                // server time 31001 or later.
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
                KotlinExtensionsKt.isNotNull(LiveChatUtil.getAnnonID()) && chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty()
            }
            else -> {
                false
            }
        }
    }

    private fun canEnableMic(): Boolean {
        // The mic follows the same enable rules as the attachment button.
        return canEnableActionButton()
    }

    private fun canEnableActionButton(): Boolean {
        return if (DeviceConfig.isConnectedToInternet()) {
            val canEnable = if (!SalesIQCache.canAllowFileSharingAsFirstMessage()) {
                // Unless file sharing is allowed as the first message, a chat must exist and its
                // status must not be 3, 4, 6 or 7.
                KotlinExtensionsKt.isNotNull(salesIQChat) && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 3 && salesIQChat?.status != 4
            } else {
                true
            }
            if (canEnable && !shouldHideInput()) {
                // A chat still holding the "temp_chid" placeholder, or a form in progress with no
                // visitor ID, keeps the button disabled.
                if ((KotlinExtensionsKt.isNull(salesIQChat?.visitorid) && LiveChatUtil.isFormContextStarted()) || KotlinExtensionsKt.isNotNull(salesIQChat) && "temp_chid".equals(salesIQChat?.chid, true)) {
                    false
                } else if (KotlinExtensionsKt.isNotNull(salesIQChat) && getChatViewModel().messagesStateFlow.value?.firstOrNull()?.isTyping == true) {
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
        // The mic replaces the action button only while the input is empty.
        return canShowActionButton() && isMessageEmpty() && LiveChatUtil.isVoiceMessageEnabled()
    }

    private fun canShowActionButton(): Boolean {
        return LiveChatUtil.isFileSharingEnabled()
    }

    private fun isMessageEmpty(): Boolean {
        val trimmedMessage = chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }
        return trimmedMessage.isEmpty()
    }

    private fun startRecording() {
        recordStarted = true
        startRecordAudioTimer()
        previousRecordedTime = LDChatConfig.getServerTime()
        // Default name is the server time plus ".mp3", e.g. "12345.mp3".
        var mFileName = "$previousRecordedTime.mp3"
        if(KotlinExtensionsKt.isNotNull(salesIQChat?.attenderName)){
            // The quoted part is a literal, so the timestamp ends the formatted name; hh is
            // 12-hour time with an AM/PM marker.
            val dateFormat = SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'_$previousRecordedTime.mp3'", Locale.ENGLISH)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = previousRecordedTime!!
            mFileName = "Voice_message-${dateFormat.format(calendar.time)}"
        }
        val file = File(ImageUtils.fileCache.cacheDir, mFileName)
        if (!file.exists()) {
            // A failed create is only logged; the recorder is still given this path.
            try {
                file.createNewFile()
            } catch (e: IOException) {
                LiveChatUtil.log(e)
            }
        }
        recordAudioUri = Uri.fromFile(file)
        wavAudioRecorder = WavAudioRecorder.getInstance(chatViewHolder.recordAudioAnimView, activity)
        wavAudioRecorder?.setOutputFile(file.absolutePath)
        wavAudioRecorder?.prepare()
        wavAudioRecorder?.setAnimate(true)
        wavAudioRecorder?.start()
    }
    private fun stopRecording() {
        stopRecordAudioTimer()
        recordStarted = false
        if (KotlinExtensionsKt.isNotNull(wavAudioRecorder)) {
            wavAudioRecorder?.stop()
            wavAudioRecorder?.release()
            // Clearing the field makes a repeated stop a no-op and makes the next start fetch a
            // new instance.
            wavAudioRecorder = null
        }
    }

    private fun resetRecordAudioView(){
        setSendInputButtonState(false)
        // Undoes the swipe-to-cancel offset and fade.
        chatViewHolder.recordCancelLayout.x = 0f
        chatViewHolder.recordCancelLayout.alpha = 1f
        chatViewHolder.recordAudioParentView.visibility = View.GONE
        chatViewHolder.inputParentLayout.visibility = View.VISIBLE
        // Zero duration snaps the scale back at once.
        chatViewHolder.recordAudioAnimView.animate().scaleX(1f).setDuration(0).start()
        chatViewHolder.recordAudioAnimView.animate().scaleY(1f).setDuration(0).start()
    }
}
