package com.zoho.livechat.android.modules.commonpreferences.data.inmemory

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Preferences kept for the life of the process: the visitor's details given by the app, the operator the
 * visitor asked for, the visitor's location, and the conversations joined. Every instance shares one state.
 */
class CommonPreferencesInMemoryDataSource {

    /**
     * Returns the shared live map, not a copy. Writes through it change what every instance sees.
     */
    fun getVisitorInfo(): MutableMap<String, String> = visitorInfo

    fun getChatOperatorEmail(): String? = chatOperatorEmail

    fun getSiqVisitorLocation(): MutableMap<String, String> = visitorLocation

    fun getJoinedConversationIds(): MutableSet<String> = joinedConversationIds

    /**
     * Held in the companion, so the state outlives any instance until the process ends. Concurrent
     * maps allow access from any thread.
     */
    private companion object {
        val visitorInfo: MutableMap<String, String> = ConcurrentHashMap()
        val visitorLocation: MutableMap<String, String> = ConcurrentHashMap()
        val joinedConversationIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

        @Volatile
        var chatOperatorEmail: String? = null
    }
}
