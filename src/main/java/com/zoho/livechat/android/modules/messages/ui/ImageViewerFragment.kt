/*
 * Shows a chat's images full screen in a swipeable pager, with a toolbar that shares or downloads
 * the image on screen. onViewCreated puts most of the setup inside toolbar.post. That block reads
 * the chat id, message id, title, file name and time from the arguments, asks the activity-scoped
 * ImageViewerViewModel to load the chat's messages, and rebuilds the ImageAdapter on each
 * messagesFlow emission. onResume and onPause work as a pair: onResume registers a local broadcast
 * receiver and switches the window to translucent bars with the chat toolbar hidden, and onPause
 * undoes both. preventWindowLayoutChange keeps that window layout while a storage permission
 * dialog pauses the fragment, and onRequestPermissionsResult then saves currentFile.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.zoho.livechat.android.R
import com.zoho.livechat.android.image.MobilistenImageUtil
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.adapters.ImageAdapter
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.salesiqembed.ktx.changeStatusAndNavBarVisibility
import com.zoho.salesiqembed.ktx.formattedTime

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class ImageViewerFragment : BaseFragment() {
    private lateinit var adapter: ImageAdapter
    private lateinit var imagePager: ImagePager
    private lateinit var toolbar: Toolbar
    /**
     * Scoped to the activity, so the message list outlives this fragment's view and is shared with
     * any other user of the activity's provider.
     */
    private lateinit var viewModel: ImageViewerViewModel
    private var chatId = ""
    private var title: String? = ""
    /**
     * The file on the page now shown. The collector and onPageSelected keep it up to date, and
     * only the permission-result path reads it.
     */
    private var currentFile: File? = null
    /**
     * Name of the image that was tapped, taken from the arguments. It stays the same while the
     * user swipes and is used as the saved file name and for the extension.
     */
    private var currentFileName: String = ""
    private var currentFileMimeType: String = ""
    private var currentImageId: String = ""
    /**
     * Epoch milliseconds from the "time" argument. It is 0 when that argument is absent, and it
     * feeds the toolbar subtitle.
     */
    private var currentFileTime: Long = 0
    /**
     * Set just before the permission request so the onPause caused by the system dialog keeps
     * translucent bars and the hidden chat toolbar. onResume clears it again.
     */
    private var preventWindowLayoutChange = false
    /**
     * Registered in onResume and unregistered in onPause, both with !!. They therefore rely on
     * onViewCreated having created it first.
     */
    private var clickReceiver: BroadcastReceiver? = null
    /**
     * Runs on the main thread and is not tied to the lifecycle. onDestroyView cancels only its
     * children, so the same scope can serve a recreated view.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_image_viewer, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        viewModel =
            ViewModelProvider(requireActivity())[ImageViewerViewModel::class.java]
        // On API 28 and above, lets the window draw into the display cutout on its short edges.
        // The post block repeats this, and onDestroy sets it back to the default.
        if (SDK_INT >= Build.VERSION_CODES.P) {
            val lp: WindowManager.LayoutParams? =
                activity?.window?.attributes
            lp?.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            activity?.window?.attributes = lp
        }
        // The field survives view recreation, so the same receiver instance is reused rather than
        // a second one being created.
        if (clickReceiver == null) {
            clickReceiver = clickEventReceiver()
        }
        imagePager = view.findViewById(R.id.siq_imagepager)!!
        imagePager.setBackgroundColor(
            Color.BLACK,
        )
        // Hides the chat activity's own toolbar so only this viewer's toolbar shows. Hosts that
        // are not a ChatActivity skip this.
        activity?.let {
            (it as? ChatActivity)?.setToolBarVisibility(
                View.GONE,
            )
        }
        toolbar = view.findViewById(R.id.siq_chatimagesview_toolbar)!!
        // Runs after the toolbar is attached and laid out, so the window's visible frame already
        // accounts for the status bar. Argument parsing, loading and pager setup all happen in
        // this later pass.
        toolbar.post {
            if (SDK_INT >= Build.VERSION_CODES.P) {
                val lp: WindowManager.LayoutParams? =
                    activity?.window?.attributes
                lp?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                activity?.window?.attributes = lp
                // The top of the visible display frame is the space taken by the status bar. If
                // the frame starts at y = 80, the toolbar gets an 80 px top margin while the pager
                // stays edge to edge.
                val visibleFrame = Rect()
                activity?.window?.decorView?.getWindowVisibleDisplayFrame(
                    visibleFrame,
                )
                val top = visibleFrame.top
                val layoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.topMargin = top
                toolbar.layoutParams = layoutParams
            }
            context?.let {
                toolbar.navigationIcon = ResourcesCompat.getDrawable(
                    it.resources,
                    R.drawable.salesiq_vector_navigation_back,
                    it.theme,
                )
            }
            toolbar.setNavigationOnClickListener {
                onBackPressed()
            }
            toolbar.inflateMenu(R.menu.siq_menu_chat_imagepreview)
            // Tints the overflow icon white so it shows against the black pager background.
            toolbar.overflowIcon?.setColorFilter(
                PorterDuffColorFilter(
                    Color.WHITE,
                    PorterDuff.Mode.SRC_ATOP,
                ),
            )
            toolbar.setOnMenuItemClickListener {
                // Reads the list at click time and picks the item at the pager's current page, so
                // share and immediate save act on the image on screen.
                val imageList = viewModel.messagesFlow.value
                val file =
                    imageList[imagePager.currentItem].file
                // Keeps the leading dot: "photo.jpg" gives ".jpg". A name with no dot, such as
                // "photo", is passed whole. Only the share action uses this value.
                val extension =
                    if (currentFileName.contains(
                            ".",
                        )
                    ) {
                        currentFileName.substring(
                            currentFileName.lastIndexOf("."),
                        )
                    } else {
                        currentFileName
                    }
                when (it.itemId) {
                    R.id.share_image -> {
                        MobilistenImageUtil.shareImage(
                            requireContext(),
                            extension,
                            mimetype = null,
                            file = file,
                        )
                    }

                    // Without WRITE_EXTERNAL_STORAGE, this asks for it with request code 401 and
                    // leaves the save to onRequestPermissionsResult. With the permission already
                    // granted, it saves the current page's file at once.
                    R.id.download_image -> {
                        if (ContextCompat.checkSelfPermission(
                                requireContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            preventWindowLayoutChange = true
                            requestPermissions(
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                401,
                            )
                        } else if (ContextCompat.checkSelfPermission(
                                requireContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            MobilistenImageUtil.saveImage(
                                requireContext(),
                                mimeType = null,
                                currentFileName,
                                file = file,
                            )
                        }
                    }
                }
                // Returning false reports the menu click as not consumed.
                return@setOnMenuItemClickListener false
            }
            arguments?.let {
                // Missing string arguments fall back to "", except title, which may stay null.
                // getLong gives 0 when "time" is missing.
                chatId = it.getString("chat_id") ?: ""
                currentImageId = it.getString("message_id") ?: ""
                title = it.getString("display_name")
                currentFileName = it.getString("file_name") ?: ""
                currentFileTime = it.getLong("time")
                // Looks up the text after the last dot, so "photo.jpg" gives "jpg" and then
                // "image/jpeg". With no dot, lastIndexOf returns -1 and the whole name is looked
                // up. An unknown extension yields "".
                currentFileMimeType =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        currentFileName.substring(
                            currentFileName.lastIndexOf(".") + 1,
                        ),
                    )
                        ?: ""
            }
            // Loading starts before the collector is launched. The empty adapter gives the pager
            // something to show until the first emission replaces it.
            viewModel.loadMessages(chatId)
            adapter = ImageAdapter(requireActivity(), emptyList())
            imagePager.adapter = adapter
            // Every emission rebuilds the adapter from the new list, and currentFile is then
            // refreshed for the page the pager reports. onDestroyView cancels this collector.
            coroutineScope.launch {
                viewModel.messagesFlow.collect { imageItems ->
                    adapter = ImageAdapter(requireActivity(), imageItems)
                    imagePager.adapter = adapter
                    // The pager shows the tapped image, the one the title, date and file name describe.
                    imagePager.currentItem = imageItems.indexOfFirst { it.messageId == currentImageId }.coerceAtLeast(0)
                    currentFile = imageItems.getOrNull(imagePager.currentItem)?.file
                }
            }
            toolbar.title = title
            // Joins the tapped image's relative day and its formatted time, for example the
            // yesterday string followed by the time. The subtitle is not updated when the user
            // swipes.
            toolbar.subtitle =
                "${getDateDifference(currentFileTime)}, ${formattedTime(currentFileTime)}"
            imagePager.addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int,
                    ) {}

                    override fun onPageSelected(position: Int) {
                        // Keeps currentFile matched to swipes. A position past the end of the list
                        // gives null.
                        currentFile = viewModel.messagesFlow.value.getOrNull(position)?.file
                    }

                    override fun onPageScrollStateChanged(state: Int) {}
                },
            )
        }
    }

    override fun onNetworkChange(isinternetconnected: Boolean) {}

    /**
     * Pops the top back-stack entry at once. It returns false when the fragment is detached or
     * nothing can be popped.
     */
    override fun onBackPressed(): Boolean =
        activity?.let {
            it.supportFragmentManager.popBackStackImmediate()
        } ?: false

    override fun onResume() {
        super.onResume()
        // Cleared here, after the permission dialog closes, so the next real pause restores the
        // chat layout.
        preventWindowLayoutChange = false
        activity?.run {
            if (SDK_INT >= Build.VERSION_CODES.P) {
                requireActivity().window.addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                )
                requireActivity().window.addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                )
            }
            (this as? ChatActivity)?.setToolBarVisibility(
                View.GONE,
            )
            // Listens for local broadcasts with action "201" only while the fragment is resumed.
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(clickReceiver!!, IntentFilter("201"))
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.run {
            // Unregistering always happens, even during a permission request, so it stays paired
            // with the registration in onResume.
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(clickReceiver!!)
            // Restores the normal chat layout only on a real pause: it clears the translucent
            // flags, shows the chat toolbar, and shows the system bars again.
            if (!preventWindowLayoutChange) {
                if (SDK_INT >= Build.VERSION_CODES.P) {
                    activity?.window?.clearFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    )
                    activity?.window?.clearFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    )
                }
                (this as? ChatActivity)?.setToolBarVisibility(
                    View.VISIBLE,
                )
                changeStatusAndNavBarVisibility(activity, true)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Checks only the first permission and ignores the request code. A cancelled request with
        // empty arrays leaves permission null and does nothing. A matching permission with an
        // empty result leaves granted null, which shows the denial toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val permission = permissions.firstOrNull()
        var granted: Int? = null
        context?.let {
            if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                granted = grantResults.firstOrNull()
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        context,
                        resources.getString(R.string.livechat_permission_storagedenied),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    // Saves currentFile, which the collector and the page listener keep set to the
                    // page on screen, under the tapped image's name.
                    MobilistenImageUtil.saveImage(
                        context!!,
                        mimeType = null,
                        currentFileName,
                        file = currentFile,
                    )
                }
            }
        }
    }

    // Toggles the toolbar and system bars when the image is tapped
    private fun clickEventReceiver(): BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                // Switches between immersive and normal views. INVISIBLE keeps the toolbar's
                // layout space, so the pager does not shift when it toggles.
                if (toolbar.visibility == View.VISIBLE) {
                    changeStatusAndNavBarVisibility(activity, false)
                    toolbar.visibility = View.INVISIBLE
                } else {
                    changeStatusAndNavBarVisibility(activity, true)
                    toolbar.visibility = View.VISIBLE
                }
            }
        }

    /**
     * Compares the time with local midnight today and yesterday. A 10:00 message from today
     * returns the "today" string. A message at exactly today's midnight is not greater than today,
     * so it falls to the yesterday branch. Older messages are formatted as "MMM dd" within the
     * current year, or "MMM dd, yy" otherwise.
     */
    fun getDateDifference(messageTime: Long): String? {
        val today =
            getCalendarWithoutTime()
        val yesterday = getCalendarWithoutTime()
        var value: String? = null
        yesterday.add(Calendar.DATE, -1)
        // Reading resources throws when the fragment is not attached. In that case the
        // application's resources are used, and if both are missing, today and yesterday yield
        // null.
        val fragmentResources = try {
            resources
        } catch (e: Throwable) {
            null
        }
        if (messageTime > today.timeInMillis) {
            val res =
                (
                    fragmentResources
                        ?: MobilistenInitProvider.application()?.resources
                )
            if (res != null) {
                value = res.getString(R.string.livechat_day_today)
            }
        } else if (messageTime > yesterday.timeInMillis) {
            val res =
                (
                    fragmentResources
                        ?: MobilistenInitProvider.application()?.resources
                )
            if (res != null) {
                value = res.getString(R.string.livechat_day_yesterday)
            }
        } else {
            // Both times are formatted as a four-digit year in the default locale and converted to
            // Int, so only the years are compared.
            val sdf =
                SimpleDateFormat("yyyy", Locale.getDefault())
            val currentYear =
                sdf.format(System.currentTimeMillis()).toInt()
            val msgYear =
                sdf.format(messageTime).toInt()
            val dateFormat = if (currentYear == msgYear) {
                SimpleDateFormat("MMM dd", Locale.getDefault())
            } else {
                SimpleDateFormat("MMM dd, yy", Locale.getDefault())
            }
            value = dateFormat.format(messageTime)
        }
        return value
    }

    /**
     * Returns the current local date with its time fields zeroed, which is midnight in the default
     * time zone.
     */
    private fun getCalendarWithoutTime(): Calendar {
        val calendar =
            Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the messagesFlow collector so it no longer sets an adapter on the destroyed view's
        // pager.
        coroutineScope.coroutineContext.cancelChildren()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sets the cutout mode back to the default for the activity that stays after this viewer
        // is gone.
        if (SDK_INT >= Build.VERSION_CODES.P) {
            val lp: WindowManager.LayoutParams? =
                activity?.window?.attributes
            lp?.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            activity?.window?.attributes = lp
        }
    }
}
