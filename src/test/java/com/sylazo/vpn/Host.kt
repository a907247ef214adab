/*
 * Each test sets the scene with startBackend, allowNetwork and grantVpnPermission, then drives
 * time with run. run idles the main looper and calls driveServices, so services recorded as
 * started really run. services carries controllers from one driveServices call to the next and
 * must be cleared by reset between tests. openHome builds on run to reach MainActivity through the
 * splash.
 */
package com.sylazo.vpn

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import backend.BackendServer
import com.sylazo.vpn.ui.MainActivity
import com.sylazo.vpn.ui.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

/**
 * What Android, the network and the user do around the app under Robolectric: the backend stand-in, an online
 * network, the VPN permission, and the services the app starts (Robolectric only records startService).
 */
object Host {
    /**
     * Keyed by service class name, so each class has at most one live controller.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Starts the backend stand-in on a free port and points the app's settings at it. */
    @JvmStatic
    @JvmOverloads
    fun startBackend(dataFile: String? = null): BackendServer {
        // System properties outlive a test, so an earlier data file would otherwise stay in force.
        if (dataFile == null) System.clearProperty("sylazo.backend.data") else System.setProperty("sylazo.backend.data", dataFile)
        val server = BackendServer.start(0)
        System.setProperty("sylazo.backend.url", server.baseUrl())
        System.setProperty("sylazo.test.url", server.baseUrl() + "generate_204")
        return server
    }

    /** A copy of the backend stand-in's data.json with each change (old text to new) made; returns its path. */
    fun dataWith(vararg changes: Pair<String, String>): String {
        // Changes are applied in order, each replacing every occurrence in the result of the ones
        // before; the path is relative to the working directory.
        val data = changes.fold(File("stubs/backend/data.json").readText()) { text, (old, new) -> text.replace(old, new) }
        return File.createTempFile("data", ".json").apply { writeText(data); deleteOnExit() }.path
    }

    @JvmStatic
    fun allowNetwork() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the currently active network the internet capability, so its capabilities report
        // internet access.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The user has accepted the system VPN prompt before: VpnService.prepare returns null. */
    @JvmStatic
    fun grantVpnPermission() = ShadowVpnService.setPrepareResult(null)

    /** Runs the main looper (and the services started meanwhile) for up to millis of real time, until done() holds. */
    @JvmStatic
    @JvmOverloads
    fun run(millis: Long, done: () -> Boolean = { false }): Boolean {
        // Real time bounds the loop while each pass moves the looper clock 50 ms ahead. With at
        // least 20 ms of sleep per pass, run(1000) makes at most 50 passes.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            driveServices()
            if (done()) return true
            Thread.sleep(20)
        }
        // done is asked once more after the deadline, so a state reached in the last pass still
        // counts.
        return done()
    }

    /** Creates and starts each service the app asked for, and destroys each one it stopped. */
    @JvmStatic
    fun driveServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = app.nextStartedService ?: break
            // Only explicit intents work here: without a component this throws.
            val name = intent.component!!.className
            // A service that stopped itself is gone: a new start creates a new one.
            services[name]?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { services.remove(name)?.destroy() }
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // A service that is already running gets only another onStartCommand, always with
            // start id 1.
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent: Intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        // Services that called stopSelf during this pass are destroyed now rather than left for
        // the next call.
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /** Forgets the services of the previous test (Robolectric makes a new application per test). */
    @JvmStatic
    fun reset() = services.clear()

    /**
     * Runs the real splash flow (backend, network and permission set up before) until it opens MainActivity, ends the
     * finished splash as Android would, and opens MainActivity with the intent it handed on (beforeHome sees it first).
     */
    @JvmStatic
    @JvmOverloads
    fun openHome(beforeHome: (Intent) -> Unit = {}): ActivityController<MainActivity> {
        // setup takes the splash through create, start and resume before polling begins.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: Intent? = null
        check(run(30_000) {
            // nextStartedActivity consumes each recorded start; other activities are dropped, and
            // an earlier find is kept.
            next = generateSequence { shadowOf(splash.get()).nextStartedActivity }
                .firstOrNull { it.component?.className == MainActivity::class.java.name } ?: next
            next != null
        }) { "the splash did not open MainActivity" }
        splash.pause().stop().destroy()
        beforeHome(next!!)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }
}
