package com.zoho.livechat.android.modules.common.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.R

/**
 * The module's alert dialogs, in the Material Components alert dialog theme (the module's theme is a
 * Material Components one) laid over the screen's theme.
 */
object MobilistenAlertDialog {
    /** The theme overlay of the module's alert dialogs. */
    @JvmStatic
    @StyleRes
    fun getAlertDialogTheme(): Int = R.style.ThemeOverlay_MaterialComponents_Dialog_Alert

    /** A builder of an alert dialog in the module's theme. */
    @JvmStatic
    fun getAlertDialogBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context, getAlertDialogTheme())

    /**
     * Shows [message] with one button, [positiveButtonText], which runs
     * [positiveButtonOnClickListener] (if any) and closes the dialog.
     */
    @JvmStatic
    fun displayAlertDialog(
        context: Context,
        message: String,
        positiveButtonText: String,
        positiveButtonOnClickListener: DialogInterface.OnClickListener? = null,
    ) {
        // The context must be able to show a window (an Activity). The button closes the dialog
        // even when the listener is null.
        getAlertDialogBuilder(context)
            .setMessage(message)
            .setPositiveButton(positiveButtonText, positiveButtonOnClickListener)
            .show()
    }
}
