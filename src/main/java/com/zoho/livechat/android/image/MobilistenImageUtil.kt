package com.zoho.livechat.android.image

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import java.io.File

/** Sharing and saving the images of a chat. */
object MobilistenImageUtil {

    /**
     * Offers [file] to other apps through the system chooser. The image is shared as a copy named with
     * [extension] (e.g. ".jpg") from the module's cache folder, so that the receiving app sees its type;
     * the type is [mimetype], or the one of [extension], or any image type.
     */
    @JvmStatic
    fun shareImage(context: Context, extension: String, mimetype: String?, file: File?) {
        // A null or missing file does nothing and logs nothing.
        if (file == null || !file.exists()) return
        // Any failure is logged, not thrown. This includes a failed copy, a folder the provider
        // does not expose, or no app able to receive.
        runCatching {
            // Accepts the extension with or without its dot: "jpg" and ".jpg" both give
            // "image.jpg".
            val suffix = if (extension.startsWith(".")) extension else ".$extension"
            // The copy always has the same name, so each share overwrites the previous copy
            // instead of adding to the cache.
            val shared = File(File(ImageUtils.fileCache.cacheDir, "shared").apply { mkdirs() }, "image$suffix")
            file.copyTo(shared, overwrite = true)
            // The authority is the package name plus ".siqfileprovider". getUriForFile throws if
            // no such provider covers the shared folder.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".siqfileprovider", shared)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimetype ?: mimeTypeOf(suffix) ?: "image/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant, the receiving app cannot read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, null)
            // Android refuses to start an activity from a non-Activity context unless it has a new
            // task.
            if (context !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }.onFailure { LiveChatUtil.log(it) }
    }

    /**
     * Copies [file] into the device's public Pictures as [fileName], of type [mimeType] (or the one of its
     * extension), where the gallery finds it.
     */
    @JvmStatic
    fun saveImage(context: Context, mimeType: String?, fileName: String, file: File?) {
        if (file == null || !file.exists()) return
        runCatching {
            val type = mimeType ?: mimeTypeOf(fileName) ?: "image/*"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, type)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                val uri = checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)) { "No gallery to save into" }
                checkNotNull(resolver.openOutputStream(uri)).use { output -> file.inputStream().use { it.copyTo(output) } }
            } else {
                @Suppress("DEPRECATION")
                val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
                val target = File(pictures, fileName)
                file.copyTo(target, overwrite = true)
                android.media.MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(type), null)
            }
        }.onFailure { LiveChatUtil.log(it) }
    }

    /**
     * For example, "photo.JPG" gives "jpg", then "image/jpeg". A name without a dot, or with an
     * unknown extension, gives null.
     */
    private fun mimeTypeOf(name: String): String? =
        name.substringAfterLast('.', "").lowercase().takeIf { it.isNotEmpty() }
            ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
}
