package com.zoho.livechat.android.modules.messages.ui

import java.io.File

/**
 * One page of the image viewer: an image message of the chat and its downloaded file (null while the
 * image is not on the device). [ImageViewerViewModel.messagesFlow] emits these, ImageAdapter shows them.
 */
data class ImageMessageItem(
    val messageId: String,
    val file: File?,
    val fileName: String?,
    val displayName: String?,
    val time: Long,
)
