package com.zoho.livechat.android.modules.common

import com.google.gson.Gson

/** Objects shared by the module's data layer. */
object DataModule {

    /** The one Gson of the module. */
    @JvmStatic
    val gson: Gson by lazy { Gson() }
}
