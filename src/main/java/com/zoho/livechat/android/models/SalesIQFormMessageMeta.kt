package com.zoho.livechat.android.models

import com.google.gson.annotations.SerializedName

/**
 * What the answer to a form message may be: whether it can be skipped, an input card asking for one
 * visitor detail ([InputCard.type]: "visitor_name", "visitor_email", "visitor_phone" or "campaign"), or
 * a choice among [suggestions] (the departments).
 */
data class SalesIQFormMessageMeta(
    @SerializedName("skippable") val isSkippable: Boolean = false,
    @SerializedName("input_card") val inputCard: InputCard? = null,
    @SerializedName("suggestions") val suggestions: List<String>? = null,
) {
    /**
     * Every parameter has a default, so a no-arg constructor exists for Gson. A card without
     * "type" keeps type null, which matches no listed detail.
     */
    data class InputCard(@SerializedName("type") val type: String? = null)
}
