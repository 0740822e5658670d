// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
package com.github.shadowsocks.database

import java.io.Serializable

class Profile : Serializable {
    var id = 0L
    var name = ""
    var host = ""
    var remotePort = 0
    var password = ""
    var encryption = ""
    var authUrl = ""
    var expireUrl = ""
    var username = ""
    var imei = ""
    var network = ""
    var sessionKey = ""
    var ipv6 = false
    var udpRelayDisabled = false
}
