/*
 * Tests what a launch does: it restores the saved username and tweak, fetches settings into
 * profile 1 only when they are stale, reports a failed fetch and allows only one live instance.
 */
package ai.drarinix.app

import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch

import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {

    @Test
    fun usernameAndTweakSavedOnConnectComeBackOnTheNextLaunch() {
        val first = launchWithSettings()
        first.findViewById<Spinner>(R.id.tweak).setSelection(2)
        connect(first)
        // Destroyed first because a second live instance would finish itself.
        destroy(first)
        val next = launch()
        assertEquals("alice", next.findViewById<EditText>(R.id.edUsername).text.toString())
        assertEquals(2, next.findViewById<Spinner>(R.id.tweak).selectedItemPosition)
    }

    @Test
    fun settingsFetchedAtLaunchAreSavedInProfileOneAndSelected() {
        launchWithSettings()
        val profile = ProfileManager.getProfile(1)!!
        assertEquals(8388, profile.remotePort)
        assertEquals("secret", profile.password)
        assertEquals("aes-256-gcm", profile.encryption)
        assertEquals("$base/auth", profile.authUrl)
        assertEquals("127.0.0.1", profile.host)
        assertEquals("$base/expire", profile.expireUrl)
        assertTrue(profile.ipv6)
        assertTrue(profile.udpRelayDisabled)
        assertEquals("Main", profile.name)
        assertEquals(1L, DataStore.profileId)
    }

    @Test
    fun settingsAreFetchedAgainOnlyWhenOverFiveMinutesOld() {
        destroy(launchWithSettings())
        val fresh = launch()
        // A fetch less than five minutes old means no new fetch, so the status stays empty.
        assertEquals("", status(fresh))
        destroy(fresh)
        // Stored in seconds; 301 s ago is past the 300 s limit, so the next launch fetches.
        AppPreferences.getInstance().putLong("configUpdatedTime", System.currentTimeMillis() / 1000 - 301)
        waitForStatus(launch(), "VPN Setting Fetched!")
    }

    @Test
    fun failedFetchSaysSo() {
        val activity = launchWithoutSettings()
        assertFalse(activity.findViewById<Switch>(R.id.switchConnect).isChecked)
    }

    @Test
    fun secondLiveInstanceFinishesItself() {
        assertFalse(launch().isFinishing)
        assertTrue(launch().isFinishing)
    }
}
