/*
 * Shows the file-size-exceeded dialog; its button closes the dialog and runs the permission check
 * that opens the file picker again.
 */
package com.zoho.livechat.android.modules.messages.ui

import kotlinx.coroutines.CoroutineScope

internal class ChatFragmentShowFileSizeExceededDialogClosure(
    private val fragment: ChatFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.showFileUploadSizeExceededDialog { dialog, _ ->
            dialog?.dismiss()
            fragment.verifyPermissionAndOpenFilePicker()
        }
    }
}
