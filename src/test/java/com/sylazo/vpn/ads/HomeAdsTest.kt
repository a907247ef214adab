/*
 * Drives home's three ad flows end to end under Robolectric. setUp clears AppState's static ad
 * slots and loading flags, stops any tunnel loop still running, starts the backend with edited
 * data and opens home through the splash. Each test then taps a button or picks a server, and
 * loops Host.run until a predicate holds. While it loops, drainStarted collects the started
 * activities and bodies reads the JSON the backend recorded on report-ads and show-ads. Ads are
 * told apart by the suffix of adsUuid (-BC, -BD, -SS). state() becomes the failure message, so a
 * wait that times out shows the labels, tunnel and recorded posts.
 */
package com.sylazo.vpn.ads

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.main.ServerSelectionViewModel
import backend.BackendServer
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdStandIn
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sylazo.vpn.Host
import com.sylazo.vpn.R
import com.sylazo.vpn.ui.ConnectedActivity
import com.sylazo.vpn.ui.DisconnectedActivity
import com.sylazo.vpn.ui.MainActivity
import com.sylazo.vpn.util.AppState
import libv2ray.Libv2ray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The home ad flows (Bc before connecting, Bd before disconnecting, Ss on a server switch) through the real splash →
 * MainActivity, the ad stand-in and the backend stand-in, whose data here enables the home ads for a verified
 * user (`local`) with a 2 s load timeout and a 2 s ad-free time after an Ss ad.
 */
@RunWith(RobolectricTestRunner::class)
class HomeAdsTest {
    /**
     * Created anew in every setUp and stopped in tearDown; recorded(endpoint) returns the raw
     * request bodies the app posted to that endpoint, oldest first.
     */
    private lateinit var server: BackendServer
    private lateinit var main: MainActivity
    /**
     * Class names of the activities home started, in start order, filled only by drainStarted; a
     * test clears it to look only at later starts.
     */
    private val started = mutableListOf<String>()

    @Before
    fun setUp() {
        Host.reset()
        // The load mode a test sets (FAIL, HOLD) lives on AdStandIn, so it is reset here before
        // home loads any ad.
        AdStandIn.reset()
        // AppState's ad slots are static and outlive a test's application.
        AppState.setBcAd(null); AppState.setBdAd(null); AppState.setSsAd(null); AppState.setSpAd(null)
        AppState.setBcLoading(false); AppState.setBdLoading(false); AppState.setSsLoading(false)
        // Cleared so that this test's splash starts the ads SDK again;
        // bcLoadOutlastingTheTimeoutConnectsOnce relies on the splash having started it.
        AppState.mobileAdsStarted.set(false)
        Libv2ray.stopLoop() // the core stand-in's loop of the previous test's service
        // Each pair replaces exact text in the backend data: the three home ads and local are
        // switched on, onLoadTimeAds goes from 5 to 2 and ssExpiration from 3600 to 2, so the load
        // timeout and the ad-free window both fit into a test.
        server = Host.startBackend(Host.dataWith(
            "\"hbcAds\": false" to "\"hbcAds\": true", "\"hbdAds\": false" to "\"hbdAds\": true",
            "\"ssAds\": false" to "\"ssAds\": true", "\"local\": false" to "\"local\": true",
            "\"onLoadTimeAds\": 5" to "\"onLoadTimeAds\": 2", "\"ssExpiration\": 3600" to "\"ssExpiration\": 2"
        ))
        Host.allowNetwork()
        Host.grantVpnPermission()
        main = Host.openHome().get()
        // Runs the looper for 500 ms so home has settled before any test taps a button.
        Host.run(500)
    }

    @After
    fun tearDown() {
        // Clears a HOLD mode and any held ad, so a late ad cannot land in the next test.
        AdStandIn.reset()
        server.stop()
    }

