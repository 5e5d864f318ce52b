/*
 * Opens a chooser for the given intent from the fragment's activity with request code 0, and
 * returns null when the fragment has no activity.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent

import kotlinx.coroutines.CoroutineScope

internal class ChatFragmentOpenFilePickerClosure(
    private val fragment: ChatFragment,
    private val intent: Intent
) : suspend (CoroutineScope) -> Unit? {

    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return fragment.activity?.let { it.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0) }
    }
}
