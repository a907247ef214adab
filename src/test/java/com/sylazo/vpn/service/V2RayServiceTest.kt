/*
 * The VPN service, the quick-settings tile and the timer service are run under Robolectric, with a
 * local backend started for each test and stopped afterwards. viewModels builds both view models
 * from one splash activity and stores one server. The tests then start, probe and stop the VPN
 * through the home view model or the tile. Each waits with Host.run until every observer reports
 * the new state, since the service answers asynchronously.
 */
package com.sylazo.vpn.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.service.quicksettings.Tile
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.main.MainViewModel
import app.main.SplashViewModel
import app.vpn.core.V2RayServiceManager
import backend.BackendServer
import com.google.android.gms.ads.AdStandIn
import com.sylazo.vpn.Host
import com.sylazo.vpn.dto.VpnConfig
import com.sylazo.vpn.ui.MainActivity
import com.sylazo.vpn.ui.SplashActivity
import com.sylazo.vpn.util.ServerRepository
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
import java.time.Duration

/** The VPN service and its partners: the broadcast protocol with both view models, the delay test, timer, tile. */
@RunWith(RobolectricTestRunner::class)
class V2RayServiceTest {
    private lateinit var backend: BackendServer
    /**
     * A getter, so the Robolectric application is fetched afresh on each use rather than captured
     * before setUp.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.reset()
        AdStandIn.reset()
        ServerRepository.reset()
        Libv2ray.stopLoop() // the core stand-in's loop state is static: no run left over from another test
        backend = Host.startBackend()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * The splash (created, waiting at its VPN-permission dialog) with its SplashViewModel, and home's MainViewModel
     * from the same Hilt factory with its receiver registered as MainActivity.onCreate does; a server stored and
     * selected as the splash stores the one it receives.
     */
    private fun viewModels(): Pair<MainViewModel, SplashViewModel> {
        // One provider over one activity gives both view models the same factory and owner; the
        // activity is only created, so the splash never gets past its permission dialog.
        val provider = ViewModelProvider(Robolectric.buildActivity(SplashActivity::class.java).create().get())
        val home = provider[MainViewModel::class.java].apply { initActivityReceiver() }
        val splash = provider[SplashViewModel::class.java]
        // The stored config has a single freedom outbound tagged proxy.
        splash.addCustomServer("""{"outbounds":[{"protocol":"freedom","tag":"proxy"}]}""", VpnConfig.Country("Germany", "آلمان", "", ""))
        // Reloading after the splash stored the server lets home see it as its only row, index 0,
        // which the connectivity test expects.
        home.reloadServers()
        return home to splash
    }

    @Test
    fun startTestAndStopReachBothViewModels() {
        val (home, splash) = viewModels()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        V2RayServiceManager.startVService(app)
        // The condition needs both flags true, so the service's state broadcast must reach each
        // view model, not just one.
        assertTrue(Host.run(5000) { home.connectedState.value == true && splash.vpnEnabled.value == true })
        // single() fails unless exactly one notification is posted while the VPN runs; its content
        // intent must open MainActivity with the NOTIFICATION_CLICKED action.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("NOTIFICATION_CLICKED", tap.action)
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        // connectivity test (key 7): key 71 posts the server's row index to both
        home.requestConnectivityTest()
        assertTrue(Host.run(8000) { home.selectedPosition.value == 0 && splash.getSelectedIndex().value == 0 })

        // stop (key 6) → 41
        home.notifyStopVpn()
        assertTrue(Host.run(5000) { home.connectedState.value == false && splash.vpnEnabled.value == false })
        // After the stop, the manager must report not running and the notification must be gone.
        assertFalse(V2RayServiceManager.isRunning)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun tileShowsStateAndClickToggles() {
        // Called only to store and select a server; the view models themselves are not used.
        viewModels()
        val tileService = Robolectric.buildService(QSTileService::class.java).create().get()
        tileService.onStartListening()
        val tile = tileService.qsTile
        // Nothing is running yet, so the tile starts inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.state)

        tileService.onClick()
        // Each click waits for both the tile state and the manager's flag, because the tile
        // changes only after the service has actually started or stopped.
        assertTrue(Host.run(5000) { tile.state == Tile.STATE_ACTIVE && V2RayServiceManager.isRunning })
        tileService.onClick()
        assertTrue(Host.run(5000) { tile.state == Tile.STATE_INACTIVE && !V2RayServiceManager.isRunning })
    }

    @Test
    fun stopTimerBroadcastStopsTheTimer() {
        val received = mutableListOf<Intent>()
        val filter = IntentFilter().apply {
            addAction("com.sylazo.vpn.ACTION_UPDATE_TIMER")
            addAction("com.sylazo.vpn.ACTION_END_TIME")
        }
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // A limit of one minute; startCommand passes flags 0 and start id 1, and `stopped` is the
        // service instance.
        val stopped = Robolectric.buildService(
            TimerService::class.java,
            Intent(app, TimerService::class.java).putExtra("extra_max_minutes_duration", 1L)
        ).create().startCommand(0, 1).get()
        // The stop broadcast goes out before the main looper is advanced, so only what the service
        // sent while starting can have arrived.
        app.sendBroadcast(Intent("com.sylazo.vpn.ACTION_STOP_TIMER"))
        // Advancing the paused main looper by two minutes, twice the limit, would deliver further
        // ticks and the end broadcast if the timer still ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(shadowOf(stopped).isStoppedBySelf)
        assertEquals(1, received.size) // only the first tick, sent as it started
    }
}
