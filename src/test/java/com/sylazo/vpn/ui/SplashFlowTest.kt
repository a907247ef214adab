/*
 * SplashActivity is launched as Android would and checked against a local BackendServer: what it
 * stores in the default preferences, which dialogs it shows and which activities it starts.
 * start() launches the backend, optionally with another data file, then allows the network and
 * grants VPN permission. Each test then waits with Host.run for the expected state. Dialogs are
 * found by a view id they contain, and started intents are drained from the activity's shadow. JVM
 * system properties set by a test are global, so tearDown clears them along with stopping the
 * backend.
 */
package com.sylazo.vpn.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.google.android.gms.ads.AdStandIn
import com.sylazo.vpn.AngApplication
import com.sylazo.vpn.Host
import com.sylazo.vpn.R
import libv2ray.Libv2ray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket

/** The splash as Android starts it, against the backend stand-in: its configuration, connect and hand-off to MainActivity, and its error paths. */
@RunWith(RobolectricTestRunner::class)
class SplashFlowTest {
    private var backend: BackendServer? = null
    /**
     * "<package>_preferences" in private mode is the file behind the default shared preferences,
     * where the app keeps pref_token, pref_base_url and pref_configuration.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().let { it.getSharedPreferences(it.packageName + "_preferences", Context.MODE_PRIVATE) }

    @Before
    fun setUp() {
        Host.reset()
        AdStandIn.reset()
    }

    @After
    fun tearDown() {
        backend?.stop()
        // System properties are shared by the whole JVM; clearing them keeps one test's latency or
        // backup list from reaching the next test.
        listOf("sylazo.backend.data", "sylazo.backup.urls", "sylazo.backend.latency.ms").forEach { System.clearProperty(it) }
    }

    /**
     * setup() runs the activity through create, start and resume, so the splash begins its work at
     * once.
     */
    private fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun start(dataFile: String? = null): BackendServer {
        backend = Host.startBackend(dataFile)
        Host.allowNetwork()
        Host.grantVpnPermission()
        return backend!!
    }

