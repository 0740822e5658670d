// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
package com.github.shadowsocks.remote

import com.github.shadowsocks.bg.ServiceStandIn

/** What a connected ServiceConnector.Callback receives; [state] is the service's State ordinal. */
class RemoteService internal constructor(private val service: ServiceStandIn) {
    val state: Int get() = service.state.ordinal
}
