package com.zoho.livechat.android

import android.content.Context
import android.content.pm.PackageManager

object AppStart {
    /**
     * On a device, ActivityThread creates every manifest <provider> before Application.onCreate.
     * Robolectric creates one lazily, on the first ContentResolver call for its authority, so tests
     * call this where they need the app's start.
     */
    fun installProviders(context: Context): List<String> {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        return info.providers.orEmpty().map { p ->
            context.contentResolver.acquireContentProviderClient(p.authority)!!.close()
            p.name
        }
    }
}
