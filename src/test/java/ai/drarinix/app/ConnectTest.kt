/*
 * Tests the login path that checking the connect switch starts: the local checks, the auth request
 * and its replies, failures, the expire lookup after success and VPN consent.
 */
package ai.drarinix.app

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.telephony.TelephonyManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

import java.net.ServerSocket

class ConnectTest : AppTest() {

    private fun switch(activity: MainActivity) = activity.findViewById<Switch>(R.id.switchConnect)

    @Test
    fun noUsernameOrNoNetworkStopBeforeLogin() {
        val activity = launchWithSettings()
        connect(activity, "")
        assertEquals("Please enter username", status(activity))
        assertFalse(switch(activity).isChecked)
        setTransport()
        connect(activity)
        assertEquals("Network is not available, please check!", status(activity))
        assertFalse(switch(activity).isChecked)
        assertNull(queries["/auth"])
    }

    @Test
    fun loginSendsUsernameDeviceIdAndTweakAndShowsAnOtherReply() {
        replies["/auth"] = "no such user"
        val activity = launchWithSettings()
        activity.findViewById<Spinner>(R.id.tweak).setSelection(1)
        connect(activity)
        waitForStatus(activity, "no such user")
        assertEquals("username=alice&imei=356938035643809&network=Tweak1", queries["/auth"])
        assertEquals("356938035643809", ProfileManager.getProfile(1)!!.imei)
        assertFalse(switch(activity).isChecked)
    }

    @Test
    fun withoutImeiTheAndroidIdIsTheDeviceId() {
        // With no IMEI the app sends ANDROID_ID as the imei parameter; an unchanged spinner sends
        // Default.
        shadowOf(App.app.getSystemService(TelephonyManager::class.java)).setImei(null)
        Settings.Secure.putString(App.app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        replies["/auth"] = "no such user"
        val activity = launchWithSettings()
        connect(activity)
        waitForStatus(activity, "no such user")
        assertEquals("username=alice&imei=a1b2c3&network=Default", queries["/auth"])
    }

    @Test
    fun correctReplyStoresTheKeyStartsTheServiceAndShowsTheExpireDate() {
        replies["/expire"] = "2027-01-31"
        val activity = connected()
        // The key from "correct, k42" lands in the saved profile, and the inputs lock while
        // connected.
        assertEquals("k42", ProfileManager.getProfile(1)!!.sessionKey)
        assertFalse(activity.findViewById<EditText>(R.id.edUsername).isEnabled)
        assertFalse(activity.findViewById<Spinner>(R.id.tweak).isEnabled)
        val expire = activity.findViewById<TextView>(R.id.tvExpired)
        // The expire lookup sends only the username, and its reply is shown after "Expire Date :
        // ".
        waitFor("the expire date") { expire.text.toString() == "Expire Date : 2027-01-31" }
        assertEquals("username=alice", queries["/expire"])
    }

    @Test
    fun unreachableAuthServerAsksToCheckTheInternet() {
        // Binding port 0 and closing it at once leaves a port no one listens on, so the login
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        replies["/config"] = config("http://127.0.0.1:$closedPort/auth")
        val activity = launchWithSettings()
        connect(activity)
        waitForStatus(activity, "Please check your internet then try again!")
        assertFalse(switch(activity).isChecked)
    }

    @Test
    fun noAuthUrlAsksToRestart() {
        // A blank authURL is caught before any request, so the message is set at once.
        replies["/config"] = config("")
        val activity = launchWithSettings()
        connect(activity)
        assertEquals("The VPN settings is wrong, Please restart App!", status(activity))
    }

    @Test
    fun withoutFreshSettingsConnectingFetchesThemInsteadOfLoggingIn() {
        val activity = launchWithoutSettings()
        connect(activity)
        waitForStatus(activity, "VPN Setting Fetched!")
        assertNull(queries["/auth"])
        assertFalse(switch(activity).isChecked)
    }

    @Test
    fun refusedVpnConsentSaysSo() {
        // A non-null prepare result means consent is still needed, so the app asks for it with an
        // activity for result; cancelling must show the denial message.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        replies["/auth"] = "correct, k42"
        val activity = launchWithSettings()
        connect(activity)
        waitFor("the consent request") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.vpn_permission_denied), status(activity))
    }

    @Test
    fun anOtherServiceModeStartsWithoutConsent() {
        // Even with consent pending, serviceMode proxy connects without asking for it.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        DataStore.publicStore.putString("serviceMode", "proxy")
        val activity = connected()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
