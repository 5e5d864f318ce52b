package com.zoho.livechat.android.models

import com.google.gson.annotations.SerializedName

/**
 * The pre-chat form the server configures for the app: who greets the visitor ([dname]), the greeting
 * ([title]), whether it is asked as a conversation ("conversation") or as a traditional form ([formType]),
 * the visitor details it asks for ([fields], e.g. "name", "email", "phone", "department") and the
 * departments it offers ([departments], ids; null offers every valid department).
 */
data class SalesIQForm(
    @SerializedName("dname") val dname: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("form_type") val formType: String? = null,
    @SerializedName("fields") val fields: List<String>? = null,
    @SerializedName("departments") val departments: List<String>? = null,
)
