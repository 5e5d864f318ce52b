package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.models.SalesIQAttachmentDialog
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.adapters.AttachmentDialogAdapter
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
	MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
	QueueTimerListener, ChatWaitingTimerListener {
	internal lateinit var chatViewHolder: ChatViewHolder

	private var fileShareAlertDialog: AlertDialog? = null

	private lateinit var mainThreadCoroutineScope: CoroutineScope

	internal var salesIQChat: SalesIQChat? = null

override fun onClick(v: View) {
		if (v === chatViewHolder.actionLayout) {

			if (LiveChatUtil.isFileSharingEnabled()) {
				val builder =activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

				val fileShareMenuAdapter = AttachmentDialogAdapter()

				if (LiveChatUtil.canShowScreenshotOption() && !SystemUtil.istakescreenshot) {
					fileShareMenuAdapter.add(SalesIQAttachmentDialog(getString(R.string.livechat_messages_option_takescreenshot), R.drawable.salesiq_vector_screenshot))
				}

				fileShareMenuAdapter.add(SalesIQAttachmentDialog(getString(R.string.livechat_messages_option_takephoto), R.drawable.salesiq_vector_camera))
				if (LiveChatUtil.showFileShare()) {
					fileShareMenuAdapter.add(SalesIQAttachmentDialog(getString(R.string.livechat_messages_option_sharefile), R.drawable.salesiq_vector_attach))
				}

				val recyclerView = RecyclerView(context)
				recyclerView.layoutParams = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
				)
				recyclerView.layoutManager = LinearLayoutManager(context)
				recyclerView.adapter=fileShareMenuAdapter
				builder?.setView(recyclerView)

				fileShareMenuAdapter.setDialogClickListener { index ->
					val fileShareDialog = fileShareMenuAdapter[index]
					// Options are matched by icon rather than by position, because the screenshot
					// and file entries are optional and would shift the indices.
					if (fileShareDialog.iconResID == R.drawable.salesiq_vector_screenshot) {
						if (SystemUtil.istakescreenshot) {
							ZohoSalesIQ.getApplicationManager()?.removeAllScreenshotWindows();
						} else {
							// Setting this flag first hides the screenshot option the next time
							// the menu opens.
							SystemUtil.istakescreenshot = true
							MessagesUtil.setScreenShotRequestedChatId(salesIQChat?.chid)
							if (isNotNull(activity)) {
								ZohoSalesIQ.getApplicationManager()?.onActivityResumed(requireActivity())
								LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", salesIQChat)
							}
						}
					} else if (fileShareDialog.iconResID == R.drawable.salesiq_vector_camera) {
						takePicture()
					} else if (fileShareDialog.iconResID == R.drawable.salesiq_vector_attach) {
						verifyPermissionAndOpenFilePicker()
					}
					// The menu closes after any choice, including when the icon matches none of
					// the options.
					fileShareAlertDialog?.dismiss()
				}
				// With no activity the builder is null, so no menu is created or shown.
				fileShareAlertDialog = builder?.create()
				fileShareAlertDialog?.show()
			}
		} else if (v === chatViewHolder.sendLayout) {
			ConversationsUtil.setCurrentTriggerWaitingChat(null)
			// Trimming `<= ' '` strips control characters as well as spaces. Input that is only
			// whitespace sends nothing.
			val enteredMessage: String = chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }
			if (enteredMessage.isEmpty()) {
				return
			}
			val siqForm=SalesIQCache.getSalesIQForm();
			val formMessage =SalesIQCache.getCurrentSalesIQFormMessage();
			// Treated as single-department when there is neither a form nor a form message, or
			// when either one has only one department.
			val singleDepartment = (formMessage == null && siqForm == null) || LiveChatUtil.hasOnlySingleDepartment(formMessage) || LiveChatUtil.hasOnlySingleDepartment(siqForm)

			// Without a form, or with a single department, the form and GDPR consent steps are
			// skipped.
			if (!LiveChatUtil.isFormEnabled() || singleDepartment) {
				handleSendButtonClickNoForm(enteredMessage)
			} else if (LiveChatUtil.requireChatGDPRConsent()) {
				// The message is sent only after consent is accepted. Cancelling or declining puts
				// the text back in the input field.
				askGdprConsentPopUp(enteredMessage, DialogInterface.OnClickListener { dialog, which ->
					setChatConsentAcceptedAndSyncConversation()
					handleSendButtonClick(enteredMessage)
				})
			} else {
				handleSendButtonClick(enteredMessage)
			}
		}
	}

	internal fun verifyPermissionAndOpenFilePicker() {
		mainThreadCoroutineScope.launch {
			if (isNotNull(activity) && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (ManifestPermissionUtil.containsBlockPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					val alertDialog: AlertDialog = ManifestPermissionUtil.getAlertDialog(
						activity,
						301,
						activity?.getString(R.string.livechat_permission_file)
					)
					// Closing the blocked-permission dialog is reported through `onActivityResult`
					// with the same request code 301 and `RESULT_CANCELED`, so it follows the
					// normal result path.
					alertDialog.setOnDismissListener {
						onActivityResult(301, Activity.RESULT_CANCELED, null)
					}
				} else {
					ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 301)
				}
			} else {
				val intent = Intent(Intent.ACTION_GET_CONTENT)
				intent.type = "*/*"
				intent.addCategory(Intent.CATEGORY_OPENABLE)
				try {
					withContext(Dispatchers.IO) {
						// Started from the activity with request code 0, so the picker result goes
						// to the activity's `onActivityResult`.
						activity?.startActivityForResult(
							Intent.createChooser(intent, "Select a File to Upload"),
							0
						)
					}
				} catch (ex: ActivityNotFoundException) {
					Toast.makeText(
						activity, "Please install a File Manager.",
						Toast.LENGTH_SHORT
					).show()
				}
			}
		}
	}

	private fun askGdprConsentPopUp(
		enteredMessage: String,
		positiveButtonClickListener: DialogInterface.OnClickListener,
	) {
		val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
		val inflater = activity?.layoutInflater
		val view = inflater?.inflate(R.layout.siq_dialog_textview, null)
		builder?.setView(view)
		builder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))
		val chatqDialogTextView: TextView? = view?.findViewById(R.id.siq_dialog_textview)
		chatqDialogTextView?.typeface = DeviceConfig.getRegularFont()
		chatqDialogTextView?.movementMethod = LinkMovementMethod.getInstance()
		val consentText = getString(R.string.livechat_gdpr_chatconsent)

		val learnMoreText = getString(R.string.livechat_gdpr_learnmore)
		val consentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
		if (TextUtils.isEmpty(consentPolicyUrl)) {
			chatqDialogTextView?.text = consentText
		} else {
			val commentText = "$consentText $learnMoreText"
			val ss = SpannableString(commentText)
			// Makes the "learn more" part open the consent policy page
			val clickableSpan = object : ClickableSpan() {
				override fun onClick(widget: View) {
					widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consentPolicyUrl)))
				}
			}
			// The span starts one past the consent text to skip the joining space. For example,
			// "Abc" plus "Learn" gives "Abc Learn", and the span covers 4..9, which is "Learn".
			ss.setSpan(
				clickableSpan,
				consentText.length + 1, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
			)
			// The accent colour uses the same range as the clickable span, so only the "learn
			// more" part is tinted.
			ss.setSpan(
				ForegroundColorSpan(
					ResourceUtil.fetchAccentColor(
						activity
					)
				), consentText.length + 1, ss.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
			)
			chatqDialogTextView?.text = ss
		}
		builder?.setOnCancelListener(DialogInterface.OnCancelListener {
			setMessageInputFieldText(chatViewHolder.msgEditText, enteredMessage)
		})
		builder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept, positiveButtonClickListener)
		builder?.setNegativeButton(
			R.string.livechat_gdpr_chatconsent_decline
		) { dialog, which ->
			setMessageInputFieldText(chatViewHolder.msgEditText, enteredMessage)
			dialog.dismiss()
		}
		val alert = builder?.create()
		if (alert != null) {
			// `getButton` returns the buttons only once the dialog is shown, so their colours are
			// set in the show listener.
			alert.setOnShowListener { dialog ->
				(alert.getButton(AlertDialog.BUTTON_NEGATIVE)).setTextColor(
					ResourceUtil.getColorAttribute(
						context, R.attr.colorAccent
					)
				)
				(alert.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(
					ResourceUtil.getColorAttribute(
						context, R.attr.colorAccent
					)
				)
			}
		}
		alert?.show()
	}


	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray,
	) {
		// A cancelled permission request can deliver empty arrays. The empty string then matches
		// neither permission, so the `&&` never reads `grantResults[0]` and the else branch runs.
		val permission = if (permissions.isNotEmpty()) permissions[0] else ""
		when (requestCode) {
			301 -> if (permission.equals(
					Manifest.permission.READ_EXTERNAL_STORAGE,
					ignoreCase = true
				) && grantResults[0] == PackageManager.PERMISSION_GRANTED
			) {
				// This repeats the picker launch from `verifyPermissionAndOpenFilePicker`, for the
				// case where storage permission was just granted.
				val intent = Intent(Intent.ACTION_GET_CONTENT)
				intent.type = "*/*"
				intent.addCategory(Intent.CATEGORY_OPENABLE)
				try {
					activity?.startActivityForResult(
						Intent.createChooser(intent, "Select a File to Upload"),
						0
					)
				} catch (ex: ActivityNotFoundException) {
					Toast.makeText(
						activity, "Please install a File Manager.",
						Toast.LENGTH_SHORT
					).show()
				}
			} else {
				// A denial with no rationale to show is recorded as blocked. The next attempt then
				// shows the settings dialog at `containsBlockPermission` instead of calling
				// `requestPermissions` again.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					ManifestPermissionUtil.addBlockPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
				}
			}
			// 302 is the camera request code. A grant retries `takePicture`, and a denial is
			// handled the same way as for storage.
			302 -> if (permission.equals(
					Manifest.permission.CAMERA,
					ignoreCase = true
				) && grantResults[0] == PackageManager.PERMISSION_GRANTED
			) {
				takePicture()
			} else {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
					ManifestPermissionUtil.addBlockPermission(Manifest.permission.CAMERA)
				}
			}
		}
	}
}
