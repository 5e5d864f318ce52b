package com.zoho.livechat.android.ui.fragments

import androidx.fragment.app.Fragment

/**
 * Base of the module's fragments: the host activity hands them Back presses and changes of the
 * network state.
 */
abstract class BaseFragment : Fragment() {
    /** The device went online ([isinternetconnected] true) or offline. */
    abstract fun onNetworkChange(isinternetconnected: Boolean)

    /** Back was pressed; returns true when the fragment handled it. */
    abstract fun onBackPressed(): Boolean
}
