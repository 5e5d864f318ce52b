package com.zoho.salesiqembed.android.tracking

import java.util.concurrent.ConcurrentHashMap

/**
 * Visitor-tracking bookkeeping of the custom actions that triggered a bot: for each bot, the actions
 * and the state they are in.
 */
object UTSUtil {

    /** The state of a bot's triggered actions. */
    enum class ActionState {
        /** The bot did not answer the trigger in time. */
        Delayed,
    }

    /**
     * Each record holds its state and actions together, so an update always replaces both at once.
     */
    private class TriggeredActions(val state: ActionState, val actions: List<String>)

    private val botTriggeredActions = ConcurrentHashMap<String, TriggeredActions>()

    /** Records that the [actions] that triggered [botId] are now in [state]. */
    @JvmStatic
    fun updateBotTriggeredActionsList(botId: String, state: ActionState, actions: List<String>) {
        /**
         * toList copies the caller's list, so later changes to it leave the recorded actions as
         * they were.
         */
        botTriggeredActions[botId] = TriggeredActions(state, actions.toList())
    }

    /** The custom actions recorded for [botId]; empty when there are none. */
    @JvmStatic
    fun getCustomActions(botId: String): List<String> = botTriggeredActions[botId]?.actions ?: emptyList()
}
