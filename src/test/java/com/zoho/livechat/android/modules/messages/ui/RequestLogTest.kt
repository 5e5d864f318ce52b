/*
 * Robolectric test of a chat in which the operator asks for the app's log. The visitor's send-log
 * button posts an App: message to the server. The no-internet strip and the send button are then
 * checked against a simulated loss and return of the network, driven through the shadow
 * ConnectivityManager. Each change is followed by idle so that the main looper runs the resulting
 * view updates before they are checked.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ChatScreen
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

/** The log an operator asks for is sent into the chat; the no-internet strip and the send button follow the network. */
@RunWith(RobolectricTestRunner::class)
class RequestLogTest {

    private val screen = ChatScreen.withOperator()

    @After
    fun tearDown() = screen.stop()

    /**
     * Looks only at laid-out rows and returns the first visible request-log button, or null while
     * none is shown.
     */
    private fun sendLogButton(activity: ChatActivity): View? = activity.findViewById<RecyclerView>(R.id.siq_chat_recyclerview)!!
        .let { list -> (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.siq_msg_request_log) } }
        .firstOrNull { it.visibility == View.VISIBLE }

    @Test
    fun theOperatorsRequestForTheLogIsAnsweredAndTheStripShowsWhileTheNetworkIsLost() {
        val activity = screen.openLiveChat("The app crashes")

        screen.server.requestLog("chat_1", "Could you send us the app's log?")
        screen.waitUntil { sendLogButton(activity) != null }
        sendLogButton(activity)!!.performClick()
        // The log message is recognised on the server by a sender starting with $ and text
        // starting with App: .
        screen.waitUntil { screen.server.messages("chat_1").any { it.sender.startsWith("$") && it.text?.startsWith("App: ") == true } }
        assertTrue(screen.rowTexts(activity).any { it.startsWith("App: ") })

        val strip = activity.findViewById<View>(R.id.siq_no_internet_layout)!!
        assertEquals(View.GONE, strip.visibility)
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The same network object is passed to both the lost and the available callbacks.
        val network = ShadowNetwork.newInstance(1)

        // Both the active network info and every registered callback are told of the loss, so code
        // that checks either sees it.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        screen.idle()
        assertEquals(View.VISIBLE, strip.visibility)
        // Typed while offline, the message can't be sent until the network returns.
        val send = activity.findViewById<View>(R.id.siq_send_layout)!!
        activity.findViewById<EditText>(R.id.siq_message_edittext)!!.setText("Here it is")
        screen.idle()
        // While offline, the send layout has no click listener, so tapping it does nothing.
        assertFalse(send.hasOnClickListeners())

        // A connected Wi-Fi info is restored before the callbacks hear that the network is
        // available again.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        screen.idle()
        assertEquals(View.GONE, strip.visibility)
        // Once back online, the strip hides and the send layout gets its listener again.
        assertTrue(send.hasOnClickListeners())
    }
}
