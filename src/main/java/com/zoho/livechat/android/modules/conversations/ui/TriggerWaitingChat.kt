package com.zoho.livechat.android.modules.conversations.ui

/** A bot-triggered chat that the chat screen waits for: the bot's id and name. */
data class TriggerWaitingChat(val botId: String?, val botName: String?)
