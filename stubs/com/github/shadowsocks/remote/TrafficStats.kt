// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
// The in-process stand-in service carries no traffic, so nothing is counted here.
package com.github.shadowsocks.remote

class TrafficStats
