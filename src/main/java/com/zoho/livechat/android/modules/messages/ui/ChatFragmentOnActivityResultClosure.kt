/*
 * Handles an activity result by its request code, run as a suspending function on a coroutine
 * scope. A picked file goes to a confirm closure on the IO dispatcher. Permission results either
 * open the file chooser or the camera, or mark the permission as blocked when no rationale should
 * be shown. A captured photo is found and copied on IO and scanned into the media store. It is
 * then sent to a new-chat or reply handler when the chat is absent or has status 7 or 6, and
 * shared otherwise; a copy not below the size limit is deleted and a toast is shown.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.ktx.isNotNull

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the arguments of one activity result so the work can run later as a suspending function
 * value; each invoke call reads them as given.
 */
internal class ChatFragmentOnActivityResultClosure(
    private val requestCode: Int,
    private val resultCode: Int,
    private val fragment: ChatFragment,
    private val data: Intent?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (requestCode) {
            // picked file
            0 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The call suspends until the confirm closure finishes on the IO dispatcher,
                    // so the picked file is processed off the main thread.
                    withContext(Dispatchers.IO, ChatFragmentConfirmPickedFileClosure(data, fragment))
                }
            }

            // storage permission request for file upload
            301 -> {
                // The isNotNull check comes first because requireActivity throws when the fragment
                // has no activity.
                if (isNotNull(fragment.activity) && ActivityCompat.checkSelfPermission(
                        fragment.requireActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    try {
                        // Uses request code 0, the same code handled by the picked-file branch
                        // above.
                        fragment.activity?.startActivityForResult(
                            Intent.createChooser(
                                intent, "Select a File to Upload"
                            ), 0
                        )
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(
                            fragment.activity, "Please install a File Manager.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // On Android this returns false after a "don't ask again" denial, so the
                    // permission is recorded as blocked.
                    if (!fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ManifestPermissionUtil.addBlockPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                }
            }

            // camera permission request
            302 -> {
                if (isNotNull(fragment.activity) && ActivityCompat.checkSelfPermission(
                        fragment.requireActivity(),
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    fragment.takePicture()
                } else {
                    if (!fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        ManifestPermissionUtil.addBlockPermission(Manifest.permission.CAMERA)
                    }
                }
            }

            // captured camera image
            1 -> {
                // Returns early if the capture was cancelled or no camera image URI is stored.
                if (resultCode != Activity.RESULT_OK || !isNotNull(SalesIQCache.cameraimageuri)) {
                    return
                }

                fragment.activity?.contentResolver?.notifyChange(SalesIQCache.cameraimageuri, null)
                // The file is looked up on IO and may be null, so later uses of it go through safe
                // calls.
                val file: File? = withContext(Dispatchers.IO, ChatFragmentFindCameraPhotoFileClosure())
                MediaScannerConnection.scanFile(
                    fragment.context, arrayOf(file?.absolutePath),
                    null
                ) { _, _ -> }

                try {
                    val mimetype = MobilistenUtil.File.getMimeType(SalesIQCache.cameraimageuri)
                    val serverTime = LDChatConfig.getServerTime()
                    val filename = file?.name

                    // The AtomicReference holders let the IO closure hand back the copied file and
                    // its size; a null size is read as 0 below.
                    val sharedFile = AtomicReference<File?>()
                    val filesize = AtomicReference<Long?>(0L)
                    withContext(
                        Dispatchers.IO,
                        ChatFragmentCopyCameraPhotoClosure(sharedFile, file, filename, serverTime, filesize)
                    )

                    // upload size limit in bytes
                    if ((filesize.get() ?: 0L) < ChatViewModel.FILE_SIZE_LIMIT) {
                        // With no chat yet, the share-file question starts a new chat and the
                        // method returns without uploading the photo.
                        if (fragment.salesIQChat == null) {
                            val question =
                                fragment.getString(R.string.livechat_messages_sharefile_ques)
                            fragment.handleNewChatRequest(question)
                            fragment.refreshChatList()
                            fragment.handleBottomView()
                            return
                        } else if (fragment.salesIQChat != null && fragment.salesIQChat!!.status == 7) {
                            val question =
                                fragment.getString(R.string.livechat_messages_sharefile_ques)
                            fragment.handleProactiveReplyMessage(question)
                            fragment.refreshChatList()
                            fragment.handleBottomView()
                            return
                        } else if (fragment.salesIQChat != null && fragment.salesIQChat!!.status == 6) {
                            val question =
                                fragment.getString(R.string.livechat_messages_sharefile_ques)
                            fragment.handleTriggerReplyMessage(question)
                            fragment.refreshChatList()
                            fragment.handleBottomView()
                            return
                        } else {
                            fragment.handleBottomView()
                            // Only an existing chat with any other status reaches the upload; a
                            // null file name becomes an empty string and the server time is the
                            // message time.
                            fragment.shareFile(
                                file = sharedFile.get(),
                                mimetype = mimetype,
                                size = filesize.get() ?: 0L,
                                fileName = filename ?: "",
                                messageTime = serverTime
                            )
                        }
                    } else {
                        // A size equal to FILE_SIZE_LIMIT is not below it, so it lands here too:
                        // the copy is deleted and nothing is sent.
                        sharedFile.get()?.delete()
                        Toast.makeText(
                            ZohoSalesIQ.getApplicationManager()?.application,
                            R.string.mobilisten_file_upload_size_limit_exceeded,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    // Any exception from the copy or share steps is logged and not rethrown.
                    LiveChatUtil.log(e)
                }
            }
        }
    }
}
