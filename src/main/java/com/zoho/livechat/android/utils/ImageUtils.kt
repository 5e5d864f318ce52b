package com.zoho.livechat.android.utils

import android.net.Uri
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File

/**
 * Files of the module: the media folder that holds photos, screenshots and shared files
 * (`<files dir>/mobilisten`), and the cache folder for voice recordings (`<cache dir>/mobilisten`). Both are
 * served to other apps by the module's FileProvider ("<package>.siqfileprovider").
 */
object ImageUtils {

    /**
     * Both folders use this name, under different parents.
     */
    private const val FOLDER = "mobilisten"

    /** The module's cache folder. */
    class FileCache internal constructor() {
        /** `<cache dir>/mobilisten`, created when missing. */
        val cacheDir: File
            get() = File(application().cacheDir, FOLDER).apply { mkdirs() }
    }

    /**
     * One instance for the module. Its folder is resolved on every read, so a cleared cache folder
     * is made again.
     */
    @JvmField
    val fileCache = FileCache()

    /**
     * Throws IllegalStateException when called before MobilistenInitProvider knows the
     * application.
     */
    private fun application() = checkNotNull(MobilistenInitProvider.application()) { "The application is not known yet" }

    /**
     * mkdirs on every call recreates the folder if it was removed; an existing folder is left as
     * it is.
     */
    private fun mediaDir(): File = File(application().filesDir, FOLDER).apply { mkdirs() }

    /** The file [name] in the module's media folder, whether it exists or not. */
    @JvmStatic
    fun getFileFromDisk(name: String): File = File(mediaDir(), name)

    /** Copies the image [src] into the module's media folder as [fileName] and returns the copy. */
    @JvmStatic
    fun putImageInSdcard(src: File, fileName: String): File {
        val target = getFileFromDisk(fileName)
        // Copying a file onto itself with overwrite would delete it before reading it. Canonical
        // paths also catch the same file reached by another path.
        if (src.canonicalPath != target.canonicalPath) {
            src.copyTo(target, overwrite = true)
        }
        return target
    }

    /** The name of the file [uri] points at, without its extension, e.g. "audio_1699" for ".../audio_1699.wav"; "" for null. */
    @JvmStatic
    fun getFileNameFromUri(uri: Uri?): String {
        // Only the last path segment is used. The dot split keeps everything before the last dot,
        // e.g. "voice.1.wav" gives "voice.1"; a name without a dot is kept whole.
        val name = uri?.lastPathSegment?.substringAfterLast('/') ?: return ""
        return name.substringBeforeLast('.')
    }

    /** The size of an image of [width] by [height] pixels, as an attachment carries it. */
    @JvmStatic
    fun getDimensions(width: Int, height: Int): Message.Attachment.Dimension = Message.Attachment.Dimension(width, height)
}
