/*
 * Tests how the screen follows the VPN service after connecting: switching off, reopening onto a
 * running service, the states and messages the service reports, rebinding and keyboard shortcuts.
 */
package ai.drarinix.app

import android.os.Looper
import android.view.KeyEvent
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch

import com.github.shadowsocks.bg.State
import com.github.shadowsocks.preference.DataStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServiceStateTest : AppTest() {

    @Test
    fun switchingOffStopsTheServiceAndEnablesTheInputs() {
        val activity = connected()
        activity.findViewById<Switch>(R.id.switchConnect).isChecked = false
        waitForStatus(activity, "Disconnected")
        assertTrue(activity.findViewById<EditText>(R.id.edUsername).isEnabled)
        assertTrue(activity.findViewById<Spinner>(R.id.tweak).isEnabled)
    }

    @Test
    fun reopeningWhileConnectedShowsItWithoutLoggingInAgain() {
        // The service stays connected after the activity is gone. With no auth reply a new login
        // would get 404, so Connected must come from the service state on binding.
        destroy(connected())
        replies.remove("/auth")
        val next = launch()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Connected", status(next))
        assertTrue(next.findViewById<Switch>(R.id.switchConnect).isChecked)
    }

    @Test
    fun aMessageFromTheServiceIsShownAndStoppedUnchecksTheSwitch() {
        val activity = connected()
        val switch = activity.findViewById<Switch>(R.id.switchConnect)
        // Called directly on the main thread, so the results are read at once: a message shows
        // through vpn_error without touching the switch, and Stopped unchecks it.
        activity.onStateChanged(State.Idle, null, "tunnel failed")
        assertEquals(activity.getString(R.string.vpn_error, "tunnel failed"), status(activity))
        assertTrue(switch.isChecked)
        activity.onStateChanged(State.Stopped, "Main", null)
        assertEquals("Disconnected", status(activity))
        assertFalse(switch.isChecked)
    }

    @Test
    fun aDeadBinderOrAServiceModeChangeBindsAgain() {
        val activity = connected()
        // Cleared so that each wait proves the new binding showed Connected again.
        activity.showStatus("")
        activity.onBinderDied()
        waitForStatus(activity, "Connected")
        activity.showStatus("")
        // Changing serviceMode through the data store makes the app bind again.
        DataStore.publicStore.putString("serviceMode", "proxy")
        waitForStatus(activity, "Connected")
    }

    @Test
    fun ctrlGStartsCtrlTIsConsumedAndBackKeepsTheActivity() {
        replies["/auth"] = "correct, k42"
        val activity = launchWithSettings()
        activity.findViewById<EditText>(R.id.edUsername).setText("alice")
        // Key-down with the Ctrl meta state; the plain G event below has none.
        val ctrl = { code: Int -> KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, KeyEvent.META_CTRL_ON) }
        assertTrue(activity.onKeyShortcut(KeyEvent.KEYCODE_T, ctrl(KeyEvent.KEYCODE_T)))
        assertFalse(activity.onKeyShortcut(KeyEvent.KEYCODE_X, ctrl(KeyEvent.KEYCODE_X)))
        assertFalse(activity.onKeyShortcut(KeyEvent.KEYCODE_G, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G)))
        // None of Ctrl+T, Ctrl+X or plain G changed the status, though Ctrl+T reports the key as
        // consumed.
        assertEquals("VPN Setting Fetched!", status(activity))
        assertTrue(activity.onKeyShortcut(KeyEvent.KEYCODE_G, ctrl(KeyEvent.KEYCODE_G)))
        // Ctrl+G logs in with the typed username; the test never touches the switch.
        waitForStatus(activity, "Connected")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
