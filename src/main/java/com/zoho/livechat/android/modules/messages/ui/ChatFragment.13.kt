package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface.OnDismissListener
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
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
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.fromJsonSafe
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {

    private lateinit var mainThreadCoroutineScope: CoroutineScope

    var salesIQChat: SalesIQChat? = null

    lateinit var chatViewHolder : ChatViewHolder

    private fun handlePreChatForm(trigger: Boolean) {
        // Clear message input
        chatViewHolder.msgEditText.setText("")

        // Get current form
        val currentFormMsg = SalesIQCache.getCurrentSalesIQFormMessage()

        // The form messages are stamped one second ahead of the current server time. With a server
        // time of 1700000, this is 1701000, used as the time, id and sync time, and the inline
        // form gets 1701001.
        val timestamp = LDChatConfig.getServerTime() + 1000

        // Meta of the current form message, with the input hidden
        val meta = currentFormMsg?.meta
            ?.let { MessagesUtil.getMessageMetaForForm(it) }
            ?.copy(hideInput = true)


        // salesIQChat must be set before this runs, because the !! on convID and chid throws
        // otherwise. The later null checks on it never change the outcome.
        var message = Message.newInstance(
            convID = salesIQChat!!.convID,
            visitorId = salesIQChat?.visitorid,
            chid = salesIQChat!!.chid,
            type = Message.Type.Text,
            status = Message.Status.Sent,
            time = timestamp,
            messageId = timestamp.toString(),
            text = currentFormMsg?.msg,
            addedAt = timestamp,
            messageSyncedAt = timestamp,
            null,
            null,
            meta = meta
        )

        if (currentFormMsg != null) {

            // The attender's name, id and bot flag are used only for a triggered form. Otherwise
            // the form's dname or the default introduction name is used.
            val attenderName = if (trigger && salesIQChat != null) salesIQChat?.attenderName else null
            val isBot = if (trigger && salesIQChat != null) salesIQChat!!.isBotAttender else false
            val sender = if (trigger && salesIQChat != null) salesIQChat?.attenderid else null

            // A missing, empty or whitespace-only sender falls back to "form_sender". The trim {
            // it <= ' ' } also strips control characters.
            val senderId = if (sender.isNullOrEmpty() || sender.trim { it <= ' ' }.isEmpty()) "form_sender" else sender
            val name = if (attenderName.isNullOrEmpty() || attenderName.trim { it <= ' ' }.isEmpty()) currentFormMsg.dname else attenderName
            val finalName = if (name.isNullOrEmpty() || name.trim { it <= ' ' }.isEmpty()) getString(R.string.livechat_messages_prechatform_introduction_name) else name

            // The form context is marked started unless the chat status is 7.
            if (salesIQChat == null || salesIQChat?.status != 7) {
                LiveChatUtil.setFormContextStarted()
            }
            message =
                message.copy(sender = senderId, senderName = finalName, isBotMsg = isBot)

            // Only a form message with suggestions or an input card is added. Any other current
            // form message adds nothing to the chat.
            if (currentFormMsg.meta?.suggestions != null) {
                // Add message to the chat
                chatViewModel.addMessageAsync(message, 3000)
            } else if (currentFormMsg.meta?.inputCard != null) {
                // Same as message, but acknowledgementKey also gets the timestamp.
                val inputMsg = message.copy(
                    type = Message.Type.Text,
                    messageId = timestamp.toString(),
                    acknowledgementKey = timestamp.toString(),
                    addedAt = timestamp,
                    messageSyncedAt = timestamp,
                    meta = meta
                )
                chatViewModel.addMessageAsync(inputMsg, 3000)
            }
        } else {

            LiveChatUtil.setFormContextStarted()
            val salesIQForm = SalesIQCache.getSalesIQForm()
            val attenderName = if (trigger && salesIQChat != null) salesIQChat?.attenderName else null
            val isBot = if (trigger && salesIQChat != null) salesIQChat!!.isBotAttender else false
            val sender = if (trigger && salesIQChat != null) salesIQChat?.attenderid else null

            val senderId = if (sender.isNullOrEmpty() || sender.trim { it <= ' ' }.isEmpty()) "form_sender" else sender
            val name = if (attenderName.isNullOrEmpty() || attenderName.trim { it <= ' ' }.isEmpty()) salesIQForm?.dname else attenderName
            val finalName = if (name.isNullOrEmpty() || name.trim { it <= ' ' }.isEmpty()) getString(R.string.livechat_messages_prechatform_introduction_name) else name



            // Meta that hides the input for the inline form
            val metaObject = JsonObject().apply {
                addProperty("hide_input", true)
            }

            val formMeta: Message.Meta? = gson.fromJsonSafe(metaObject, Message.Meta::class.java)


            // Greeting message: the form title, or the default greeting when it is blank
            val greetingMsg = if (salesIQForm?.title == null) {
                getString(R.string.livechat_messages_prechatform_introduction_greeting_message)
            } else {
                var msg = salesIQForm.title
                if (msg.trim { it <= ' ' }.isEmpty()) {
                    msg = getString(R.string.livechat_messages_prechatform_introduction_greeting_message)
                }

                msg
            }

            message = message.copy(
                sender = senderId,
                isBotMsg = isBot,
                senderName = finalName,
                status = Message.Status.Sent,
                text = greetingMsg
            )

            // One past the greeting's timestamp, so the inline form has its own message id and
            // sorts straight after the greeting.
            val inlineTimestamp = timestamp + 1L

            val inlineFormMsg = message.copy(
                type = Message.Type.InlineForm,
                messageId = inlineTimestamp.toString(),
                messageSyncedAt = inlineTimestamp,
                addedAt = inlineTimestamp,
                text = getString(R.string.livechat_messages_prechatform_inline_message),
                time = inlineTimestamp,
                meta = formMeta
            )

            // The order matters here: the greeting is followed by the inline form, and both are
            // synced together.
            val messages = mutableListOf(message, inlineFormMsg)
            chatViewModel.syncMessagesAsync(messages, 3)
        }
    }

    /**
     * The flag is cleared before sharing, so a repeated call does nothing. If sharing throws,
     * screenurl is kept but the flag stays false.
     */
    fun shareScreenshot() {
        try {
            if (SystemUtil.istakescreenshot && SystemUtil.screenurl != null) {
                SystemUtil.istakescreenshot = false
                val fileName = SystemUtil.screenurl.name
                val screeImage: File = ImageUtils.putImageInSdcard(SystemUtil.screenurl, fileName)
                shareFile(null, screeImage, "image/jpg", screeImage.length(), fileName)
                SystemUtil.screenurl = null
            }
        } catch (exp: java.lang.Exception) {
            LiveChatUtil.log(exp)
        }
    }

    /**
     * Runs on the IO dispatcher. Any old file with the same name is replaced by a new empty one
     * for the camera to write into.
     */
    internal fun takePicture() {
        mainThreadCoroutineScope.launch(Dispatchers.IO) {
            try {
                val intent = Intent("android.media.action.IMAGE_CAPTURE")
                val photo = ImageUtils.getFileFromDisk("photo_${LDChatConfig.getServerTime()}.jpg")
                if (photo.exists()) {
                    photo.delete()
                }
                photo.createNewFile()
                var photoUri: Uri? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    photoUri = context?.let {
                        FileProvider.getUriForFile(
                            it, context?.packageName.toString() + ".siqfileprovider", photo
                        )
                    }
                } else {
                    photoUri = Uri.fromFile(photo)
                }
                // Kept so the captured image can be found when the result for request code 1
                // arrives.
                SalesIQCache.cameraimageuri = photoUri
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                activity?.startActivityForResult(intent, 1)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    activity,
                    R.string.livechat_messages_camera_notopen,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: SecurityException) {
                // Camera permission denied. Show request permission dialog
                if (activity != null && ActivityCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    askCameraPermission()
                }
            } catch (exp: java.lang.Exception) {
                LiveChatUtil.log(exp)
            }
        }
    }

    private fun askCameraPermission() {
        if (activity != null) {
            // Blocked camera permission: show the alert dialog instead of requesting it
            if (ManifestPermissionUtil.containsBlockPermission(Manifest.permission.CAMERA)) {
                // Dismissing the blocked-permission dialog reports request code 302 as cancelled,
                // the same code the permission request uses.
                val listener: OnDismissListener = OnDismissListener {
                    onActivityResult(302, Activity.RESULT_CANCELED, null)
                }

                val alertDialog = ManifestPermissionUtil.getAlertDialog(
                    activity,
                    301,
                    activity?.getString(R.string.livechat_permission_camera)
                )

                alertDialog.setOnDismissListener(listener)
            } else {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf<String>(Manifest.permission.CAMERA),
                    302
                )
            }
        }
    }

}
