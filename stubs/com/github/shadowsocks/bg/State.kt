// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
package com.github.shadowsocks.bg

enum class State {
    /**
     * The library adds Connecting and Stopping.
     */
    Idle, Connected, Stopped;

    /** True while the service runs. */
    val canStop: Boolean get() = this == Connected
}
