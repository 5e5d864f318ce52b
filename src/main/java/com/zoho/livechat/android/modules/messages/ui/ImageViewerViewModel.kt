package com.zoho.livechat.android.modules.messages.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.usecases.GetMessagesUseCase
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The images of a chat for the image viewer, oldest first, as they change. Scoped to the chat activity. */
class ImageViewerViewModel : ViewModel() {

    /**
     * Created on the first load.
     */
    private val getMessagesUseCase by lazy { GetMessagesUseCase(MessagesRepository.getInstance()) }
    private var loadJob: Job? = null

    private val _messagesFlow = MutableStateFlow<List<ImageMessageItem>>(emptyList())
    val messagesFlow: StateFlow<List<ImageMessageItem>> = _messagesFlow.asStateFlow()

    /** Reads the image messages of the chat [chatId] into [messagesFlow], and again whenever they change. */
    fun loadMessages(chatId: String) {
        // Cancelling first keeps a single collector, so a later call for another chat stops the
        // earlier one from overwriting the list.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A null data emits nothing, leaving the last list in place. Each collected list
            // replaces the whole list and re-checks which files are on the device.
            getMessagesUseCase(null, chatId, Message.Type.Image).data?.collect { messages ->
                _messagesFlow.value = messages.map { message ->
                    ImageMessageItem(
                        messageId = message.id,
                        file = localFile(message),
                        fileName = message.attachment?.fileName,
                        displayName = message.displayName,
                        time = message.serverTime,
                    )
                }
            }
        }
    }

    /** The image's file on this device: the file of its extras, else its attachment's path; null when neither exists. */
    private fun localFile(message: Message): File? =
        listOfNotNull(message.extras?.name, message.attachment?.path).map { File(it) }.firstOrNull { it.exists() }
}
