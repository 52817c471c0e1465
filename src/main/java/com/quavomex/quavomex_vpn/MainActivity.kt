/*
 * A single TextView shows the VPN state. It starts from VpnStateReporter.lastState and is then
 * updated by ChannelSetup.ACTION_STATE broadcasts for as long as the activity exists. START and
 * STOP intents, whether they arrive at creation or later through onNewIntent, are parked in
 * pending while VpnService.prepare decides whether the system consent screen must be shown. When
 * consent is already held, onActivityResult is called directly with RESULT_OK, so both routes end
 * there. Only an OK result forwards a copy of the parked intent, with its action and extras, to
 * QuavomexVpnService.
 */
package com.quavomex.quavomex_vpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.widget.TextView
import support.ChannelSetup
import support.VpnStateReporter

/**
 * Shows the VPN state. Launched with com.quavomex.vpn.START or STOP, it asks for VPN consent and
 * then hands that action and its extras on to QuavomexVpnService.
 */
class MainActivity : Activity() {
    private lateinit var stateView: TextView
    /**
     * Only the latest intent is kept, so a second START or STOP that arrives before the consent
     * result replaces the first.
     */
    private var pending: Intent? = null

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stateView.text = intent.getStringExtra("state")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stateView = TextView(this)
        stateView.text = VpnStateReporter.lastState
        setContentView(stateView)
        // The receiver is registered here and unregistered in onDestroy, so the text follows state
        // changes only while this activity exists.
        registerReceiver(stateReceiver, IntentFilter(ChannelSetup.ACTION_STATE))
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onDestroy() {
        unregisterReceiver(stateReceiver)
        super.onDestroy()
    }

    private fun handle(intent: Intent) {
        // Any other action, such as a plain launch, only shows the state and asks for nothing.
        if (intent.action != "com.quavomex.vpn.START" && intent.action != "com.quavomex.vpn.STOP") return
        pending = intent
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, REQUEST_VPN)
        else onActivityResult(REQUEST_VPN, RESULT_OK, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive with nothing parked are ignored. Pending is cleared before the
        // result is checked, so a refused consent drops the action instead of leaving it for a
        // later result.
        val action = pending ?: return
        pending = null
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            startService(Intent(action).setClass(this, QuavomexVpnService::class.java))
        }
    }

    private companion object {
        const val REQUEST_VPN = 1
    }
}
