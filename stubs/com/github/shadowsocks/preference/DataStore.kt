// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
package com.github.shadowsocks.preference

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceDataStore

import com.github.shadowsocks.Core

object DataStore {
    val publicStore = ListenedDataStore("public")

    /** "vpn" unless set. */
    val serviceMode: String get() = publicStore.getString("serviceMode", null) ?: "vpn"

    /** The profile the service uses, as Core.switchProfile selects it. */
    var profileId: Long
        get() = publicStore.getLong("profileId", 0L)
        set(value) = publicStore.putLong("profileId", value)
}

/** A PreferenceDataStore over SharedPreferences that tells its listeners the key of each value put. */
class ListenedDataStore(private val name: String) : PreferenceDataStore() {
    private val prefs: SharedPreferences get() = Core.app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val listeners = LinkedHashSet<DataStoreChangeListener>()

    fun registerChangeListener(listener: DataStoreChangeListener) {
        listeners += listener
    }

    fun unregisterChangeListener(listener: DataStoreChangeListener) {
        listeners -= listener
    }

    override fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

    override fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
        changed(key)
    }

    override fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

    override fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
        changed(key)
    }

    private fun changed(key: String) = listeners.toList().forEach { it.onDataStoreChanged(this, key) }
}
