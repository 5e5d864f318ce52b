package com.zoho.livechat.android.ui.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.messages.ui.ChatFragment
import com.zoho.livechat.android.ui.fragments.BaseFragment

/**
 * Hosts the chat screen: ChatFragment for the chat named by the intent's "chid" ("temp_chid", a chat
 * not yet started, when none is given), with siq_articles_framelayout above it for the image viewer
 * and the pre-chat form.
 */
class ChatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.siq_activity_chat)
        if (savedInstanceState == null) {
            val arguments = Bundle().apply {
                putString("chid", intent.getStringExtra("chid") ?: "temp_chid")
                putString("convID", intent.getStringExtra("convID"))
                putString("question", intent.getStringExtra("question"))
                putString("bot_id", intent.getStringExtra("bot_id"))
                putBoolean("join_proactive_chat", intent.getBooleanExtra("join_proactive_chat", false))
                putInt("unreadCount", intent.getIntExtra("unreadCount", 0))
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.siq_chat_container, ChatFragment().apply { this.arguments = arguments })
                .commitNow()
        }
    }

    /** Tells the shown fragments (BaseFragment.onNetworkChange) when the device goes online or offline. */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onNetworkChange()
        override fun onLost(network: Network) = onNetworkChange()
        private fun onNetworkChange() = runOnUiThread {
            supportFragmentManager.fragments.forEach { (it as? BaseFragment)?.onNetworkChange(DeviceConfig.isConnectedToInternet()) }
        }
    }

    override fun onStart() {
        super.onStart()
        (getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager)?.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
    }

    override fun onStop() {
        (getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(networkCallback)
        super.onStop()
    }

    fun setToolBarVisibility(visibility: Int) {
        supportActionBar?.let { if (visibility == android.view.View.VISIBLE) it.show() else it.hide() }
    }

    /** The fragment on top (the image viewer or form over the chat) handles Back first. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val top = supportFragmentManager.findFragmentById(R.id.siq_articles_framelayout)
            ?: supportFragmentManager.findFragmentById(R.id.siq_chat_container)
        if ((top as? BaseFragment)?.onBackPressed() != true) super.onBackPressed()
    }

    /** ChatFragment starts the file picker, the camera and permission requests from this activity. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        chatFragment()?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        chatFragment()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun chatFragment() = supportFragmentManager.findFragmentById(R.id.siq_chat_container) as? ChatFragment
}
