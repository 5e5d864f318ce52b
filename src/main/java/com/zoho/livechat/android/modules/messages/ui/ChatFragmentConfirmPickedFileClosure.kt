package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent
import android.provider.OpenableColumns
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Previews the file the visitor picked ([data]'s URI) before it is shared: its name and size come from the
 * content provider. A file at or over the 50 MB upload limit is not shared; the size-limit dialog shows instead,
 * and its OK opens the picker again.
 */
internal class ChatFragmentConfirmPickedFileClosure(
    private val data: Intent?,
    private val fragment: ChatFragment,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val uri = data?.data ?: return
        val resolver = fragment.activity?.contentResolver ?: return
        var fileName: String? = null
        // -1 marks an unknown size; it is filled in from the stream below.
        var size = -1L
        try {
            // A provider may lack either column or fail the query. Name and size then stay
            // unknown, and the file still goes on.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // getColumnIndex gives -1 for a column that is absent.
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) fileName = cursor.getString(nameIndex)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
        val stream = fragment.getStream(uri) ?: return
        // Fallback size: the bytes the stream reports as readable without blocking.
        if (size < 0) size = stream.available().toLong()
        // A size equal to the limit counts as over, so 50_000_000 bytes is refused too.
        if (size >= ChatViewModel.FILE_SIZE_LIMIT) {
            // Closed here because shareConfirmation never receives this stream.
            stream.close()
            // The dialog is UI, so it is shown on Main.
            withContext(Dispatchers.Main, ChatFragmentShowFileSizeExceededDialogClosure(fragment))
            return
        }
        // The name falls back to the URI's last segment, e.g. ".../document/IMG_1.jpg" gives
        // "IMG_1.jpg". It is empty when that is missing too.
        fragment.shareConfirmation(
            fileName ?: uri.lastPathSegment?.substringAfterLast('/').orEmpty(),
            MobilistenUtil.File.getMimeType(uri),
            stream,
            size
        )
    }
}
