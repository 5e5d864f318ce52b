package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.LiveChatUtil
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Makes the copy of the photo [file] that is shared (named after [fileName] and [serverTime], in the module's
 * media folder) and puts it and its size into [sharedFile] and [fileSize]; both stay as they are when the photo
 * can't be read.
 */
internal class ChatFragmentCopyCameraPhotoClosure(
    private val sharedFile: AtomicReference<File?>,
    private val file: File?,
    private val fileName: String?,
    private val serverTime: Long,
    private val fileSize: AtomicReference<Long?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no photo file on disk, both references keep their old values.
        if (file == null || !file.exists()) return
        try {
            // isImage true gives the copy a time-stamped name, so photos taken at different server
            // times don't overwrite each other. The input stream is closed after copying.
            val copy = file.inputStream().use { writeToFile(fileName ?: file.name, it, serverTime, true)?.getFile() }
            if (copy != null) {
                sharedFile.set(copy)
                // The size recorded is the copy's, not the original's.
                fileSize.set(copy.length())
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }
}