    /**
     * A test may launch twice and leave earlier dialogs behind, so the last dialog still showing
     * that contains the id is taken.
     */
    private fun dialogWith(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    private fun startedActivity(activity: Activity, matches: (Intent) -> Boolean): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull(matches)

    /** A local address where nothing listens. */
    private fun deadHost(): String = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/"

    @Test
    fun startShowsProgressAndPermissionDialogWhoseOkOpensSystemPromptAndCancelCloses() {
        val prompt = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        // A non-null prepare result makes VpnService.prepare report that consent is still needed,
        // so the permission dialog appears; start() is not called in this test.
        ShadowVpnService.setPrepareResult(prompt)

        val accepting = launch()
        assertTrue(accepting.application is AngApplication)
        assertEquals(View.VISIBLE, accepting.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(accepting.findViewById<TextView>(R.id.progressText).text.endsWith("%"))
        dialogWith(R.id.okButton)!!.findViewById<View>(R.id.okButton).performClick()
        // OK starts the system prompt for a result, and the splash stays open to receive it.
        assertEquals(prompt.component, shadowOf(accepting).nextStartedActivityForResult.intent.component)
        assertFalse(accepting.isFinishing)

        val declining = launch()
        dialogWith(R.id.cancelButton)!!.findViewById<View>(R.id.cancelButton).performClick()
        assertTrue(declining.isFinishing)
    }

    @Test
    fun configurationIsAppliedAndSplashConnectsThenHandsOffToMain() {
        val server = start()
        // The backend reads this property on every /generate_204 request, so setting it after the
        // backend has started still takes effect.
        System.setProperty("sylazo.backend.latency.ms", "40")
        val splash = launch()

        var main: Intent? = null
        assertTrue(Host.run(30_000) {
            // Once found, the intent is kept, because startedActivity consumes the queue on every
            // poll.
            main = main ?: startedActivity(splash) { it.component?.className == MainActivity::class.java.name }
            main != null
        })
        // Only POST bodies are recorded, so this counts configuration requests: exactly one.
        assertEquals(1, server.recorded("get-configuration").size)
        assertEquals(server.baseUrl(), prefs.getString("pref_base_url", null))
        val token = prefs.getString("pref_token", "")!!
        assertTrue(token.isNotEmpty())
        // The backend writes the token it issued into the configuration it returns, so the stored
        // copy must contain it.
        assertTrue(prefs.getString("pref_configuration", "")!!.contains(token))
        // splashConfig names server 101; the connectivity test through the started VPN measured the latency.
        assertEquals(101L, main!!.getLongExtra("serverId", 0L))
        // The backend sleeps 40 ms before its 204 answer, so any measured ping is at least 40.
        assertTrue(main!!.getLongExtra("pingTime", 0L) >= 40L)
        assertTrue(main!!.getBooleanExtra("inOpenTimeVpnConnected", false))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun rotationRecreatesTheSplashWhichStillHandsOffToMain() {
        start()
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val first = controller.get()
        // Waiting for the core loop to run first makes the recreation land mid-connect, after the
        // VPN is up.
        assertTrue(Host.run(30_000) { Libv2ray.isRunning() })
        controller.recreate()
        // recreate destroys the first instance for a configuration change rather than finishing
        // it.
        assertFalse(first.isFinishing) // the task is not closed
        assertTrue(Host.run(30_000) { startedActivity(controller.get()) { it.component?.className == MainActivity::class.java.name } != null })
    }

    @Test
    fun noNetworkShowsRetryDialogWhoseButtonRetries() {
        val server = start()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network gets capabilities with nothing set, so the splash treats it as
        // unusable and shows its retry dialog before any backend request.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        launch()

        assertTrue(Host.run(5_000) { dialogWith(R.id.buttonPositive) != null })
        assertTrue(server.recorded("get-configuration").isEmpty())
        // Connectivity comes back before the retry click, so the retry reaches the backend and
        // stores a token.
        Host.allowNetwork()
        dialogWith(R.id.buttonPositive)!!.findViewById<View>(R.id.buttonPositive).performClick()
        assertTrue(Host.run(10_000) { prefs.getString("pref_token", "")!!.isNotEmpty() })
        assertEquals(1, server.recorded("get-configuration").size)
    }

    @Test
    fun outdatedAppGetsUpdateRequiredDialog() {
        // The backend answers 407 to any request whose User-Agent version is below the data file's
        // minVersion; the dialog appearing and no token being stored show the app took that path.
        start("src/test/resources/splash/outdated.json")
        val splash = launch()

        assertTrue(Host.run(10_000) { dialogWith(R.id.titleText) != null })
        val dialog = dialogWith(R.id.titleText)!!
        assertEquals(splash.getString(R.string.update_required_title), dialog.findViewById<TextView>(R.id.titleText).text.toString())
        assertTrue(prefs.getString("pref_token", "").isNullOrEmpty())
    }

    @Test
    fun forceUpdateShowsUpdateDialogOkOpensLinkCancelCloses() {
        start("src/test/resources/splash/force-update.json")
        val opening = launch()
        assertTrue(Host.run(10_000) { dialogWith(R.id.titleText) != null })
        val dialog = dialogWith(R.id.titleText)!!
        // The title and the link opened by OK come from the force-update data file.
        assertEquals("Please update", dialog.findViewById<TextView>(R.id.titleText).text.toString())
        dialog.findViewById<View>(R.id.okButton).performClick()
        val view = startedActivity(opening) { it.action == Intent.ACTION_VIEW }
        assertEquals("https://example.org/sylazo/update", view?.dataString)

        val closing = launch()
        assertTrue(Host.run(10_000) { dialogWith(R.id.titleText) != null })
        dialogWith(R.id.titleText)!!.findViewById<View>(R.id.cancelButton).performClick()
        assertTrue(closing.isFinishing)
    }

    @Test
    fun cachedHostsDeadFirstHostGivesTheNextAndTheCachedMessageIsTyped() {
        val server = start()
        // The cached configuration lists a dead host first and the live backend second. Its host
        // lists are JSON arrays held as strings, the same shape the backend's configuration answer
        // uses.
        prefs.edit().putString(
            "pref_configuration",
            """{"interactionPoints":"[\"${deadHost()}\",\"${server.baseUrl()}\"]","backupInteractionPoints":"[]",""" +
                """"splashMessages":[{"id":7,"message":"Hello from the cache"}]}"""
        ).apply()
        val splash = launch()

        val status = splash.findViewById<TextView>(R.id.statusText)
        // Both must hold: a token obtained through the second host, and the cached splash message
        // shown in the status text.
        assertTrue(Host.run(15_000) { prefs.getString("pref_token", "")!!.isNotEmpty() && status.text.toString() == "Hello from the cache" })
        assertEquals(server.baseUrl(), prefs.getString("pref_base_url", null))
        assertEquals(1, server.recorded("get-configuration").size)
    }

    @Test
    fun backupSourcePageGivesNewHosts() {
        val server = start()
        // The main backend URL is dead, so hosts can only come from the backup source. The backup
        // page hides its host list as a JSON string in the JSON-LD description, with the backend's
        // own base URL filled in.
        System.setProperty("sylazo.backend.url", deadHost())
        System.setProperty("sylazo.backup.urls", """["${server.baseUrl()}backup/page?source=blogsky.com"]""")
        launch()

        assertTrue(Host.run(15_000) { prefs.getString("pref_token", "")!!.isNotEmpty() })
        assertEquals(server.baseUrl(), prefs.getString("pref_base_url", null))
        assertEquals(1, server.recorded("get-configuration").size)
    }
}
