package com.zoho.livechat.android.ui.listener

import android.widget.ImageView
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File

/**
 * Taps on the rows of the message list, reported by MessagesAdapter to the chat screen.
 */
interface MessagesItemClickListener {
    /** Send the failed message [messageId] of chat [chatId] again. */
    fun onRetry(chatId: String, messageId: String)

    /** Stop the upload of message [messageId] of chat [chatId]. */
    fun onCancelIconClick(chatId: String, messageId: String)

    /** Load the messages older than [message], the oldest one shown. */
    fun onLoadMoreClick(message: Message)

    /** Open the image of [message], shown in [imageView], in the image viewer. */
    fun onImageClick(imageView: ImageView, message: Message)

    /** Reopen the ended chat [chatId] with the visitor's [message]; [questionId] is the id of that question. */
    fun onReopenClick(chatId: String, message: String, questionId: String)

    /** Open the image of the bot card of [message]. */
    fun onBotCardImageClick(message: Message)

    /** Open the image of the carousel element at [position] of the bot card of [message]. */
    fun onCarouselBotCardImageClick(message: Message, position: Int)

    /** The failed-status icon of [message], at adapter [position], was tapped. */
    fun onMessageFailedIconClick(message: Message, position: Int)

    /** [message] was long-pressed. */
    fun onMessageLongClick(message: Message)

    /** Open the downloaded attachment [file]. */
    fun onFileClick(file: File)

    /** E-mail the transcript of the chat. */
    fun onEmailTranscriptClick()

    /** The operator asked for the request log. */
    fun onRequestLog()

    /** Open the inline pre-chat form. */
    fun onInlineForm()
}
