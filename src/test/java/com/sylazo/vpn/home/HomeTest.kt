/*
 * Tests home as the splash opens it, against the backend's default data. The flows covered are
 * connect with the VPN consent prompt, disconnect, the Connected and Disconnected result screens,
 * share, the countdown timer, retrying a failed ping and the two ways back to the splash. Each
 * test opens home through Host.openHome and acts on views or the activity controller. It then
 * advances the main looper with Host.run or awaitStart until an activity start, a tunnel state or
 * a recorded backend request appears. awaitStart consumes the application's queue of started
 * activities, so starts of other classes it passes over are gone for later calls. The notification
 * permission prompt is answered by calling onRequestPermissionsResult directly.
 */
package com.sylazo.vpn.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.google.android.gms.ads.AdStandIn
import com.sylazo.vpn.Host
import com.sylazo.vpn.R
import com.sylazo.vpn.ui.ConnectedActivity
import com.sylazo.vpn.ui.DisconnectedActivity
import com.sylazo.vpn.ui.MainActivity
import com.sylazo.vpn.ui.SplashActivity
import libv2ray.Libv2ray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** Home (MainActivity) as the splash opens it: connect, disconnect, the two result screens, share, timer, returns to splash. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var server: BackendServer
    /**
     * Read fresh on each use; awaitStart and the share checks consume its nextStartedActivity
     * queue.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * The link the share intents are expected to carry with the backend's default data.
     */
    private val updateLink = "https://play.google.com/store/apps/details?id=com.sylazo.vpn"

    @Before
    fun setUp() {
        Host.reset()
        AdStandIn.reset()
        server = Host.startBackend()
        Host.allowNetwork()
        Host.grantVpnPermission()
    }

    @After
    fun tearDown() {
        server.stop()
        // Stops the tunnel loop only if a test left it running.
        if (Libv2ray.isRunning()) Libv2ray.stopLoop()
    }

    /**
     * beforeHome receives the splash's hand-off intent before home is created from it.
     */
    private fun openHome(beforeHome: (Intent) -> Unit = {}) = Host.openHome(beforeHome)

    /** Runs the looper until the app starts an activity of the given class; returns its intent. */
    private fun awaitStart(target: Class<out Activity>, millis: Long = 20_000): Intent? {
        var found: Intent? = null
        Host.run(millis) {
            // Pops started intents until one has the target class or the queue is empty; intents
            // of other classes are dropped, and null is returned if none matches within millis.
            while (found == null) {
                val intent = app.nextStartedActivity ?: break
                if (intent.component?.className == target.name) found = intent
            }
            found != null
        }
        return found
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun assertShares(intent: Intent?) {
        assertEquals(Intent.ACTION_SEND, intent?.action)
        assertEquals(updateLink, intent?.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** Home asks for the notification permission as it opens; answers the prompt and returns the toast it gives. */
    private fun answerNotificationPrompt(main: MainActivity, grant: Boolean): String? {
        val request = shadowOf(main).lastRequestedPermission
        // The request must be for POST_NOTIFICATIONS alone.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // The permission is granted before the result is delivered, so a permission check by home
        // agrees with the result passed in.
        if (grant) app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Reset so the return value is only this answer's toast; null means the answer gave none,
        // as in the granted case.
        ShadowToast.reset()
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun connectAsksPermissionThenShowsConnectedViewsScreenAndTimerUntilEndOfTime() {
        val main = openHome().get()
        assertNull(answerNotificationPrompt(main, grant = true))
        // A non-null prepare result makes VpnService.prepare ask for consent. The connect tap then
        // shows a dialog, and its OK starts the consent activity for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        main.click(R.id.connectButton)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.okButton).performClick()
        val consent = shadowOf(main).nextStartedActivityForResult
        // Permission is granted before RESULT_OK comes back, so the connect that follows finds VPN
        // access in place.
        Host.grantVpnPermission()
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)

        val connected = awaitStart(ConnectedActivity::class.java)
        assertNotNull("ConnectedActivity not opened", connected)
        assertTrue(Libv2ray.isRunning())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.connectedLayout).visibility)
        assertEquals(main.getString(R.string.connected_state), main.text(R.id.tvConnectState))
        assertTrue(main.text(R.id.tvStatus).startsWith("Success: "))
        // The location home hands to ConnectedActivity in the intent extras, read here before the
        // screen is built from that same intent.
        assertEquals("Germany", connected!!.getStringExtra("location"))

        val screen = Robolectric.buildActivity(ConnectedActivity::class.java, connected).setup().get()
        assertEquals("Germany", screen.text(R.id.countryText))
        assertEquals(screen.getString(R.string.status_default), screen.text(R.id.status))
        screen.click(R.id.buttonPositive)
        assertShares(shadowOf(screen).nextStartedActivity)
        screen.click(R.id.buttonNegative)
        // The negative button finishes the result screen instead of starting anything.
        assertTrue(screen.isFinishing)

        // TimerService counts down the configuration's disconnectTime (30 minutes) into tvTimer.
        assertTrue(Host.run(5_000) { main.text(R.id.tvTimer) == "29:58" })
        // Moves the looper clock past the whole 30 minutes, so the timer runs out, the tunnel
        // stops and home finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        assertTrue(Host.run(5_000) { !Libv2ray.isRunning() })
        assertTrue(main.isFinishing)
    }

    @Test
    fun shareThenNotificationTapConnectsAndTapWhileConnectedDisconnects() {
        val home = openHome()
        val main = home.get()
        // A denied answer is met with the notification_permission_needed toast.
        assertEquals(main.getString(R.string.notification_permission_needed), answerNotificationPrompt(main, grant = false))
        main.click(R.id.shareButton)
        val share = app.nextStartedActivity
        assertShares(share)
        assertEquals(main.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))

        // An intent with action NOTIFICATION_CLICKED delivered to the running home is enough to
        // connect.
        home.newIntent(Intent(main, MainActivity::class.java).setAction("NOTIFICATION_CLICKED"))
        assertNotNull("ConnectedActivity not opened", awaitStart(ConnectedActivity::class.java))

        Host.run(2_100) // taps within 2 s of the last one are ignored
        main.click(R.id.connectButton)
        val disconnected = awaitStart(DisconnectedActivity::class.java)
        assertNotNull("DisconnectedActivity not opened", disconnected)
        assertFalse(Libv2ray.isRunning())
        // The disconnected layout and status are checked after home goes through a pause and
        // resume.
        home.pause().resume()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.disconnectedLayout).visibility)
        assertEquals(main.getString(R.string.disconnected), main.text(R.id.tvStatus))

        val screen = Robolectric.buildActivity(DisconnectedActivity::class.java, disconnected).setup().get()
        screen.click(R.id.buttonPositive)
        assertShares(shadowOf(screen).nextStartedActivity)
        screen.click(R.id.buttonNegative)
        assertTrue(screen.isFinishing)
    }

    /** With no configuration stored, the share of both result screens shares no link. */
    @Test
    fun resultScreensShareWithoutStoredConfiguration() {
        for (screen in listOf(ConnectedActivity::class.java, DisconnectedActivity::class.java)) {
            // Built with no intent and without the splash, so no configuration is stored and the
            // share intent has no EXTRA_TEXT.
            val activity = Robolectric.buildActivity(screen).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            activity.click(R.id.buttonPositive)
            val share = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, share.action)
            assertNull(share.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun pingFailureRetriesThenConnectsTheNextServer() {
        val main = openHome().get()
        // Points the connectivity test at port 1 on the loopback address, so each of the tests
        // fails; the count of three below depends on that.
        System.setProperty("sylazo.test.url", "http://127.0.0.1:1/generate_204")
        val isConnectivityTestRequest = { i: Intent -> i.action == "com.sylazo.vpn.action.service" && i.getIntExtra("key", 0) == 7 }
        // Earlier matching broadcasts are counted first, so only those after the tap are compared
        // with 3.
        val before = app.broadcastIntents.count(isConnectivityTestRequest)
        main.click(R.id.connectButton)

        // tryCount 3: three tests fail, the tunnel stops, then get-server is asked for the server after 101.
        val nextServer = { server.recorded("get-server").any { it.contains("\"serverId\":101") && it.contains("\"isConnected\":false") } }
        assertTrue(Host.run(20_000) { nextServer() })
        assertEquals(3, app.broadcastIntents.count(isConnectivityTestRequest) - before)
        // The backend's answer (server 102) is applied and the tunnel starts on it.
        assertTrue(Host.run(10_000) { main.mainViewModel.getServerId() == 102L && Libv2ray.isRunning() })
    }

    @Test
    fun unauthorizedAnswerReturnsToSplash() {
        // The splash hands on its ping time, so home reports the status at once; the backend has forgotten the token.
        val main = openHome { handOff ->
            assertTrue(handOff.getLongExtra("pingTime", 0L) > 0L)
            server.revokeTokens()
        }.get()
        assertNotNull("SplashActivity not reopened", awaitStart(SplashActivity::class.java))
        assertTrue(main.isFinishing)
    }

    @Test
    fun stayAtHomeExpiryOnResumeReturnsToSplash() {
        server.stop()
        // stayAtHomeTime is cut from 600 to 1 s, so the time limit passes within the test.
        server = Host.startBackend(Host.dataWith("\"stayAtHomeTime\": 600" to "\"stayAtHomeTime\": 1"))
        val home = openHome()
        Host.run(2_100) // more than stayAtHomeTime (1 s) after the splash's start
        // The expiry is checked when home resumes, so the pause and resume cause the return to the
        // splash.
        home.pause().resume()
        assertNotNull("SplashActivity not reopened", awaitStart(SplashActivity::class.java, 2_000))
        assertTrue(home.get().isFinishing)
    }
}
