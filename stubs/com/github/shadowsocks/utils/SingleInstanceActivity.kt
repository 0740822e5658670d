// Stand-in for the VPN core library, which no registry serves: written from the calls in
// ai.drarinix.app.MainActivity, not from the library itself.
package com.github.shadowsocks.utils

import android.app.Activity

import java.lang.ref.WeakReference

object SingleInstanceActivity {
    private val live = ArrayList<WeakReference<Activity>>()

    /** Null, after finishing [activity], when another live instance of its class exists. */
    fun register(activity: Activity): Activity? {
        live.removeAll { it.get()?.isDestroyed != false }
        if (live.any { it.get()?.javaClass == activity.javaClass }) {
            activity.finish()
            return null
        }
        live += WeakReference(activity)
        return activity
    }
}
