/*
 * Drives a single-screen VPN client built around one stored profile with id 1. The profile is
 * filled from a remote JSON config, then the entered username and a device identifier are checked
 * against the config's auth URL over Volley; on success the activity asks for VPN permission and
 * starts the background service through Core. Turning the connect switch on starts this chain
 * through connectVpn, and turning it off stops the service. Service state arrives through the
 * ServiceConnector callbacks and updateState, which locks or unlocks the inputs and sets the
 * switch. The config is fetched again when the stored authUrl is empty or configUpdatedTime in
 * AppPreferences is more than 300 seconds old.
 */
package ai.drarinix.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceDataStore

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.RemoteConfig
import com.github.shadowsocks.bg.State
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.DataStoreChangeListener
import com.github.shadowsocks.remote.RemoteService
import com.github.shadowsocks.remote.ServiceConnector
import com.github.shadowsocks.remote.TrafficStats
import com.github.shadowsocks.utils.ProfileSync
import com.github.shadowsocks.utils.SingleInstanceActivity

import org.json.JSONObject

import java.util.UUID

/**
 * Serves as the ServiceConnector callback target and as a DataStore change listener, so service
 * state changes and serviceMode edits reach this activity once onCreate has registered it.
 */
class MainActivity : AppCompatActivity(), ServiceConnector.Callback, DataStoreChangeListener {

    private lateinit var usernameInput: EditText
    private lateinit var connectSwitch: Switch
    /**
     * True once a fetch has saved the config or the stored config was found fresh; connectVpn
     * combines it with configUpdatedTime to choose between fetching and verifying.
     */
    private var configCached: Boolean = false
    private var lastConfigUpdate: Int = 0
    private lateinit var statusText: TextView
    private lateinit var expireText: TextView
    /**
     * Filled by collectDeviceId. When it is empty, a stored UUID replaces it before it is sent as
     * the imei query parameter.
     */
    private var deviceId = ""
    private lateinit var tweakSpinner: Spinner

    /**
     * Last state given to updateState. The switch listener and stopService read it, which is why
     * updateState sets it before it touches the switch.
     */
    private var connectionState = State.Idle

    companion object {
        /**
         * Kept in the companion, so all instances of the activity share it. When it is set,
         * updateState invokes it with every new state.
         */
        private var stateCallback: ((State) -> Unit)? = null
    }

    /**
     * Only Stopped and Connected change the widgets; any other state returns early and leaves the
     * switch's enabled flag as it was. A non-null msg is shown first, and in the Stopped branch
     * "Disconnected" then replaces it.
     */
    private fun updateState(state: State, msg: String? = null, animate: Boolean = false) {
        if (msg != null) showStatus(getString(R.string.vpn_error, msg))
        connectionState = state
        stateCallback?.invoke(state)
        when (connectionState) {
            State.Stopped -> {
                usernameInput.isEnabled = true
                tweakSpinner.isEnabled = true
                showStatus("Disconnected")
                // Setting isChecked in code also fires the switch listener when the value changes,
                // so this can call stopService. For the Connected branch the listener does nothing.
                connectSwitch.isChecked = false
            }
            State.Connected -> {
                usernameInput.isEnabled = false
                tweakSpinner.isEnabled = false
                statusText.text = "Connected"
                connectSwitch.isChecked = true
            }
            else -> return
        }
        // Reached only from the Stopped and Connected branches.
        connectSwitch.isEnabled = true
    }

    private fun stopService() {
        if (connectionState.canStop) Core.stopService()
    }

