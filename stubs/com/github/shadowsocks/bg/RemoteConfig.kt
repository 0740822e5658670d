// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
// It stands in for the remote-config client: the config is one JSON object fetched over HTTP from
// the URL in the system property remoteConfigUrl.
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper

import org.json.JSONObject

import java.net.URL

import kotlin.concurrent.thread

object RemoteConfig {
    interface Callback {
        fun onFetched(success: Boolean)
    }

    private var values = JSONObject()

    /** Fetches off the main thread; no URL, no server or a reply that is not JSON fail. */
    fun fetch(callback: Callback) {
        val url = System.getProperty("remoteConfigUrl")
        val main = Handler(Looper.getMainLooper())
        thread {
            val fetched = try {
                JSONObject(URL(url).readText())
            } catch (e: Exception) {
                null
            }
            main.post {
                values = fetched ?: JSONObject()
                callback.onFetched(fetched != null)
            }
        }
    }

    fun getString(key: String): String = values.optString(key)
}
