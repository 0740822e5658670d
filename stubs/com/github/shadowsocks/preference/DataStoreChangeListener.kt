// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

interface DataStoreChangeListener {
    fun onDataStoreChanged(store: PreferenceDataStore, key: String)
}
