// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
package com.github.shadowsocks

import android.app.Application

import com.github.shadowsocks.bg.ServiceStandIn
import com.github.shadowsocks.preference.DataStore

object Core {
    lateinit var app: Application
    internal lateinit var service: ServiceStandIn

    /** Called once by the application: the stand-in service lives as long as it does. */
    fun init(app: Application) {
        this.app = app
        service = ServiceStandIn()
    }

    fun switchProfile(id: Long) {
        DataStore.profileId = id
    }

    /**
     * The state changes at once here; the library starts an Android service.
     */
    fun startService() = service.start()

    fun stopService() = service.stop()
}
