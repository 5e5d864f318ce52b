package com.zoho.livechat.android.modules.conversations.ui;

/**
 * Remembers the bot-triggered chat that is waiting to start: the one the chat screen waits for
 * ({@link #currentTriggerWaitingChat}) and the one of the process ({@link #globalTriggerWaitingChat}).
 */
public class ConversationsUtil {

    /** The triggered chat the open chat screen waits for; null when it waits for none. */
    public static TriggerWaitingChat currentTriggerWaitingChat = null;

    /** The triggered chat waiting to start, kept until a chat screen takes it over. */
    public static TriggerWaitingChat globalTriggerWaitingChat = null;

    /**
     * Reads currentTriggerWaitingChat only, never the global one.
     */
    public static TriggerWaitingChat getCurrentTriggerWaitingChat() {
        return currentTriggerWaitingChat;
    }

    /**
     * Replaces only the chat screen's waiting chat and leaves globalTriggerWaitingChat as it is.
     * Pass null when the screen waits for none.
     */
    public static void setCurrentTriggerWaitingChat(TriggerWaitingChat chat) {
        currentTriggerWaitingChat = chat;
    }
}
