package com.zoho.livechat.android.modules.messages.ui

import android.content.ContentResolver
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.SalesIQCache
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The file of the photo just taken: takePicture gave the camera [SalesIQCache.cameraimageuri], a FileProvider
 * URI of a file in the module's media folder (or a file URI); null without a URI.
 */
internal class ChatFragmentFindCameraPhotoFileClosure : suspend (CoroutineScope) -> File? {

    override suspend fun invoke(scope: CoroutineScope): File? {
        val uri = SalesIQCache.cameraimageuri ?: return null
        // A file URI carries the path itself.
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            uri.path?.let { File(it) }
        } else {
            // A content URI only names the file, so its last segment is looked up in the media
            // folder. For example, ".../media/photo.jpg" gives "photo.jpg".
            uri.lastPathSegment?.substringAfterLast('/')?.let { ImageUtils.getFileFromDisk(it) }
        }
    }
}
