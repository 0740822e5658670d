/*
 * Publishes the application in a static field at creation, then initializes the VPN core with it;
 * reading the field earlier throws.
 */
package ai.drarinix.app

import android.app.Application

import com.github.shadowsocks.Core

/**
 * The application. [app] holds it for code that needs the application context, and the VPN core
 * gets it at start.
 */
class App : Application() {

    companion object {
        lateinit var app: App
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        Core.init(this)
    }
}
