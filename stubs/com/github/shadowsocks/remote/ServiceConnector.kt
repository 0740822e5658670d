// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
package com.github.shadowsocks.remote

import android.content.Context
import android.os.Handler

import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.State

/**
 * Binds a Callback to the stand-in service; every call reaches it through [handler]. The
 * in-process service never dies, so listenForDeath has nothing to listen to.
 */
class ServiceConnector(private val handler: Handler, listenForDeath: Boolean) {
    interface Callback {
        fun onServiceConnected(service: RemoteService)
        fun onServiceDisconnected()
        fun onBinderDied()
        fun onStateChanged(state: State, profileName: String?, msg: String?)
        fun onTrafficUpdated(profileId: Long, stats: TrafficStats)
        fun onTrafficPersisted(profileId: Long)
    }

    var trafficTimeout = 0L
    private var callback: Callback? = null

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        Core.service.connectors += this
        val service = RemoteService(Core.service)
        handler.post { this.callback?.onServiceConnected(service) }
    }

    fun disconnect(context: Context) {
        Core.service.connectors -= this
        callback = null
    }

    internal fun stateChanged(state: State, profileName: String?, msg: String?) {
        handler.post { callback?.onStateChanged(state, profileName, msg) }
    }
}
