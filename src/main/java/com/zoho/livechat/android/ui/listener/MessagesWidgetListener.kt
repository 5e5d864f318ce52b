package com.zoho.livechat.android.ui.listener

import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * Answers given through the inline widgets of the message rows (input cards, suggestions, form
 * choices), reported by MessagesAdapter to the chat screen.
 */
interface MessagesWidgetListener {
    /**
     * Send [message], typed into an input card. The responded fields describe the message that
     * is answered; all null when it answers none.
     */
    fun doSendMessage(message: String, respondedMessageType: Message.Type?, respondedMessageId: Any?, respondedSender: String?)

    /** Send the suggestion [message], offered by the message [messageId] of type [messageType] from [senderName]. */
    fun onSuggestionClick(message: String, messageType: Message.Type?, messageId: String?, senderName: String?)

    /** Skip the current question of the conversational form. */
    fun onFormMessageSkip()

    /** [department] was chosen in the form's department choice. */
    fun onDepartmentSelection(department: Department)

    /** The campaign choice [text] was tapped; [selection] is true for yes. */
    fun onCampaignSuggestionSelection(text: String, selection: Boolean)
}
