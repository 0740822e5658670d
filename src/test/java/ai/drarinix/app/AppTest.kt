/*
 * Base for every app test. Before each test it starts a local HTTP server, points the
 * remote-config URL property at it and seeds a valid config. Afterwards it destroys each launched
 * activity and stops the server. Tests script the servers through replies and check what the app
 * sent through queries. Waits pump the main looper, since fetches and logins finish on other
 * threads and post their results back.
 */
package ai.drarinix.app

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import com.sun.net.httpserver.HttpServer

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Launches MainActivity as the app does, with one HTTP server on 127.0.0.1 standing in for the
 * remote config (/config), auth (/auth) and expire (/expire) servers. A path without a reply
 * answers 404. The device has Wi-Fi, an IMEI, READ_PHONE_STATE and VPN consent unless a test says
 * otherwise.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Port 0 takes any free port, so base reads the bound one back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Keyed by request path; concurrent because the handler runs on the server's own thread.
     */
    val replies = ConcurrentHashMap<String, String>()
    /** The last query each path was asked with. */
    val queries = ConcurrentHashMap<String, String>()
    private val launched = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun setUpDevice() {
        // Records the query, empty when there is none, then answers 200 with the reply, or 404
        // with length -1, which means no body.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            queries[path] = exchange.requestURI.query ?: ""
            val body = replies[path]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        System.setProperty("remoteConfigUrl", "$base/config")
        replies["/config"] = config()
        setTransport(NetworkCapabilities.TRANSPORT_WIFI)
        // Null makes VpnService.prepare report consent as already given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(App.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(App.app.getSystemService(TelephonyManager::class.java)).setImei("356938035643809")
    }

    @After
    fun tearDown() {
        launched.forEach { it.destroy() }
        server.stop(0)
    }

    /**
     * The values are strings on purpose: LaunchTest expects the padded port as 8388, "TRUE" as
     * ipv6 on and udp_relay "false" as udpRelayDisabled true.
     */
    fun config(authUrl: String = "$base/auth"): String = JSONObject().put("vpnSetting", JSONObject()
            .put("port", " 8388 ").put("password", "secret").put("encryption", "aes-256-gcm")
            .put("authURL", authUrl).put("expireDate", "$base/expire").put("ipv6", "TRUE")
            .put("udp_relay", "false").put("profileName", "Main")).toString()

    /** The active network with this transport only; none given means no usable transport. */
    fun setTransport(vararg transports: Int) {
        val manager = App.app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        // With no transport types the active network stays but carries none.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Recorded before setup, so tearDown destroys the activity even if a lifecycle step throws.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()

    /**
     * Throws for an activity that did not come from launch; removing it keeps tearDown from
     * destroying it twice.
     */
    fun destroy(activity: MainActivity) = launched.first { it.get() === activity }.also { launched -= it }.destroy()

    /** Launches and waits until the settings fetched at launch are saved. */
    fun launchWithSettings(): MainActivity = launch().also { waitForStatus(it, "VPN Setting Fetched!") }

    /** Launches with the settings fetch failing, then lets the config server answer again. */
    fun launchWithoutSettings(): MainActivity {
        replies["/config"] = "not json"
        val activity = launch()
        waitForStatus(activity, "Could not take the remote config")
        // Restored only after the failure shows, so the app's next fetch succeeds.
        replies["/config"] = config()
        return activity
    }

    /** Types the username and turns the connect switch on. */
    fun connect(activity: MainActivity, username: String = "alice") {
        activity.findViewById<EditText>(R.id.edUsername).setText(username)
        activity.findViewById<Switch>(R.id.switchConnect).isChecked = true
    }

    /** Logs in as alice with the auth server's "correct" reply and waits for Connected. */
    fun connected(): MainActivity = launchWithSettings().also {
        // The part after the comma is the session key, which ConnectTest expects to be stored as
        // k42.
        replies["/auth"] = "correct, k42"
        connect(it)
        waitForStatus(it, "Connected")
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // At most 1000 rounds of running queued main-looper tasks, checking, then sleeping 10 ms:
        // roughly ten seconds before it fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun status(activity: MainActivity) = activity.findViewById<TextView>(R.id.txtStatus).text.toString()

    fun waitForStatus(activity: MainActivity, expected: String) =
            waitFor("status \"$expected\", last \"${status(activity)}\"") { status(activity) == expected }
}
