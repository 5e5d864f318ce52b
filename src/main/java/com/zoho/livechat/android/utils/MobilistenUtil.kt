package com.zoho.livechat.android.utils

import android.view.View
import com.zoho.livechat.android.provider.MobilistenInitProvider

object MobilistenUtil {

    /** Whether the application's current layout direction is right to left. */
    @JvmStatic
    fun isRtl(): Boolean =
        MobilistenInitProvider.application()?.resources?.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL
}
