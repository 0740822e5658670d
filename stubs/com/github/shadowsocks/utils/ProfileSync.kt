// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
package com.github.shadowsocks.utils

import com.github.shadowsocks.Core

object ProfileSync {
    /** Hands the newly saved, selected profile on to the service. */
    fun update() = Core.service.reload()
}
