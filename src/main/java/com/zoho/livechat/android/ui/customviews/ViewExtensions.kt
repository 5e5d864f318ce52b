package com.zoho.livechat.android.ui.customviews

import android.content.res.Resources

/** This many density-independent pixels in pixels, at the device's density. */
fun Int.dpToPx(): Float = this * Resources.getSystem().displayMetrics.density
