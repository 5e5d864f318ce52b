package com.zoho.livechat.android.modules.messages.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentTransaction
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.api.ReOpen
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.parser.SmileyParser
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ktx.fromJsonSafe
import com.zoho.salesiqembed.ktx.isNotNull
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Chat screen fragment: sends text messages, shares picked files, retries or cancels uploads,
 * opens image viewers and loads older transcript pages.
 */
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    private lateinit var chatViewHolder: ChatViewHolder
    private var salesIQChat : SalesIQChat? = null

    private lateinit var mainThreadCoroutineScope: CoroutineScope

    /**
     * Does nothing when the message is null. The list is scrolled to position 0 before the new
     * message is built and added.
     */
    private fun sendMessage(message : String, respondedMessage: Message.RespondedMessage? = null) {
        if(isNotNull(message)) {
            if(isNotNull(chatViewHolder.chatRecyclerView)) {
                chatViewHolder.chatRecyclerView.scrollToPosition(0)
            }

            val currentTimeMillis = LDChatConfig.getServerTime()

            // A reply carries the responded message twice: serialized as a JSON string under
            // "card_data" in meta, and as the typed field. Without a reply, meta stays null.
            val meta = if(respondedMessage != null) {
                fromJsonSafe(gson, JsonObject().also {
                    it.addProperty("card_data", gson.toJson(respondedMessage))
                }, Message.Meta::class.java)
            } else
                null

            // The factory may return null. In that case nothing is added or sent, but lastmsgtime
            // below is still updated.
            var userMessage = MessagesUtil.getNewMessageInstance(salesIQChat, message, currentTimeMillis, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())?.copy(
                meta = meta,
                respondedMessage = respondedMessage
            )

            if(isNotNull(userMessage)) {
                // The message is added to the view model before it is sent.
                chatViewModel.addMessageAsync(userMessage!!)
            }

            // Uses the same server time as the message, so the chat's last message time matches
            // its newest message.
            salesIQChat?.lastmsgtime = currentTimeMillis

            if(isNotNull(userMessage)) {
                sendMessage(salesIQChat, userMessage!!)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs on IO because opening the stream and reading its size may touch the disk or a
        // content provider.
        mainThreadCoroutineScope.launch(Dispatchers.IO) {
            // Shares the content picked by the user, if any
            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                val stream = getStream(uri)
                val mimeType = activity?.contentResolver?.getType(uri).orEmpty()
                val fileName = uri.lastPathSegment.orEmpty()
                // available() is the number of bytes readable without blocking, and it is used as
                // the file size. If the stream could not be opened, size is 0 and a null stream is
                // still passed on.
                val size = stream?.available()?.toLong() ?: 0L
                shareFile(stream = stream, mimetype = mimeType, size = size, fileName = fileName)
            }
        }
    }

    /**
     * Pass either a stream or a file. If no messageTime is given, the current server time is used.
     */
    private fun shareFile(stream: InputStream? = null, file: File? = null, mimetype: String, size: Long, fileName: String, messageTime: Long? = null, isVoiceNote: Boolean = false) {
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

    override fun onRetry(chatId : String, messageId: String) {
        chatViewModel.retrySendingMessage(chatId, messageId) {
            // A true result means the upload size limit was exceeded.
            if (it) {
                showFileUploadSizeExceededDialog()
            }
        }
    }

    override fun onCancelIconClick(chatId : String, messageId: String) {
        // The progress is cleared so the cancelled upload no longer shows an indicator.
        chatViewModel.updateMessageStatus(chatId, messageId, Message.Status.Failure)
        chatViewModel.updateMessageProgress(chatId, messageId, null)
    }

    override fun onLoadMoreClick(message: Message) {
        // Only syncs when a visitor id exists or the status is 7. The clicked message's server
        // time is the sync boundary.
        if((isNotNull(salesIQChat?.visitorid)) || salesIQChat?.status == 7) {
            chatViewModel.syncMessagesTranscript(salesIQChat?.convID, salesIQChat?.visitorid, salesIQChat!!.chid, salesIQChat?.rchatid, null, message.serverTime, salesIQChat?.status == 7, false, ChatViewModel.MessageSyncType.LoadMore)
        }
    }

    override fun onImageClick(imageView: ImageView, message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            var fragmentTransaction : FragmentTransaction? = null
            val imageViewerFragment = ImageViewerFragment()
            val bundle = Bundle()
            bundle.putString("chat_id", salesIQChat?.chid)
            bundle.putString("message_id", message.id)
            bundle.putLong("time", message.serverTime)
            // Senders starting with "$" are labelled with the localized "you" string. Other names
            // are unescaped and smiley-spanned, then flattened to plain text.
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
                // The viewer is added on top rather than replacing the chat. The class name serves
                // as both tag and back-stack name, so Back removes it.
                fragmentTransaction?.setReorderingAllowed(true)?.add(R.id.siq_articles_framelayout, imageViewerFragment, ImageViewerFragment::class.java.name)?.addToBackStack(ImageViewerFragment::class.java.name)?.commit()
            }
        }catch (e : Exception) { LiveChatUtil.log(e) }
    }

    override fun onReopenClick(chatId: String, message : String, questionId: String) {
        // This lambda's chatId shadows the method parameter of the same name.
        val reOpen = ReOpen(message, salesIQChat?.visitorid, questionId, salesIQChat?.chid) { chatId, code ->
            showErrorDialog(chatId, code)
        }
        reOpen.request()
    }

    override fun onBotCardImageClick(message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            val previousScreenIntent = Intent(context, ViewBotCardImageActivity :: class.java)
            previousScreenIntent.putExtra("IMAGEDNAME", SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            previousScreenIntent.putExtra("IMAGETIME", message.serverTime)
            previousScreenIntent.putExtra("IMAGEID", message.id)
            previousScreenIntent.putExtra("IMAGEURI", message.meta?.displayCard?.image)
            startActivity(previousScreenIntent)
        }catch (e : Throwable) { LiveChatUtil.log(e) }
    }

    override fun onCarouselBotCardImageClick(message: Message, position: Int) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            val previousScreenIntent = Intent(context, ViewBotCardImageActivity :: class.java)
            previousScreenIntent.putExtra("IMAGEDNAME", SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(message.displayName)).toString())
            previousScreenIntent.putExtra("IMAGETIME", message.serverTime)
            previousScreenIntent.putExtra("IMAGEID", message.id)
            // A position out of range throws, and the catch below logs it.
            previousScreenIntent.putExtra("IMAGEURI", message.meta?.displayCard?.elements?.get(position)?.image)
            previousScreenIntent.putExtra("position", position)
            previousScreenIntent.putExtra("id", message.meta?.displayCard?.elements?.get(position)?.id)
            startActivity(previousScreenIntent)
        }catch (e : Throwable) { LiveChatUtil.log(e) }
    }

    override fun onMessageFailedIconClick(message: Message, position: Int) {
        showStatusBottomSheet(message)
    }

    companion object {

    }
}
