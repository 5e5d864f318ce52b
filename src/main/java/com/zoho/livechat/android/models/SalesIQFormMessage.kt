package com.zoho.livechat.android.models

import com.google.gson.annotations.SerializedName

/**
 * The current step of a conversational form: the sender's display name ([dname]), the question ([msg])
 * and what the answer may be ([meta]).
 */
data class SalesIQFormMessage(
    @SerializedName("dname") val dname: String? = null,
    @SerializedName("msg") val msg: String? = null,
    @SerializedName("meta") val meta: SalesIQFormMessageMeta? = null,
)
