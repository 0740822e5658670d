package ai.drarinix.app

import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch

import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {

    @Test
    fun usernameAndTweakSavedOnConnectComeBackOnTheNextLaunch() {
        val first = launchWithSettings()
        first.findViewById<EditText>(R.id.edUsername).setText("alice")
        first.findViewById<Spinner>(R.id.tweak).setSelection(2)
        first.findViewById<Switch>(R.id.switchConnect).isChecked = true
        destroy(first)
        val next = launch()
        assertEquals("alice", next.findViewById<EditText>(R.id.edUsername).text.toString())
        assertEquals(2, next.findViewById<Spinner>(R.id.tweak).selectedItemPosition)
    }
}
