// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
// The VPN tunnel itself is a device-level host and is not rebuilt: this in-process service only
// keeps the state, takes the selected profile and tells every connected ServiceConnector.
package com.github.shadowsocks.bg

import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.remote.ServiceConnector

class ServiceStandIn {
    var state = State.Idle
        private set
    private var profile: Profile? = null
    internal val connectors = LinkedHashSet<ServiceConnector>()

    fun start() {
        profile = ProfileManager.getProfile(DataStore.profileId)
        if (profile == null) change(State.Stopped, "No profile is saved") else change(State.Connected)
    }

    fun stop() = change(State.Stopped)

    /** A running service takes the newly saved selected profile. */
    fun reload() {
        if (state.canStop) profile = ProfileManager.getProfile(DataStore.profileId)
    }

    private fun change(state: State, msg: String? = null) {
        this.state = state
        connectors.forEach { it.stateChanged(state, profile?.name, msg) }
    }
}
