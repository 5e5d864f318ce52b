package com.zoho.livechat.android.modules.messages.ui

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.OpenableColumns
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.documentfile.provider.DocumentFile
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.parser.SmileyParser
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.unEscapeHtml
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    internal var actionBar: ActionBar? = null
    internal var salesIQChat: SalesIQChat? = null
    /**
     * Must be initialized before shareConfirmation runs, or launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainThreadCoroutineScope: CoroutineScope

    companion object {

    }

    /**
     * Branches are checked in order and the first match wins, so a status 3 or 4 chat always shows
     * its question, even when an attender name is set.
     */
    fun setTitle() {
        if(salesIQChat?.status == 3 || salesIQChat?.status == 4) {
            val title = SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(salesIQChat?.question))
            if (isNotNull(salesIQChat?.visitid) && salesIQChat?.visitid?.isNotEmpty() == true) {
                // For example, visitid "42" and question "Hi" give "#42 | Hi".
                actionBar?.title = "#"+ salesIQChat?.visitid+" | "+title
            } else {
                actionBar?.title = title.toString()
            }

        } else if(LiveChatUtil.isFormContextStarted() && isNotNull(salesIQChat) && (salesIQChat?.status == 5 || salesIQChat?.status == 1) && (salesIQChat?.chid == "temp_chid" || salesIQChat?.chid == "trigger_temp_chid" || (salesIQChat?.chid.equals(DeviceConfig.getPreferences()?.getString("proactive_chid", ""), true) && LiveChatUtil.isProActiveFormContextStarted()))) {
            // Only for the placeholder chids, or the stored proactive chid while a proactive form
            // is active.
            actionBar?.setTitle(R.string.livechat_conversation_subtitle_waiting_details)
        } else if(isNotNull(salesIQChat) && (salesIQChat?.status == 1 || salesIQChat?.status == 5) && (salesIQChat?.attenderEmail == null || (isNotNull(salesIQChat?.attenderEmail) && salesIQChat?.attenderEmail?.isEmpty() == true)) && salesIQChat?.chid != "temp_chid" && salesIQChat?.chid != "trigger_temp_chid") {
            // Placeholder chids are excluded so they never fall into this branch.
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
     * Shows a full-screen preview over the activity window and calls shareFile with the same
     * stream only when send is tapped. Back just removes the overlay. Any failure while building
     * the preview is logged and no overlay appears.
     */
    private fun shareConfirmation(fileName: String, mimetype: String?, stream: InputStream, size: Long) {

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
                    imagePreview.findViewById<ZoomableImageView>(R.id.siq_imagepreview)
                val back = imagePreview.findViewById<ImageView>(R.id.siq_imgpreview_back)
                val send = imagePreview.findViewById<FrameLayout>(R.id.siq_imagepreview_send_layout)
                send.background = ResourceUtil.getBackgroundShape(
                    1,
                    ResourceUtil.getColorAttribute(
                        send.context, R.attr.siq_chat_screenshot_preview_icon_background_color
                    )
                )



                imagePreview.findViewById<ImageView>(R.id.siq_imagepreview_send_icon)
                    .setImageDrawable(
                        LiveChatUtil.changeDrawableColor(
                            send.context,
                            R.drawable.salesiq_vector_send,
                            Color.WHITE
                        )
                    )
                val title = imagePreview.findViewById<TextView>(R.id.siq_imgpreview_title)
                val font = DeviceConfig.getRegularFont()
                var customTypefaceSpan = CustomTypefaceSpan(font)
                var localizedName = SpannableString(title.context.getString(R.string.livechat_messages_sharescreenshot))
                localizedName.setSpan(customTypefaceSpan, 0, localizedName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                title.text = localizedName

                var file: File? = null
                // Captured once so the written file and the shared message get the same timestamp.
                val time = LDChatConfig.getServerTime()
                var drawable: Drawable? = null
                // A null mimetype counts as not an image.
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

                    // Writing the file and decoding it run off the main thread. If either fails,
                    // drawable keeps its previous value (null here), so the preview image is left
                    // empty rather than aborting the dialog.
                    withContext(Dispatchers.IO) {
                        drawable = try {
                            // Only images are written to a file here. For other types file stays
                            // null when shareFile is called, and the generic file icon is shown
                            // instead.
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
                // The overlay never takes key focus, and touches outside its bounds pass to
                // windows behind it. LAYOUT_IN_SCREEN lets it cover the whole screen, including
                // areas under system decorations.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                val wm = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                // If the window manager is unavailable, nothing is shown, and the listeners below
                // become no-ops.
                wm?.addView(imagePreview, params)
                back.setOnClickListener {
                    wm?.removeViewImmediate(imagePreview)
                }
                send.setOnClickListener {
                    // The overlay is removed before sharing starts, so a failing shareFile still
                    // closes the preview. Its error is only logged.
                    wm?.removeViewImmediate(imagePreview)

                    runCatching {
                        shareFile(stream, file, mimetype, size, fileName, time)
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
     * Returns the byte size, or -1 when it can't be found. DocumentFile is tried first. The
     * provider's OpenableColumns.SIZE is queried only when that file doesn't exist, is a
     * directory, or there is no context.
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
            // An empty cursor fails moveToFirst, so size stays -1.
            cursor?.takeIf {
                it.moveToFirst()
            }?.apply {
                size = getLong(getColumnIndex(OpenableColumns.SIZE))
            }
            // Closed whether or not a row was read.
            cursor?.close()
        }
        return size
    }
}
