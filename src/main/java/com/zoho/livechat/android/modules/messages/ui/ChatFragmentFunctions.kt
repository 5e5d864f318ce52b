package com.zoho.livechat.android.modules.messages.ui

import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.flow.FlowCollector

/** A file that [writeToFile] wrote. */
class WrittenFile(private val file: File) {
    fun getFile(): File = file
}

/**
 * Writes [stream] into the module's media folder and returns the file; null when it can't be written. A file
 * keeps its name [fileName] (with [time] added when the name is taken); an image ([isImage]), whose name tells
 * nothing, always gets [time] in its name, e.g. "image_1700000000000.jpg".
 */
fun writeToFile(fileName: String, stream: InputStream, time: Long, isImage: Boolean): WrittenFile? = try {
    // Only the part after the last slash is used as the name. An empty result becomes "file".
    val safeName = fileName.substringAfterLast('/').ifEmpty { "file" }
    val base = safeName.substringBeforeLast('.')
    val extension = safeName.substringAfterLast('.', "")
    // Example: "a.pdf" at time 5 gives "a_5.pdf", and "notes" gives "notes_5".
    val timedName = if (extension.isEmpty()) "${base}_$time" else "${base}_$time.$extension"
    val plain = ImageUtils.getFileFromDisk(safeName)
    // A non-image never overwrites an existing file of the same name; it takes the timed name
    // instead.
    val file = if (isImage || plain.exists()) ImageUtils.getFileFromDisk(timedName) else plain
    // [stream] is not closed here; the callers close it.
    file.outputStream().use { stream.copyTo(it) }
    WrittenFile(file)
} catch (e: Exception) {
    // Any failure, such as an unwritable folder, yields null.
    LiveChatUtil.log(e)
    null
}

/**
 * Posts the visitor's request log [log] into the shown chat as a message, while an operator attends it (status
 * 2); otherwise nothing is sent.
 */
internal fun sendRequestLog(fragment: ChatFragment, log: String) {
    val chat = fragment.salesIQChat ?: return
    val visitorId = chat.visitorid
    // Only a chat with status 2 and a visitor id gets the log. An empty log is dropped.
    if (chat.status != 2 || visitorId == null || log.isEmpty()) return
    val message = MessagesUtil.getNewMessageInstance(
        chat, log, LDChatConfig.getServerTime(), LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName()
    ) ?: return
    // Stored first, so the message shows before the send's status updates reach it.
    fragment.chatViewModel.addMessageAsync(message)
    fragment.chatViewModel.sendMessage(
        chat.convID, chat.chid, visitorId, message.message, message.messageType, message.id, null, null, null
    )
}

/** Shows the progress of the files being sent on their rows of the shown chat's list. */
internal fun messageProgressCollector(fragment: ChatFragment): FlowCollector<Map<String, Int>> {
    // The last map applied, so only rows whose percent changed are redrawn.
    var shown: Map<String, Int> = emptyMap()
    // With no view or adapter, the update is skipped and [shown] is kept. The next emission then
    // compares against the older state.
    return FlowCollector { progress ->
        val adapter = fragment.view?.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)?.adapter as? MessagesAdapter
            ?: return@FlowCollector
        (shown.keys - progress.keys).forEach { adapter.updateProgress(it, null) }
        // Ids missing from the new map were cleared just above. A percent equal to the last one
        // shown is skipped.
        progress.forEach { (messageId, percent) ->
            if (shown[messageId] != percent) adapter.updateProgress(messageId, percent)
        }
        shown = progress
    }
}

/**
 * The shown chat is now read: its unread count is cleared and the app's badge updated (not while the visitor's
 * chat consent is pending, as onBackPressed does).
 */
internal suspend fun updateChatInBackground(fragment: ChatFragment) {
    val chat = fragment.salesIQChat ?: return
    // While chat consent is pending, the chat is not counted as read.
    if (!LiveChatUtil.requireChatGDPRConsent()) {
        // The count is zeroed before the badge count is read, so the badge no longer includes this
        // chat.
        fragment.chatViewModel.updateUnreadCount(chat.chid, 0)
        LiveChatUtil.updateBadgeListener(ZohoLiveChat.Notification.getBadgeCount())
    }
}
