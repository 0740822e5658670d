/*
 * Gives one shared instance over the private SharedPreferences file "app". Reads return the stored
 * value or the default, and each write goes through apply, so it shows in memory at once and
 * reaches disk later.
 */
package ai.drarinix.app

import android.content.Context
import android.content.SharedPreferences

/**
 * The login and config values MainActivity keeps across launches, in the app's SharedPreferences.
 */
class AppPreferences private constructor() {

    /**
     * Looked up on each use, so building the instance never touches App.app before onCreate sets
     * it.
     */
    private val prefs: SharedPreferences
        get() = App.app.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getString(key: String, defValue: String): String = prefs.getString(key, defValue) ?: defValue

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    companion object {
        private val instance = AppPreferences()

        fun getInstance() = instance
    }
}
