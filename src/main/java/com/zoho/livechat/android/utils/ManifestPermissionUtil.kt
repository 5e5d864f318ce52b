package com.zoho.livechat.android.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog

/**
 * Permissions the visitor denied for good ("don't ask again"): they are remembered in the module's
 * preferences (key "blocked_permissions"), and for them the app's settings are offered instead of the
 * system prompt, which would no longer show.
 */
object ManifestPermissionUtil {

    private const val BLOCKED_PERMISSIONS = "blocked_permissions"

    /**
     * Without preferences this is empty, so no permission counts as blocked.
     */
    private fun blockedPermissions(): Set<String> =
        DeviceConfig.getPreferences()?.getStringSet(BLOCKED_PERMISSIONS, null) ?: emptySet()

    /** Whether [permission] was denied for good. */
    @JvmStatic
    fun containsBlockPermission(permission: String): Boolean = permission in blockedPermissions()

    /** Remembers that [permission] was denied for good. */
    @JvmStatic
    fun addBlockPermission(permission: String) {
        // Without preferences nothing is remembered.
        DeviceConfig.getPreferences()?.edit {
            // A new set is written instead of adding to the stored one, because the set
            // preferences hand back must not be modified. Adding a permission already present
            // leaves the set unchanged.
            putStringSet(BLOCKED_PERMISSIONS, blockedPermissions() + permission)
        }
    }

    /**
     * Shows [message] (why the permission is needed and that it is granted in the app's settings) in a
     * dialog whose positive button opens the app's settings with [requestCode], so [activity] gets the
     * result under that code when the visitor comes back. Returns the dialog, already shown.
     */
    @JvmStatic
    fun getAlertDialog(activity: Activity?, requestCode: Int, message: String?): AlertDialog {
        // Throws IllegalStateException when there is no activity, so callers always get a dialog
        // or an exception.
        checkNotNull(activity) { "A permission dialog needs an activity" }
        return MobilistenAlertDialog.getAlertDialogBuilder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                // The settings screen opens before the dialog closes. The activity then receives
                // the result under requestCode.
                activity.startActivityForResult(settings, requestCode)
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
