package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import androidx.core.app.ActivityCompat
import com.zoho.livechat.android.R
import com.zoho.livechat.android.api.MissedVisitor
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.CursorUtility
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
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.ktx.isNotNull
import java.io.File
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

/**
 * Chat screen fragment. Handles the end-chat and queue timers, the queue completion flow,
 * and the touch handling for the audio record button.
 */
class ChatFragment: BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {

    internal lateinit var chatViewHolder: ChatViewHolder
    internal var salesIQChat: SalesIQChat? = null

    private var recordStarted = false
    private var recordAudioUri: Uri? = null
    private var audioRecordTouchStartX: Int = 0
    private var audioRecordThresholdX: Int = 0
    private var wavAudioRecorder: WavAudioRecorder? = null

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Recording is only offered while the message box is empty. Otherwise false is returned so
        // the touch is not consumed here.
        if (isMessageEmpty()) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    activity?.let {
                        if (ActivityCompat.checkSelfPermission(
                                requireActivity(),
                                Manifest.permission.RECORD_AUDIO
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // When containsBlockPermission reports the microphone, a dialog is
                            // shown instead of the system request. Dismissing it reports
                            // RESULT_CANCELED under the same request code 305.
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
                            // The press is consumed without starting a recording until the
                            // permission is granted.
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
                    // The text input is hidden while the recording overlay is visible.
                    chatViewHolder.inputParentLayout.visibility = View.INVISIBLE
                    audioRecordTouchStartX = event.rawX.toInt()
                    // The cancel threshold is a quarter of the full display width, for example
                    // 1080 / 4 = 270 px.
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
                    // A positive difference means the finger is now left of where it went down.
                    var difference = (audioRecordTouchStartX - event.rawX).toInt()
                    if (((MobilistenUtil.isRtl() && difference < 0) || !MobilistenUtil.isRtl()) && difference > 0) {
                        chatViewHolder.recordCancelLayout.x = (-difference).toFloat()
                        // The cancel hint fades as the drag grows. With a 1080 px display the
                        // threshold is 270, so a 135 px drag gives alpha (270 - 135) / 270 = 0.5,
                        // and a drag of 270 px or more gives alpha ≤ 0 and cancels.
                        val alpha =
                            (audioRecordThresholdX - Math.abs(difference)).toFloat() / audioRecordThresholdX.toFloat()
                        // Swiped past the threshold or chat is closed: cancel the recording
                        if (alpha <= 0 || (salesIQChat.isNotNull() && salesIQChat?.status == 4)) {
                            // If no recording has started there is nothing to cancel, but the
                            // touch is still consumed.
                            if (!recordStarted) {
                                return true
                            }
                            // A vibration failure is only logged, and the cancellation still goes
                            // ahead.
                            try {
                                if (activity.isNotNull()) {
                                    val v =
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                        } else {
                                            requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                        }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // One 150 ms pulse at amplitude 10 on the 1–255 scale.
                                        v.vibrate(
                                            VibrationEffect.createOneShot(
                                                150,
                                                10
                                            )
                                        )
                                    } else {
                                        @Suppress("DEPRECATION")
                                        v.vibrate(150)
                                    }
                                }
                            } catch (e: Exception) {
                                LiveChatUtil.log(e)
                            }
                            stopRecording()
                            resetRecordAudioTimer()
                            val ev = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100,
                                MotionEvent.ACTION_UP,
                                0f,
                                0f,
                                0
                            )
                            // A synthetic ACTION_UP at (0, 0) is dispatched to sendLayout to end
                            // the press once the recording has been stopped and its timer reset.
                            chatViewHolder.sendLayout.dispatchTouchEvent(ev)
                            return true
                        }
                        chatViewHolder.recordCancelLayout.alpha = alpha
                    } else {
                        // A drag that is not leftward puts the cancel hint back in place at full
                        // opacity.
                        chatViewHolder.recordCancelLayout.x = 0f
                        chatViewHolder.recordCancelLayout.alpha = 1f
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Read before stopRecording() runs, so the check below sees whether recording
                    // had started before the stop.
                    val recordStarted = recordStarted
                    stopRecording()
                    // Presses shorter than one timer count are discarded. A chat whose status is 4
                    // at release also discards the recording.
                    if (recordStarted && getRecordAudioTimerCount() >= 1) {
                        if (salesIQChat.isNotNull() && salesIQChat?.status == 4) {
                            resetRecordAudioView()
                            resetRecordAudioTimer()
                            return true
                        }
                        var recordedFile: File? = null
                        if (recordAudioUri?.path.isNotNull()) {
                            recordedFile =
                                this@ChatFragment.recordAudioUri?.path?.let { File(it) }
                            // The recorded file is registered with the media scanner. The
                            // completion callback ignores the result.
                            MediaScannerConnection.scanFile(
                                activity,
                                arrayOf(recordedFile?.absolutePath),
                                null
                            ) { _, _ -> }
                        }
                        val mimetype =
                            MobilistenUtil.File.getMimeType(this@ChatFragment.recordAudioUri)
                        val name =
                            ImageUtils.getFileNameFromUri(this@ChatFragment.recordAudioUri)
                        // The display name is cut at its last "_", so "audio_1699" becomes
                        // "audio.mp3". A name with no "_" is kept whole.
                        val voiceRecordFileName = "${
                            name.substring(
                                0,
                                name.lastIndexOf("_").takeIf { it >= 0 } ?: name.length)
                        }.mp3"
                        try {
                            val time = LDChatConfig.getServerTime()
                            // The file is renamed in the same directory with the part after the
                            // last "_" replaced by the server time. For example, "audio_1.wav"
                            // with time 5000 becomes "audio_5000.mp3". With no recorded file, this
                            // is null, and shareFile gets a null file and length 0.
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

    override fun onFinish() {
        // Hides the end-chat timer banner once the countdown ends.
        chatViewHolder.timerLayout.visibility = View.GONE
    }

    override fun onWaitingTimerFinish() {
        // When the waiting timer expires, the visitor is reported through a MissedVisitor request
        // for this chat's visitor id.
        val missedVisitor = MissedVisitor(salesIQChat?.visitorid, true)
        missedVisitor.request()
    }

    override fun onTick(time: Int) {
        // A timerEndTime of 0 means no end-chat timer is set, so nothing is shown.
        if (salesIQChat.isNotNull() && salesIQChat?.timerEndTime != 0) {
            chatViewHolder.timerLayout.visibility = View.VISIBLE
            val whole = resources.getString(R.string.livechat_messages_endchattimer)
            // The resource must contain %1$s. After formatting, the number starts at that index,
            // so the span covers exactly the digits of time.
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

    override fun onQueueTick(timeMillis: Long) {
        val timerText: String
        val numberFormat = DecimalFormat("00")
        // For example, 3,725,000 ms gives hours 1, minutes 2 and seconds 5, shown as "01:02 h".
        // 65,000 ms gives "01:05 m", and 5,000 ms gives "05 s".
        val hours = (timeMillis / (1000 * 60 * 60))
        val minutes = (timeMillis / (1000 * 60)) % 60
        val seconds = (timeMillis / 1000) % 60
        var time = ""
        if (hours != 0.toLong()) {
            time += numberFormat.format(hours)
        }
        if (minutes != 0.toLong()) {
            if (hours != 0.toLong()) {
                time += ":"
            }
            time += numberFormat.format(minutes)
        }
        // Seconds are left out whenever hours are shown.
        if (seconds != 0.toLong() && hours == 0.toLong()) {
            if (minutes != 0.toLong()) {
                time += ":"
            }
            time += numberFormat.format(seconds)
        }

        val application = ZohoSalesIQ.getApplicationManager()?.application
        val context = application?.applicationContext
        if (hours != 0.toLong()) {
            timerText = "$time ${context?.getString(R.string.time_unit_hour_h)}"
        } else if (minutes != 0.toLong()) {
            timerText = "$time ${context?.getString(R.string.time_unit_minute_m)}"
        } else if (seconds != 0.toLong()) {
            timerText = "$time ${context?.getString(R.string.time_unit_second_s)}"
        } else {
            // Under one second, no unit applies and the banner is left unchanged.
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
            // The bold span goes on the first occurrence of timerText. The colour span assumes
            // timerText ends the formatted banner string.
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
     * When the queue estimate runs out, the banner shows "calculating" and the queue start is
     * reset to server time and synced. After 2000 ms the timer restarts with queuePosition ×
     * queueEndTime; for example, position 3 and 60000 give 180000.
     */
    override fun onQueueFinish() {
        chatViewHolder.queueTimerTextView.text =
            resources.getString(R.string.livechat_chat_queue_banner_calculating)
        salesIQChat?.queueStartTime =
            LDChatConfig.getServerTime()
        CursorUtility.syncConversation(salesIQChat)
        val timer = Timer()
        // TimerTask runs on the Timer's own thread, so the view work is posted with runOnUiThread.
        // It is skipped if the fragment has no activity or the chat is null by then.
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
}
