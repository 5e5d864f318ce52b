package com.zoho.livechat.android.models

import androidx.annotation.DrawableRes

/**
 * One choice of the attachment menu: its [title] and its icon.
 */
data class SalesIQAttachmentDialog(val title: String, @DrawableRes val iconResID: Int)