    /**
     * Sends username, imei and network from profile 1 to authUrl. If the first comma-separated
     * field of the reply is "correct", the second field, trimmed, is saved as sessionKey; for
     * example "correct, abc123" stores "abc123". Any other reply is shown as it is, and the switch
     * is reset.
     */
    fun verifyAccount() {

        ProfileManager.prepare()
        // Falls back to a blank Profile when none is stored, and forces the id to 1 so that later
        // updateProfile calls target profile 1.
        val profile = ProfileManager.getProfile(1) ?: Profile()
        profile.id = 1
        val url = "${profile.authUrl}?username=${profile.username}&imei=${profile.imei}&network=${profile.network}"
        // An empty authUrl means no remote config has been saved yet, so there is no endpoint to
        // send the request to.
        if (profile.authUrl == "") {
            showStatus("The VPN settings is wrong, Please restart App!")
            connectSwitch.isChecked = false
            connectSwitch.isEnabled = true
        } else {
            requestQueue.add(StringRequest(Request.Method.GET, url, Response.Listener<String> {
                response ->
                val result = response.split(",")[0]
                if (result.trim() == "correct") {
                    val sessionKey = response.split(",")[1]
                    profile.sessionKey = sessionKey.trim()
                    try {
                        ProfileManager.updateProfile(profile)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The service is started only on this success path; every failure path clears
                    // the switch instead.
                    requestVpnPermission()
                    fetchExpireDate()
                } else {
                    profile.sessionKey = ""
                    showStatus(response)
                    connectSwitch.isChecked = false
                    connectSwitch.isEnabled = true
                }
            }, Response.ErrorListener {
                // Error
                showStatus("Please check your internet then try again!")
                connectSwitch.isChecked = false
                connectSwitch.isEnabled = true
            }))
        }
    }

    /**
     * Shows the raw response body after the label. On a network error the label is shown with no
     * date.
     */
    fun fetchExpireDate() {
        ProfileManager.prepare()
        val profile = ProfileManager.getProfile(1) ?: Profile()
        profile.id = 1
        val url = "${profile.expireUrl}?username=${profile.username}"
        requestQueue.add(StringRequest(Request.Method.GET, url, Response.Listener<String> {
            response ->
            expireText.text = "Expire Date : " + response
        }, Response.ErrorListener {
            expireText.text = "Expire Date : "
        }))
    }

    /**
     * Fetches again when authUrl is empty or the config is more than 300 seconds old. For example,
     * stored at 1000 and now 1301 gives 301, so it fetches; at 1300 it reuses the stored config
     * and only sets configCached. The fetch is asynchronous, so this method returns before the
     * profile is updated.
     */
    fun fetchVpnSettings() {
        ProfileManager.prepare()
        val profile = ProfileManager.getProfile(1) ?: Profile()
        profile.id = 1
        val currentTime = System.currentTimeMillis() / 1000
        if (profile.authUrl == "" || currentTime - AppPreferences.getInstance().getLong("configUpdatedTime", 0L) > 300) {
            showStatus("Fetching VPN Settings...")
            RemoteConfig.fetch(object : RemoteConfig.Callback {
                override fun onFetched(success: Boolean) {
                    // Update database
                    ProfileManager.prepare()
                    val profile = ProfileManager.getProfile(1) ?: Profile()

                    profile.id = 1
                    if (success) {
                        val vpn = RemoteConfig.getString("vpnSetting")
                        // A missing key or a non-numeric port throws from these lines, before the
                        // try around updateProfile is reached.
                        val config = JSONObject(vpn)
                        profile.remotePort = config.getString("port").trim().toInt()
                        profile.password = config.getString("password").trim()
                        profile.encryption = config.getString("encryption").trim()

                        profile.authUrl = config.getString("authURL").trim()
                        // host becomes the hostname part of authURL. If Uri finds no host, the
                        // whole URL string is used.
                        profile.host = Uri.parse(profile.authUrl).host ?: profile.authUrl
                        profile.expireUrl = config.getString("expireDate").trim()
                        // toBoolean gives true only for "true", ignoring case, so any other text
                        // turns ipv6 off; udp_relay is inverted into udpRelayDisabled.
                        profile.ipv6 = config.getString("ipv6").toBoolean()
                        profile.udpRelayDisabled = !config.getString("udp_relay").toBoolean()
                        profile.name = config.getString("profileName")
                        showStatus("VPN Setting Fetched!")
                        // If the switch was on, clearing it makes the listener call stopService,
                        // so connecting after a fetch needs another toggle.
                        connectSwitch.isChecked = false
                        try {
                            ProfileManager.updateProfile(profile)
                            // configCached and configUpdatedTime are set only after updateProfile
                            // succeeds, so a failed save makes the next connect fetch again.
                            configCached = true
                            lastConfigUpdate = (System.currentTimeMillis() / 1000).toInt()
                            AppPreferences.getInstance().putLong("configUpdatedTime", System.currentTimeMillis() / 1000)
                            Core.switchProfile(1)
                            ProfileSync.update()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        showStatus("Could not take the remote config")
                        connectSwitch.isChecked = false
                    }
                }
            })
        } else {
            // The stored config is fresh, so nothing is fetched and the switch is left as it is.
            configCached = true
        }
    }

    /**
     * Runs when the switch is turned on. It saves the login fields, collects a device id, and then
     * either fetches the config or writes the username, device id and selected tweak item into
     * profile 1 and calls verifyAccount.
     */
    private fun connectVpn() {
        if (!isNetworkAvailable()) {
            showStatus("Network is not available, please check!")
            connectSwitch.isChecked = false
            return
        }
        if (usernameInput.text.isEmpty()) {
            showStatus("Please enter username")
            connectSwitch.isChecked = false
            return
        }

        AppPreferences.getInstance().putString("LoginUsername", usernameInput.text.toString().trim())
        AppPreferences.getInstance().putBoolean("LoginRememberMe", true)
        AppPreferences.getInstance().putLong("tweak", tweakSpinner.selectedItemPosition.toLong())

        // Returns false while the phone-state permission request is pending. The flow then
        // continues in onRequestPermissionsResult, which only refreshes the config.
        val hasPermission = collectDeviceId(true)
        if (hasPermission) {
            // Fall back to a stored random UUID when no device id was found
            if (deviceId.isEmpty()) {

                showStatus("Could not take device id, login with UUID")
                connectSwitch.isChecked = false
                // A stored UUID is used in preference to a fresh random one, so the same fallback
                // id is reused across launches; putString saves it the first time.
                deviceId = AppPreferences.getInstance().getString("UUID", UUID.randomUUID().toString())
                AppPreferences.getInstance().putString("UUID", deviceId)
            }

            val utcSeconds = System.currentTimeMillis() / 1000

            // configCached stays false until this session has fetched or confirmed the config, so
            // the first connect after a failed fetch always tries again.
            if (!configCached || utcSeconds - AppPreferences.getInstance().getLong("configUpdatedTime", 0L) > 300) {
                try {
                    fetchVpnSettings()
                } catch (e: Exception) {
                    e.printStackTrace()
                    showStatus(e.localizedMessage)
                    connectSwitch.isChecked = false
                }
            } else {
                ProfileManager.prepare()
                val profile = ProfileManager.getProfile(1) ?: Profile()
                profile.id = 1
                // Saved before verifyAccount, which reads profile 1 again to build its query.
                profile.username = usernameInput.text.toString().trim()
                profile.imei = deviceId
                profile.network = tweakSpinner.selectedItem.toString()
                try {
                    ProfileManager.updateProfile(profile)
                    verifyAccount()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Core.switchProfile(1)
                ProfileSync.update()
            }
        }
    }

    private fun connectShortcut() {
        requestVpnPermission()
    }

    /**
     * Created along with the activity; onDestroy removes everything still posted to it.
     */
    private val handler = Handler()
    private val connection = ServiceConnector(handler, true)
    /**
     * Created on first use and stopped in onDestroy.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null result ends setup here, before any layout, views, listeners or service connection
        // are set up.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity)

        usernameInput = findViewById<EditText>(R.id.edUsername)
        connectSwitch = findViewById<Switch>(R.id.switchConnect)
        statusText = findViewById<TextView>(R.id.txtStatus)
        expireText = findViewById<TextView>(R.id.tvExpired)
        tweakSpinner = findViewById<Spinner>(R.id.tweak)

        // Runs after all views are bound, because its callback writes to the status text and the
        // switch.
        fetchVpnSettings()
        usernameInput.setText(AppPreferences.getInstance().getString("LoginUsername", ""))
        tweakSpinner.setSelection(AppPreferences.getInstance().getLong("tweak", 0L).toInt())

        // Ignores its arguments and reads isChecked and connectionState, so changes made in code
        // by updateState and the error paths run the same logic as user taps.
        connectSwitch.setOnCheckedChangeListener { _, _ ->
            if (connectSwitch.isChecked) {
                // Stops the Connected branch of updateState from starting a second connection when
                // it checks the switch.
                if (connectionState == State.Connected) return@setOnCheckedChangeListener
                showStatus("Connecting...")
                connectVpn()
            } else {
                stopService()
            }
        }

        // Idle changes no widget, so this call only records the state and notifies stateCallback.
        updateState(State.Idle)

        connection.connect(this, this)
        DataStore.publicStore.registerChangeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        // Asks Android's backup service to back up this app's data at a later time.
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
        requestQueue.stop()
    }

    fun showStatus(text: CharSequence) {
        statusText.text = text
    }

    /**
     * From API 23 it checks the active network's transports, accepting Wi-Fi, cellular or
     * Ethernet. Older versions accept only the Wi-Fi and mobile network types. No active network
     * gives false.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = App.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            null != capabilities && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        } else {
            connectivityManager?.activeNetworkInfo?.run {
                when (type) {
                    ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE -> true
                    else -> false
                }
            } ?: false
        }
    }

    /**
     * Returns true only when no request is needed: below API 23, or when the permission is already
     * granted. Otherwise it shows a rationale dialog whose button makes the request, or requests
     * directly, and returns false; the answer arrives in onRequestPermissionsResult with
     * requestCode.
     */
    fun requestPhonePermission(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                AlertDialog.Builder(activity)
                        .setTitle("Permission Request")
                        .setMessage("To backup data state to our sever, we need your device id for authenticate")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, PermissionClickListener(activity, requestCode))
                        .show()
                return false
            }
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE),
                    requestCode)
            return false
        }
        return true
    }

    /**
     * Tries sources in this order: IMEI (slot 0 on dual-SIM from API 26), legacy deviceId, Android
     * ID, Wi-Fi MAC without colons, then "". With ask false, a missing permission surfaces as a
     * caught exception. Returns false only when ask is true and the permission is missing.
     */
    fun collectDeviceId(ask: Boolean): Boolean {
        // First, get IMEI is available
        if (ask && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPhonePermission(this, 1000)
            return false
        }
        try {

            val telephonyManager: TelephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            deviceId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                when {
                    telephonyManager.phoneCount == 2 -> {
                        telephonyManager.getImei(0)
                    }
                    else -> {
                        telephonyManager.imei
                    }
                }
            } else {
                telephonyManager.deviceId
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Second, try the Android ID
        if (deviceId.isNullOrEmpty()) {
            deviceId = try {
                Settings.Secure.getString(App.app.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
        // Third, try to get MAC Address
        if (deviceId.isNullOrEmpty()) {
            try {
                val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                deviceId = wifiInfo.macAddress
                deviceId = deviceId.replace(":", "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Last, leave the ID empty so the caller falls back to a stored UUID
        if (deviceId.isNullOrEmpty()) {
            deviceId = ""
        }
        return true
    }

    /**
     * In vpn mode, VpnService.prepare returns an intent only when the user still has to approve. A
     * null intent means approval was already given, so the result handler is called directly with
     * RESULT_OK. Other service modes need no approval and start the service at once.
     */
    fun requestVpnPermission() {
        if (DataStore.serviceMode == "vpn") {
            val intent = VpnService.prepare(this)
            if (intent != null) {
                startActivityForResult(intent, 1)
            } else {
                onActivityResult(1, Activity.RESULT_OK, null)
            }
        } else {
            Core.startService()
        }
    }

    /**
     * Request code 1 is the VPN consent from requestVpnPermission. A denial only shows a message
     * and leaves the switch as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                Core.startService()
            } else {
                showStatus(getString(R.string.vpn_permission_denied))
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Handles only code 1000 from collectDeviceId. After a grant it reads the device id without
     * asking again and refreshes the config, but it does not call verifyAccount.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Denials, empty results from a cancelled request and other codes do nothing.
        if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == 1000) {
            val hasPermission = collectDeviceId(false)
            if (hasPermission) {
                // Fall back to a stored random UUID when no device id was found
                if (deviceId.isEmpty()) {
                    showStatus("Could not take device id, login with UUID")
                    deviceId = AppPreferences.getInstance().getString("UUID", UUID.randomUUID().toString())
                    AppPreferences.getInstance().putString("UUID", deviceId)
                }
                try {
                    fetchVpnSettings()
                } catch (e: Exception) {
                    e.printStackTrace()
                    showStatus(e.localizedMessage)
                }
            }
        }
    }

    // Ctrl+G starts the service, Ctrl+T is consumed without action
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
            true.also { connectShortcut() }
        } else if (keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
            true
        } else false
    }

    override fun onStart() {
        super.onStart()
        // Set to 500 while the activity is visible and reset to 0 in onStop.
        connection.trafficTimeout = 500L
    }

    override fun onStop() {
        connection.trafficTimeout = 0L
        super.onStop()
    }

    override fun onBackPressed() {
        // Back sends the task to the background instead of finishing the activity, so the activity
        // and its service connection stay alive.
        super.moveTaskToBack(true)
    }

    override fun onServiceDisconnected() {
        // Idle leaves the widgets untouched, so the switch keeps its last position.
        updateState(State.Idle)
    }

    override fun onTrafficPersisted(profileId: Long) {
    }

    override fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {
    }

    override fun onDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> handler.post {
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }

    override fun onBinderDied() {
        // Rebinds so that state callbacks resume after the remote process dies.
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onServiceConnected(service: RemoteService) {
        val state = try {
            // service.state is an ordinal into State.values(); a RemoteException from the remote
            // call falls back to Idle.
            State.values()[service.state]
        } catch (e: RemoteException) {
            State.Idle
        }
        updateState(state)
    }

    override fun onStateChanged(state: State, profileName: String?, msg: String?) {
        // Any msg sent with the state is shown as a VPN error before the state branch runs.
        updateState(state, msg, true)
    }
}
