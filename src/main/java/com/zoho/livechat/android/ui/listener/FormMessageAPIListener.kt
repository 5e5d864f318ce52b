package com.zoho.livechat.android.ui.listener

import com.zoho.livechat.android.models.Department

/**
 * Results of the conversational form's answers (SendFormMessageAPI) and of the pre-chat form.
 */
interface FormMessageAPIListener {
    /** The form of chat [chatId] is complete: the chat can be started or joined. */
    fun onFormComplete(chatId: String)

    /** [department] was chosen in the form of chat [chatId]. */
    fun onFormDepartmentSelected(department: Department, chatId: String)
}