    @Test
    fun connectWithBcAdShowsLoadingDialogAndAdThenConnects() {
        connect()
        // By the time connect returns, the dialog has already been dismissed; its message shows
        // that it was the BC loading dialog.
        val dialog = loadingDialog()
        assertEquals(main.getString(R.string.loading_ads), dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        assertFalse(dialog.isShowing)
        // single asserts exactly one body, so the ad was reported only once; the matching adsUuid
        // ties report-ads and show-ads to the same BC ad.
        val report = single("report-ads")
        assertTrue(report["success"].asBoolean)
        assertTrue(report["adsUuid"].asString.endsWith("-BC"))
        assertEquals(report["adsUuid"], single("show-ads")["adsUuid"])
        assertEquals(listOf(ConnectedActivity::class.java.name), started)
    }

    @Test
    fun failingBcLoadIsReportedAndTheConnectGoesOn() {
        AdStandIn.loadMode = AdStandIn.FAIL
        // With a failed load no show-ads ever arrives, so the wait ends on the report alone and
        // not on the default pair of -BC posts.
        connect { server.recorded("report-ads").isNotEmpty() }
        val report = single("report-ads")
        assertFalse(report["success"].asBoolean)
        assertTrue(report["adsUuid"].asString.endsWith("-BC"))
        assertTrue(server.recorded("show-ads").isEmpty())
    }

    @Test
    fun bcLoadOutlastingTheTimeoutConnectsOnce() {
        // HOLD keeps the load pending until releaseHeld, so only the 2 s onLoadTimeAds timeout can
        // let the connect go on.
        AdStandIn.loadMode = AdStandIn.HOLD
        main.findViewById<View>(R.id.connectButton).performClick()
        assertTrue(state(), loadingDialog().isShowing) // the ads SDK was started by the splash
        assertTrue(state(), Host.run(20_000) { drainStarted(); connected() && started.isNotEmpty() })
        assertFalse(loadingDialog().isShowing)
        // The ad arrives after the timeout has already connected; it must neither start a second
        // ConnectedActivity nor be shown.
        AdStandIn.releaseHeld() // the ad arrives late
        // The predicate is always false, so all 3 s run while starts are still being collected.
        Host.run(3_000) { drainStarted(); false }
        assertEquals(listOf(ConnectedActivity::class.java.name), started)
        assertTrue(server.recorded("show-ads").isEmpty())
    }

    @Test
    fun disconnectWithBdAdShowsTheAdThenDisconnects() {
        connect()
        // Cleared so that the wait below sees only the starts caused by the disconnect.
        started.clear()
        Thread.sleep(2_000) // the button ignores a second tap within 2 s
        main.findViewById<View>(R.id.connectButton).performClick()
        assertTrue(state(), Host.run(10_000) {
            drainStarted(); DisconnectedActivity::class.java.name in started && posted("-BD")
        })
        assertEquals(main.getString(R.string.loading_ads_bd), loadingDialog().findViewById<TextView>(R.id.tvMessage).text.toString())
        assertEquals(main.getString(R.string.disconnected), main.findViewById<TextView>(R.id.tvStatus).text.toString())
        // The -BC posts from connect() are still recorded, so the bodies are filtered by the -BD
        // suffix.
        val report = bodies("report-ads", "-BD").single()
        assertTrue(report["success"].asBoolean)
        assertEquals(report["adsUuid"], bodies("show-ads", "-BD").single()["adsUuid"])
    }

    /**
     * The ad shows, then the picked server's config (selective-config) is applied and connected. For ssExpiration
     * (2 s in the data) after the ad, a switch asks for no ad; after that, it shows one again.
     */
    @Test
    fun serverSwitchWithSsAdShowsTheAdThenConnectsThePickedServer() {
        main.findViewById<View>(R.id.serversButton).performClick() // opens the picker
        Host.run(500)
        // select is called on the activity's ServerSelectionViewModel in place of tapping a row in
        // the picker.
        val picker = ViewModelProvider(main)[ServerSelectionViewModel::class.java]
        fun switchTo(id: Long, ads: Int) {
            picker.select(id, "Netherlands", "هلند", "nl")
            assertTrue(state(), Host.run(20_000) {
                // show-ads must equal ads exactly, while report-ads only needs to reach it. For
                // example, switchTo(101, 1) after the first ad times out and fails if an extra ad
                // is shown.
                server.recorded("show-ads").size == ads && server.recorded("report-ads").size >= ads &&
                    main.mainViewModel.getServerId() == id && Libv2ray.isRunning()
            })
        }
        switchTo(102, 1)
        assertEquals(main.getString(R.string.loading_ads_ss), loadingDialog().findViewById<TextView>(R.id.tvMessage).text.toString())
        val report = single("report-ads")
        assertTrue(report["success"].asBoolean)
        assertTrue(report["adsUuid"].asString.endsWith("-SS"))
        assertEquals(report["adsUuid"], single("show-ads")["adsUuid"])

        switchTo(101, 1) // within the 2 s: no ad
        // Lets the 2 s ssExpiration pass, so the next switch must show a second ad (show-ads count
        // 2).
        Host.run(2_000)
        switchTo(102, 2)
    }

    /** Taps connect and runs until connected (and until [also] holds). */
    private fun connect(also: () -> Boolean = { posted("-BC") }) {
        main.findViewById<View>(R.id.connectButton).performClick()
        // A 20 s cap on looper time; drainStarted runs on every pass, so the ConnectedActivity
        // start is seen as soon as it happens.
        assertTrue(state(), Host.run(20_000) { drainStarted(); connected() && ConnectedActivity::class.java.name in started && also() })
    }

    /**
     * Both the view model's flag and the on-screen label must agree before a connect counts as
     * done.
     */
    private fun connected() = main.mainViewModel.connectedState.value == true &&
        main.findViewById<TextView>(R.id.tvConnectState).text.toString() == main.getString(R.string.connected_state)

    private fun drainStarted() {
        // Pops started intents until the queue is empty, where the elvis return ends the loop; an
        // intent with no component, such as the permission prompt, is skipped by continue.
        while (true) started += (shadowOf(main).nextStartedActivity ?: return).component?.className ?: continue // skips the permission prompt
    }

    /** The latest loading-ads dialog (with its Lottie view) shown by the home screen. */
    private fun loadingDialog(): Dialog =
        ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.lottieLoading) is LottieAnimationView }

    /** Both ad posts of this kind have arrived: the app sends report-ads and show-ads apart, so either may come first. */
    private fun posted(kind: String) = bodies("report-ads", kind).isNotEmpty() && bodies("show-ads", kind).isNotEmpty()

    private fun bodies(endpoint: String, kind: String) =
        server.recorded(endpoint).map { JsonParser.parseString(it).asJsonObject }.filter { it["adsUuid"].asString.endsWith(kind) }

    /**
     * Only used as an assertion message; the values are joined with " | ".
     */
    private fun state() = listOf(
        main.findViewById<TextView>(R.id.tvStatus).text, main.findViewById<TextView>(R.id.tvConnectState).text,
        main.mainViewModel.connectedState.value, main.mainViewModel.getServerId(), started, Libv2ray.isRunning(),
        server.recorded("report-ads"), server.recorded("show-ads"), server.recorded("get-server"),
        ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(R.id.tvMessage)?.text to it.isShowing }
    ).joinToString(" | ")

    private fun single(endpoint: String): JsonObject {
        val bodies = server.recorded(endpoint)
        // The message carries all the bodies, so an unexpected duplicate post shows up in the
        // failure.
        assertEquals(endpoint + ": " + bodies, 1, bodies.size)
        return JsonParser.parseString(bodies[0]).asJsonObject
    }
}
