package com.zoho.livechat.android.ui.activities

import android.widget.EditText
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private val screen = ChatScreen {
        addDepartment("1", "Support")
        operatorOnline("op1", "olga@example.com", "Olga", "1")
    }

    @After
    fun tearDown() = screen.stop()

    @Test
    fun opensWithThePresetQuestionInTheInput() {
        DeviceConfig.getPreferences()!!.edit().putString("visitor_question", "Where is my order?").commit()
        val activity = screen.open().get()
        assertEquals("Where is my order?", activity.findViewById<EditText>(R.id.siq_message_edittext)!!.text.toString())
    }
}
