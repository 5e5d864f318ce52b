package com.zoho.livechat.android.modules.messages.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View
import androidx.fragment.app.Fragment
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * The "learn more" link of the chat consent dialog: opens the consent policy [url] in a browser
 * from [fragment]'s activity (the chat screen's). Does nothing without a URL or once the fragment is detached.
 */
class ChatConsentClickableSpan(private val url: String?, private val fragment: Fragment) : ClickableSpan() {
    override fun onClick(widget: View) {
        // With no URL there is nothing to open, so the tap is ignored.
        if (url.isNullOrEmpty()) return
        try {
            // activity is null once the fragment is detached, and then nothing opens.
            fragment.activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // When no app handles the URL, the tap only logs.
            LiveChatUtil.log(e)
        }
    }
}
