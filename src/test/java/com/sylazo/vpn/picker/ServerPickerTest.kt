/*
 * Tests the server picker that home's servers button opens: the list from selective-list, the
 * detail screen, and connecting through selective-config. Fragments are found by container id,
 * container for the picker and serverDetailContainer for the detail, and the lookups return null
 * when the fragment is not there. openPicker waits until the picker's RecyclerView holds three
 * rows and keys them by the location they show. Connection is judged by V2RayServiceManager's
 * running flag and selected config together with home's labels. Each flow must end with no picker
 * open and an empty back stack.
 */
package com.sylazo.vpn.picker

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.common.ServerDetailFragment
import app.common.ServerSelectFragment
import app.main.ServerSelectionViewModel
import app.vpn.core.V2RayServiceManager
import backend.BackendServer
import com.sylazo.vpn.Host
import com.sylazo.vpn.R
import com.sylazo.vpn.ui.MainActivity
import libv2ray.Libv2ray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server picker opened from home, its detail screen, selective-list and selective-config. */
@RunWith(RobolectricTestRunner::class)
class ServerPickerTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        Host.reset()
        backend = Host.startBackend()
        Host.allowNetwork()
        Host.grantVpnPermission()
    }

    @After
    fun tearDown() {
        backend.stop()
        // Stops the tunnel loop the connect tests started.
        Libv2ray.stopLoop()
    }

    private fun startHome(): MainActivity = Host.openHome().get()

    private fun MainActivity.picker() = supportFragmentManager.findFragmentById(R.id.container) as? ServerSelectFragment

    private fun MainActivity.detail() = supportFragmentManager.findFragmentById(R.id.serverDetailContainer) as? ServerDetailFragment

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The picker's rows by the location they show, once the list has arrived. */
    private fun MainActivity.openPicker(): Map<String, View> {
        findViewById<View>(R.id.serversButton).performClick()
        val rows = mutableMapOf<String, View>()
        Host.run(10_000) {
            // Returns false until the picker's view exists; rows is rebuilt on every pass, so only
            // the rows currently bound are kept.
            val rv = picker()?.view?.findViewById<RecyclerView>(R.id.rvServers) ?: return@run false
            rows.clear()
            for (i in 0 until rv.childCount) rows[rv.getChildAt(i).findViewById<TextView>(R.id.location).text.toString()] = rv.getChildAt(i)
            // The wait ends once three rows are bound, the number selective-list returns with the
            // default data.
            rows.size == 3
        }
        return rows
    }

    @Test
    fun pickerConnectsThroughDetailWhenDisconnectedAndAtOnceWhenConnected() {
        val home = startHome()
        assertFalse(V2RayServiceManager.isRunning)

        // The servers button opens the picker with the stand-in's selective-list.
        val rows = home.openPicker()
        assertEquals(setOf("Germany", "Netherlands", "Finland"), rows.keys)

        // Disconnected: a tap opens the detail screen; confirming closes the picker, fetches that server's
        // selective-config and connects with it.
        rows.getValue("Netherlands").performClick()
        // The detail fragment's view appears only after a transaction, so the test waits for it
        // instead of reading it at once.
        assertTrue(Host.run(5_000) { home.detail()?.view != null })
        val detail = home.detail()!!.requireView()
        assertEquals("Netherlands", detail.findViewById<TextView>(R.id.locationText).text.toString())
        detail.findViewById<View>(R.id.buttonPositive).performClick()
        assertTrue(Host.run(15_000) {
            V2RayServiceManager.isRunning && home.text(R.id.tvConnectState) == home.getString(R.string.connected_state)
        })
        assertEquals("Netherlands", home.text(R.id.tvCountryName))
        // The selected config must come from Netherlands' selective-config, checked by its host
        // name.
        assertTrue(V2RayServiceManager.getSelectedConfig()!!.contains("nl1.edge.sylazo.test"))
        assertNull(home.picker())
        assertEquals(0, home.supportFragmentManager.backStackEntryCount)

        // Connected: a tap closes the picker and connects that server's config at once, without the detail screen.
        home.openPicker().getValue("Finland").performClick()
        assertTrue(Host.run(10_000) {
            // The assertNull runs on every pass, so the detail screen showing even once fails the
            // test at once.
            assertNull(home.detail())
            V2RayServiceManager.getSelectedConfig()?.contains("fi1.edge.sylazo.test") == true && V2RayServiceManager.isRunning
        })
        assertEquals("Finland", home.text(R.id.tvCountryName))
        assertNull(home.picker())
        assertEquals(0, home.supportFragmentManager.backStackEntryCount)
    }

    /** Ss ads on and an unverified user: a pick applies the configuration's homeConfig as a selective server. */
    @Test
    fun unverifiedPickWithSsAdsAppliesTheHomeConfigAsSelectiveServer() {
        backend.stop()
        // ssAds is switched on, homeConfig goes from null to 103 and blockedApps gets one package;
        // local stays false, so the user is unverified.
        backend = Host.startBackend(Host.dataWith(
            "\"ssAds\": false" to "\"ssAds\": true", "\"homeConfig\": null" to "\"homeConfig\": 103",
            "\"blockedApps\": []" to "\"blockedApps\": [\"org.example.blocked\"]"
        ))
        val home = startHome()
        ViewModelProvider(home)[ServerSelectionViewModel::class.java].select(102, "Netherlands", "هلند", "nl")
        // Netherlands (102) is picked, yet home ends on 103, shown as Finland, and per-app
        // proxying is left off.
        assertTrue(Host.run(10_000) { home.mainViewModel.getServerId() == 103L && V2RayServiceManager.isRunning })
        assertEquals("Finland", home.text(R.id.tvCountryName))
        assertFalse(home.mainViewModel.getDefaultPreferences().getBoolean("pref_per_app_proxy", true))
    }

    @Test
    fun failingServerListClosesThePicker() {
        val home = startHome()
        // Once the backend is stopped, the picker's selective-list request fails.
        backend.stop() // the backend can no longer be reached: selective-list fails

        home.findViewById<View>(R.id.serversButton).performClick()
        // Runs the pending transaction, so the picker is present before the failure closes it.
        home.supportFragmentManager.executePendingTransactions()
        assertTrue(home.picker() != null)
        assertTrue(Host.run(10_000) { home.picker() == null })
        assertEquals(0, home.supportFragmentManager.backStackEntryCount)
        // Only the picker closes; home itself stays open.
        assertFalse(home.isFinishing)
    }
}
