// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
// Each profile is one serialized file in the app's private storage.
package com.github.shadowsocks.database

import com.github.shadowsocks.Core

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object ProfileManager {
    private val dir: File get() = File(Core.app.filesDir, "profiles")

    fun prepare() {
        dir.mkdirs()
    }

    fun getProfile(id: Long): Profile? = File(dir, id.toString()).takeIf { it.isFile }?.let { file ->
        ObjectInputStream(file.inputStream()).use { it.readObject() as Profile }
    }

    /**
     * Writes any id here; the library's updateProfile fails unless the row already exists.
     */
    fun updateProfile(profile: Profile) = ObjectOutputStream(File(dir, profile.id.toString()).outputStream()).use {
        it.writeObject(profile)
    }
}
