/*
 * Drives the main VPN screen: taps on the connect button, the server card and the server picker
 * become connect or disconnect flows, and in these flows a full-screen ad of one kind (Bc, Bd, Ss
 * or Sp) may be loaded and shown before, during or after the connection comes up. Two flags in
 * MainViewModel, configReady and adsReady, are merged into readyState. A VpnConfig is decrypted,
 * stored as the custom server and passed on to start the VPN service only when both flags are
 * true, or at once for unverified users. A delayed connectivity test returns a text result, and
 * that result drives retries, server changes, the timer service and the move to ConnectedActivity.
 * Ad objects are shared through AppState, and load times and UUIDs through default preferences,
 * while the started flag set in onStart and onStop gates most asynchronous callbacks.
 */
package com.sylazo.vpn.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import coil.ComponentRegistry
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.gson.Gson
import com.sylazo.vpn.dto.ReportAdsRequest
import com.sylazo.vpn.dto.RevenueRequestModel
import com.sylazo.vpn.dto.Segment
import com.sylazo.vpn.dto.ShowAdsRequest
import com.sylazo.vpn.dto.StatusRequest
import com.sylazo.vpn.dto.VpnConfig
import com.sylazo.vpn.service.TimerService
import com.sylazo.vpn.util.AppState
import com.sylazo.vpn.util.ServerRepository
import com.sylazo.vpn.util.StatusFormatter
import com.tencent.mmkv.MMKV
import java.util.UUID
import app.vpn.core.Resource
import app.vpn.core.V2RayServiceManager
import app.common.FeedbackDialog
import app.common.MessageDialog
import app.common.RateDialog
import app.common.ServerListAdapter
import app.common.ServerSelectFragment
import components.VpnPermissionDialog
import com.sylazo.vpn.databinding.ActivityMainBinding
import com.sylazo.vpn.R
import app.main.MainViewModel
import viewmodel.ServerItem
import app.main.ServerSelectionViewModel
import app.helper.ToastHelper
import coil.decode.SvgDecoder
import com.tbruyelle.rxpermissions3.RxPermissions
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt entry point, so the by viewModels() delegates below get their MainViewModel and
 * ServerSelectionViewModel from Hilt. Both live in the activity's ViewModel scope, not the view's.
 */
@AndroidEntryPoint
class MainActivity : BaseActivity2() {

    // --- TIMER ---
    private val maxMinutesDuration: Long = 1L

    // --- BINDING & VIEWMODEL ---
    private lateinit var binding: ActivityMainBinding
    /**
     * Not private, so code outside the class can reach it. It holds connection state, stored
     * settings, preferences and the configReady, adsReady and readyState trio that gates applying
     * a config; nearly every method here reads it.
     */
    val mainViewModel: MainViewModel by viewModels()
    /**
     * Holds the picker's server list and current pick. Its selectedServer LiveData triggers
     * onServerSelected, and isAdFreeServer() decides whether an Ss ad applies.
     */
    private val serverViewModel: ServerSelectionViewModel by viewModels()

    // --- UI HELPERS ---
    private val serverAdapter by lazy { ServerListAdapter(this) }
    /**
     * Spins the outer ring from 0 to 360 degrees. It is created in startRotationAnimators, so any
     * method that starts or cancels it must run after onCreate has reached that call, or the
     * lateinit access throws.
     */
    lateinit var outerRingAnimator: ObjectAnimator
    /**
     * Spins the inner ring the other way, 0 to -360 degrees, with the same lifetime rule as
     * outerRingAnimator.
     */
    lateinit var innerRingAnimator: ObjectAnimator

    // --- TIMING ---
    private var lastConnectClickTime: Long? = null

    // --- CACHING ---
    private val mmkvStore: MMKV? by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }

    /**
     * The last interstitial loaded by either the Bc or the Bd load path. Its paid-event listener
     * reads the ad unit and response info from this field when the event fires, so a newer load
     * replaces what an older listener reads.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * The last rewarded ad from the Ss load paths. Its paid-event listener reads it the same way.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * One loading dialog per ad kind, assigned just before that kind's timer and load start. Every
     * dismiss is wrapped in try/catch, so a failure while closing it does not stop the rest of the
     * callback.
     */
    private lateinit var bcLoadingAdsDialog: AlertDialog
    private lateinit var bdLoadingAdsDialog: AlertDialog
    private lateinit var ssLoadingAdsDialog: AlertDialog
    /**
     * Consent state, read once in onCreate. canRequestAds() is checked before every ad request and
     * before a stale ad is reloaded.
     */
    private lateinit var consentInformation: ConsentInformation

    // Receives the remaining time and the end of the session from TimerService.
    private val timerReceiver = object : BroadcastReceiver() {
        // Registered without a handler, so it runs on the main thread and may touch binding
        // directly. Only the two actions added in registerTimerReceiver reach it.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.sylazo.vpn.ACTION_UPDATE_TIMER") {
                val timerValue = intent?.getStringExtra("extra_timer_value")
                binding.tvTimer.text = timerValue
                // The tick's text is shown first. The timer is then stopped if the screen is
                // visible in a premium session on a reused server, or if the screen is visible
                // while the ViewModel already says disconnected.
                if (!mainViewModel.isNewServer() && mainViewModel.isStarted() && mainViewModel.isPremium()) {
                    sendStopTimerBroadcast()
                    return
                }
                if (mainViewModel.isStarted() && mainViewModel.connectedState.value == false) {
                    sendStopTimerBroadcast()
                    return
                }
            } else if (intent?.action == "com.sylazo.vpn.ACTION_END_TIME") {
                // End of session. With a live connection the whole task is closed through
                // finishAffinity. Without one, only the VPN flag, the timer and the views are
                // reset, and the screen stays open.
                if (mainViewModel.connectedState.value == true) {
                    StatusFormatter.shutdown(this@MainActivity)
                    sendStopTimerBroadcast()
                    finishAffinity()
                    return
                }
                mainViewModel.setVpnEnabled(false)
                StatusFormatter.shutdown(this@MainActivity)
                sendStopTimerBroadcast()
                showDisconnectedViews()
            }
        }
    }

    /**
     * Hands back handling to the OnBackPressedDispatcher, so a registered callback, such as the
     * fragment back stack that holds the server picker, gets the chance to handle it.
     */
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * The back key and the gamepad B button send the task to the background instead of finishing
     * this activity; returning true consumes the event. The activity is then stopped rather than
     * destroyed, and onStop decides what happens to a live connection.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B -> {
                moveTaskToBack(false)
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Order matters. The binding must exist before any view call, initialize() runs before any
     * stored state is read, and the ring animators are built before resumeStatusFlow, which may
     * call showConnectingViews. Lifecycle-bound observers only get values once the activity is
     * started, which is after the animators exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consentInformation = AppState.getConsentInformation(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Launch-intent extras are copied into the ViewModel before initialize() and before the
        // first reads of that state below.
        readIntentExtras()
        // The service receiver and the stored configuration are set up before observers are added.
        mainViewModel.initialize()
        // Sets the arrow, hint and dimming from the selective-server setting before any connection
        // state is known.
        updateConnectionViews()
        updateConnectButtonBackground(false)
        applyButtonBackgrounds()
        // The picker gets the ViewModel's own server list object and Ss expiration value instead
        // of loading its own.
        serverViewModel.setServers(mainViewModel.getServerList())
        serverViewModel.ssExpiration = mainViewModel.ssExpiration
        configureStatusBar()
        setClickListeners()
        observeViewModels()
        mainViewModel.copyGeoData(assets)
        requestNotificationPermission()
        startRotationAnimators()
        registerTimerReceiver()
        resumeStatusFlow()
        // Needs a selected server that has a country. If either is null, this throws during
        // creation.
        updateCountryDisplay(mainViewModel.getSelectedServer()!!.country!!)
        updateDescriptionView()
        applyGradientText(binding.tvTitle)
    }

    private fun readIntentExtras() {
        mainViewModel.setOpenTimeConnected(intent.getBooleanExtra("inOpenTimeVpnConnected", false))
        mainViewModel.setPingTime(intent.getLongExtra("pingTime", 0L))
        // A serverId extra of 0, or no extra at all, is stored as null, meaning no server yet.
        val serverId = intent.getLongExtra("serverId", 0L)
        mainViewModel.setServerId(if (serverId == 0L) null else serverId)
        // The splash-config flag starts as whatever StatusFormatter.isConnected reports for this
        // context at launch.
        mainViewModel.setSplashConfig(StatusFormatter.isConnected(this))
    }

    private fun updateConnectionViews() {
        val b = binding
        // Arrow, hint and full opacity show only when isSelectiveServerEnabled() holds; otherwise the server
        // row is dimmed to 0.4.
        b.ivArrow.visibility = if (mainViewModel.isSelectiveServerEnabled()) View.VISIBLE else View.GONE
        b.tvServerHint.visibility = if (mainViewModel.isSelectiveServerEnabled()) View.VISIBLE else View.GONE
        // The arrow angle is 0 while the title text counts as disconnected and 180 otherwise.
        b.ivArrow.rotation =
            if (StatusFormatter.isDisconnected(b.tvTitle.text.toString())) 0f else 180f
        b.tvServerTitle.alpha = if (mainViewModel.isSelectiveServerEnabled()) 1f else 0.4f
        b.serverIcon.alpha = if (mainViewModel.isSelectiveServerEnabled()) 1f else 0.4f
    }

    override fun onDestroy() {
        // In a premium session, destroying this activity calls StatusFormatter.shutdown and closes
        // every activity in the task.
        if (mainViewModel.isPremium()) {
            StatusFormatter.shutdown(this)
            finishAffinity()
        }
        if (mainViewModel.isTimerReceiverRegistered()) {
            // The registration flag is checked first, and the unregister is still wrapped, because
            // unregisterReceiver throws for a receiver that is not registered.
            try { unregisterReceiver(timerReceiver) } catch (_: Exception) {}
            mainViewModel.setTimerReceiverRegistered(false)
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The home screen has a time limit. Once it has passed, the timer is stopped, the receiver
        // released and the app restarted from SplashActivity. The early return keeps the rest of
        // onResume from running.
        if (isSessionExpired()) {
            sendStopTimerBroadcast()
            if (mainViewModel.isTimerReceiverRegistered())
            {
                try
                {
                    unregisterReceiver(timerReceiver)
                }
                catch (_: Exception) {}
                mainViewModel.setTimerReceiverRegistered(false)
            }
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        mainViewModel.refreshServersCache()
        // A visible timer with no live connection, by the ViewModel's state or by
        // StatusFormatter.isConnected, means the views are stale. The connection is shut down and
        // the disconnected state restored.
        if (binding.tvTimer.visibility == View.VISIBLE &&
            (mainViewModel.connectedState.value == false || !StatusFormatter.isConnected(this))
        ) {
            StatusFormatter.shutdown(this)
            sendStopTimerBroadcast()
            showDisconnectedViews()
            binding.connectButton.isEnabled = true
        }
        // While a connect is in progress, the review and update prompts are skipped, so no dialog
        // covers the flow.
        if (binding.tvConnectState.visibility == View.VISIBLE &&
            binding.tvConnectState.text == getString(R.string.connecting)
        ) {
            return
        }
        scheduleReviewCheck()
        checkForOptionalUpdate()
    }

    override fun onStart() {
        super.onStart()
        // started is the gate that most callbacks here check. It is true between onStart and
        // onStop.
        mainViewModel.setStarted(true)
    }

    override fun onStop() {
        super.onStop()
        mainViewModel.setStarted(false)
        // Leaving the screen with a live connection that was not already up when the activity
        // opened counts as an error: the VPN is stopped, a toast is shown and the task is closed.
        if (!mainViewModel.isOpenTimeConnected() && mainViewModel.connectedState.value == true) {
            StatusFormatter.shutdown(this)
            sendStopTimerBroadcast()
            mainViewModel.setVpnEnabled(false)
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show()
            finishAffinity()
            return
        }
        // Reached only when the branch above did not return. A premium session starts the timer
        // service with the short default duration when the screen stops.
        if (mainViewModel.isPremium()) {
            startTimerServiceDefault()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A notification tap with the action NOTIFICATION_CLICKED, delivered to this running
        // instance, starts the same flow as the connect button. It skips the VPN permission check
        // done in onConnectClicked.
        if (intent.action == "NOTIFICATION_CLICKED") {
            handleConnectRequest()
        }
    }

    private fun observeViewModels() {
        // Each observer is bound to this activity's lifecycle, so none of these handlers fires
        // before onStart.
        mainViewModel.serverIdResult.observe(this) { handleSelectiveConfigResult(it) }
        serverViewModel.selectedServer.observe(this) { onServerSelected(it) }
        mainViewModel.selectedPosition.observe(this) { onServerPositionChanged(it) }
        mainViewModel.pingResult.observe(this) { onPingResult(it) }
        mainViewModel.connectedState.observe(this) { onConnectionToggled(it) }
        mainViewModel.reloadServers()
        mainViewModel.serverResource.observe(this) { handleServerResult(it) }
        mainViewModel.statusCheckResult.observe(this) { handleAuthError(it) }
        // These empty observers keep showAdsResult, adsReportResult and revenueResult observed.
        // Their values are not used on this screen.
        mainViewModel.showAdsResult.observe(this) { }
        // Sources are removed before they are added, because MediatorLiveData.addSource throws
        // when a source is added again with a different observer. Without the removal, a second
        // run of this method would fail.
        mainViewModel.readyState.removeSource(mainViewModel.configReady)
        mainViewModel.readyState.removeSource(mainViewModel.adsReady)
        // The pair holds (config ready, ads ready); both must be true before connecting.
        mainViewModel.readyState.addSource(mainViewModel.configReady) { value ->
            val state = mainViewModel.readyState.value ?: Pair(null, null)
            mainViewModel.readyState.value = Pair(value, state.second)
        }
        mainViewModel.readyState.addSource(mainViewModel.adsReady) { value ->
            val state = mainViewModel.readyState.value ?: Pair(null, null)
            mainViewModel.readyState.value = Pair(state.first, value)
        }
        // Each source writes only its own half of the pair and keeps the other half, so readyState
        // emits on every change with the latest of both. Example: configReady true, then adsReady
        // true, gives (true, null) and then (true, true).
        mainViewModel.readyState.observe(this) { onReadyStateChanged(it) }
        mainViewModel.adsReportResult.observe(this) { }
        mainViewModel.revenueResult.observe(this) { }
    }

    private fun configureStatusBar() {
        window.apply {
            // Lets the window draw the status bar background, so the black color set next takes
            // effect.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.black)
        }
    }

    private fun requestNotificationPermission() {
        // Only on Android 13 and later, where posting notifications needs a runtime permission. A
        // refusal shows a toast and changes nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RxPermissions(this).request(Manifest.permission.POST_NOTIFICATIONS).subscribe { isGranted: Boolean ->
                if (!isGranted) {
                    ToastHelper.showToast(this, R.string.notification_permission_needed)
                }
            }
        }
    }

    private fun startRotationAnimators() {
        // Only builds the animators. Duration, repeat mode and start are set in
        // showConnectingViews.
        outerRingAnimator = ObjectAnimator.ofFloat(binding.ivRingOuter, "rotation", 0f, 360f)
        innerRingAnimator = ObjectAnimator.ofFloat(binding.ivRingInner, "rotation", 0f, -360f)
    }

    private fun registerTimerReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.sylazo.vpn.ACTION_UPDATE_TIMER")
            addAction("com.sylazo.vpn.ACTION_END_TIME")
        }
        // Not exported, so only broadcasts from this app reach timerReceiver. The ViewModel flag
        // records the registration so that each unregister site can skip a second unregister.
        ContextCompat.registerReceiver(this, timerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        mainViewModel.setTimerReceiverRegistered(true)
    }

    /**
     * Gives the servers, info and share buttons a white card with a thin border ring and a grey
     * ripple.
     */
    private fun applyButtonBackgrounds() {
        // The border layer is a left-to-right gradient whose four stops are the same color, so it
        // paints a flat fill.
        val borderDrawable =
            GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf("#FFFFFF".toColorInt(), "#FFFFFF".toColorInt(),
                    "#FFFFFF".toColorInt(), "#FFFFFF".toColorInt())
            )
        val innerDrawable = GradientDrawable().apply {
            cornerRadius = 36f
            setColor(Color.WHITE)
        }
        val layerDrawable = LayerDrawable(arrayOf<Drawable>(borderDrawable, innerDrawable))
        // The inner white layer is inset by 6 pixels on each side, which leaves a 6-pixel band of
        // the border layer visible around it.
        layerDrawable.setLayerInset(1, 6, 6, 6, 6)
        // All three ripples wrap the same LayerDrawable instance, so the three buttons share one
        // border and one inner drawable.
        val rippleBackgroundServers = RippleDrawable(
            ColorStateList.valueOf("#E0E0E0".toColorInt()),
            layerDrawable,
            null
        )
        val rippleBackgroundInfo = RippleDrawable(
            ColorStateList.valueOf("#E0E0E0".toColorInt()),
            layerDrawable,
            null
        )
        val rippleBackgroundShare = RippleDrawable(
            ColorStateList.valueOf("#E0E0E0".toColorInt()),
            layerDrawable,
            null
        )
        binding.serversButton.background = rippleBackgroundServers
        binding.infoButton.background = rippleBackgroundInfo
        binding.shareButton.background = rippleBackgroundShare
    }

    private fun setClickListeners() {
        // Three views start the same connect action.
        binding.connectButton.setOnClickListener { onConnectClicked() }
        binding.ivPower.setOnClickListener { onConnectClicked() }
        binding.tvTapToConnect.setOnClickListener { onConnectClicked() }
        binding.infoButton.setOnClickListener {}
        // Ignored while the connect button is disabled or a connect is in progress. The retry
        // count is reset to 1 first. Before the picker opens, a fresh stored Sp ad is shown
        // instead when the user is verified and disconnected, or unverified and connected.
        binding.serversButton.setOnClickListener {
            if (binding.connectButton.isEnabled) {
                if (binding.tvConnectState.visibility == View.VISIBLE &&
                    binding.tvConnectState.text == getString(R.string.connecting)
                ) {
                    return@setOnClickListener
                }
                mainViewModel.setRetryCount(1)
                if (mainViewModel.isVerified() != null && mainViewModel.isVerified() == true
                    && AppState.getSpAd() != null && isSpAdFresh()
                    && mainViewModel.connectedState.value == false
                ) {
                    showSpAd()
                    return@setOnClickListener
                }
                if (mainViewModel.isVerified() != null && mainViewModel.isVerified() == false
                    && AppState.getSpAd() != null && isSpAdFresh()
                    && mainViewModel.connectedState.value == true
                ) {
                    showSpAd()
                    return@setOnClickListener
                }
                // The picker opens only when isSelectiveServerEnabled() holds. manualSelection and
                // selectionPending tell the later flow that the choice was made by hand.
                if (mainViewModel.isSelectiveServerEnabled()) {
                    mainViewModel.setManualSelection(true)
                    mainViewModel.setSelectionPending(true)
                    val fragment = ServerSelectFragment()
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
        // Shares the text built by the ViewModel.
        binding.shareButton.setOnClickListener { shareApp() }
        // Same rules as the servers button: nothing happens while disabled or connecting, a fresh
        // Sp ad takes precedence, and the picker opens only when selective servers are enabled.
        binding.serverCard.setOnClickListener {
            if (binding.connectButton.isEnabled) {
                if (binding.tvConnectState.visibility == View.VISIBLE &&
                    binding.tvConnectState.text == getString(R.string.connecting)
                ) {
                    return@setOnClickListener
                }
                mainViewModel.setRetryCount(1)
                if (mainViewModel.isVerified() != null && mainViewModel.isVerified() == true
                    && AppState.getSpAd() != null && isSpAdFresh()
                    && mainViewModel.connectedState.value == false
                ) {
                    showSpAd()
                    return@setOnClickListener
                }
                if (mainViewModel.isVerified() != null && mainViewModel.isVerified() == false
                    && AppState.getSpAd() != null && isSpAdFresh()
                    && mainViewModel.connectedState.value == true
                ) {
                    showSpAd()
                    return@setOnClickListener
                }
                if (mainViewModel.isSelectiveServerEnabled()) {
                    mainViewModel.setManualSelection(true)
                    mainViewModel.setSelectionPending(true)
                    val fragment = ServerSelectFragment()
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
        // Does not disconnect directly. It asks for a delayed connectivity test through
        // sendStopTimerRequest, and onPingResult handles what follows.
        binding.disconnectButton.setOnClickListener { sendStopTimerRequest() }
        binding.rvServers.apply {
            // A fixed size lets the list skip measuring itself again when its items change.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = serverAdapter
        }
    }

    private fun sendStopTimerRequest() {
        // Only shows the stopping text and schedules the test. A disconnect then depends on
        // onPingResult getting a failing result and running out of retries.
        if (mainViewModel.connectedState.value == true) {
            setStatusText(getString(R.string.stopping))
            // Waits getDelayPingTime() seconds before the connectivity test. Example: 2 gives 2,000
            // ms. Nothing happens unless currently connected.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    mainViewModel.requestConnectivityTest()
                },
                mainViewModel.getDelayPingTime() * 1000
            )
        }
    }

    private fun onConnectClicked() {
        // With VPN permission already granted, the connect flow runs at once. Otherwise the
        // permission dialog comes first.
        if (mainViewModel.hasVpnPermission(this)) {
            handleConnectRequest()
            return
        }
        showVpnPermissionDialog()
    }

    private fun showVpnPermissionDialog() {
        // The dialog's callback checks the permission again and reopens the dialog until it is
        // granted, so the connect flow never starts without permission.
        VpnPermissionDialog(this).show {
            if (mainViewModel.hasVpnPermission(this)) {
                handleConnectRequest()
            } else {
                showVpnPermissionDialog()
            }
        }
    }

    private fun shareApp() {
        Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            putExtra(Intent.EXTRA_TEXT, mainViewModel.getShareText())
            type = "text/plain"
            // The text/plain send intent is started directly, without a chooser.
            startActivity(this)
        }
    }

    private fun handleSelectiveConfigResult(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.SUCCESS -> onSelectiveConfigLoaded()
            Resource.Status.LOADING -> {}
            // An error for the selected server's config resets the session: the timer is stopped,
            // the disconnected views are shown, the VPN flag is turned off and lastId is cleared.
            // LOADING is ignored.
            Resource.Status.ERROR ->
            {
                sendStopTimerBroadcast()
                showDisconnectedViews()
                mainViewModel.setVpnEnabled(false)
                mainViewModel.setLastId(null)
            }
        }
    }

    private fun onSelectiveConfigLoaded() {
        // Marks the config half of readyState only while started. A result that arrives in the
        // background is dropped and the pair stays incomplete.
        if (!mainViewModel.isStarted()) {
            return
        }
        mainViewModel.configReady.postValue(true)
    }

    private fun handleServerResult(resource: Resource<*>) {
        when (resource.status) {
            // On success the data must be a non-null VpnConfig, or this line throws.
            Resource.Status.SUCCESS -> handleVpnConfig(resource.data!! as VpnConfig)
            Resource.Status.LOADING -> {}
            Resource.Status.ERROR -> {
                StatusFormatter.shutdown(this)
                sendStopTimerBroadcast()
                showDisconnectedViews()
                binding.connectButton.isEnabled = true
                // An error message of 401, after trimming, sends the user back through
                // SplashActivity and closes this screen. Any other error only resets the views and
                // enables the connect button again.
                if (resource.message?.trim() == "401")
                {
                    if (mainViewModel.isTimerReceiverRegistered())
                    {
                        try
                        {
                            unregisterReceiver(timerReceiver)
                        }
                        catch (_: Exception) {}
                        mainViewModel.setTimerReceiverRegistered(false)
                    }
                    startActivity(Intent(this, SplashActivity::class.java))
                    finish()
                }
            }
        }
    }

    private fun handleAuthError(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.SUCCESS, Resource.Status.LOADING -> {}
            Resource.Status.ERROR -> {
                // Only an error whose trimmed message is 401 does anything here. The connection is
                // then torn down, the receiver released and the app restarted from SplashActivity,
                // as in handleServerResult.
                if (resource.message?.trim() == "401")
                {
                    StatusFormatter.shutdown(this)
                    sendStopTimerBroadcast()
                    showDisconnectedViews()
                    sendStopTimerBroadcast()
                    if (mainViewModel.isTimerReceiverRegistered())
                    {
                        try
                        {
                            unregisterReceiver(timerReceiver)
                        }
                        catch (_: Exception) {}
                        mainViewModel.setTimerReceiverRegistered(false)
                    }
                    startActivity(Intent(this, SplashActivity::class.java))
                    finish()
                }
            }
        }
    }

    private fun onServerSelected(server: ServerItem) {
        // Runs when the picker posts a server and is ignored while stopped. Both readiness flags
        // are cleared first, so a stale pair cannot apply the previous config.
        if (!mainViewModel.isStarted()) {
            return
        }
        mainViewModel.adsReady.postValue(false)
        mainViewModel.configReady.postValue(false)
        // When no Ss ad will be needed, the pending-selection mark is cleared now.
        if (serverViewModel.isAdFreeServer() || !mainViewModel.isSsAdsEnabled()) {
            mainViewModel.setSelectionPending(false)
        }
        // && binds tighter than ||, so this reads (connected and not premium) or Ss ads off or (Ss
        // ads on and ad-free server). Example: a premium user who is connected, with Ss ads on and
        // a server that is not ad-free, gives false, so the live connection is kept while the ad
        // path runs.
        if (StatusFormatter.isConnected(this) && !mainViewModel.isPremium() || !mainViewModel.isSsAdsEnabled()
            || mainViewModel.isSsAdsEnabled() && serverViewModel.isAdFreeServer()
        ) {
            StatusFormatter.shutdown(this)
            sendStopTimerBroadcast()
            // Passing false keeps showDisconnectedViews from overwriting the card with the old
            // selection's country just before the new pick is shown.
            showDisconnectedViews(false)
            mainViewModel.setVpnEnabled(false)
            mainViewModel.setLastId(null)
        }
        showConnectingViews()
        // The card switches to the picked server at once, using its flag link, before any config
        // is known.
        updateCountryDisplay(VpnConfig.Country(server.countryName, server.persianLocation, null, server.flagLink))
        // Waits 500 ms and checks again that the activity is started before choosing the ad or config path.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // Checked again after the delay. With Ss ads applying, a verified user sees the ad
                // before connecting, a connected premium session sees it after, and otherwise a
                // cached config, if any, is applied as a selective server. If none of these holds,
                // nothing more happens.
                if (mainViewModel.isStarted()) {
                    if (mainViewModel.isSsAdsEnabled() && !serverViewModel.isAdFreeServer()) {
                        if (mainViewModel.isVerified() != null && mainViewModel.isVerified()!!) {
                            requestSsAdBeforeConnect()
                            return@postDelayed
                        }
                        if (mainViewModel.connectedState.value == true && mainViewModel.isPremium()) {
                            mainViewModel.setSelectionPending(false)
                            requestSsAdAfterConnect()
                            return@postDelayed
                        }
                        val config = mainViewModel.getCachedConfig()
                        if (config != null) {
                            applyVpnConfig(config, isSelectiveServer = true)
                            return@postDelayed
                        }
                    } else {
                        // No ad is needed, so the ads half is marked ready and the server's config
                        // is requested. readyState completes when handleSelectiveConfigResult
                        // marks the config half.
                        mainViewModel.adsReady.postValue(true)
                        serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
                    }
                }
            },
            500L
        )
    }

    private fun onServerPositionChanged(position: Int) {
        // A negative position means no single row is known, so the whole list is rebound.
        if (position >= 0) {
            serverAdapter.notifyItemChanged(position)
        } else {
            serverAdapter.notifyDataSetChanged()
        }
    }

    private fun onPingResult(result: String?) {
        setStatusText(result)
        // result must be non-null and at least five characters long, or the !! or the substring
        // throws. Success means its first five characters match the first five of the ping_success
        // string.
        if (result!!.substring(0, 5).startsWith(getString(R.string.ping_success).substring(0, 5))) {
            mainViewModel.setRetryCount(1)
            if (mainViewModel.isStarted()) {
                // On success while started, the VPN is marked enabled and the ping time read from
                // the text is stored. The next step depends on a new server, verification and
                // premium state.
                mainViewModel.setVpnEnabled(true)
                StatusFormatter.extractPing(result)?.let { mainViewModel.setPingTime(it.toLong()) }
                // New server: a verified user goes straight to the connected views, the timer and,
                // 500 ms later, ConnectedActivity. An unverified or unknown user sees an Ss ad
                // first when shouldShowSsAd() allows it, and otherwise follows the same connected
                // path.
                if (mainViewModel.isNewServer()) {
                    if (mainViewModel.isVerified() != null && mainViewModel.isVerified()!!) {
                        if (mainViewModel.isVerified()!!) {
                            showConnectedViews()
                            startTimerService()
                            Handler(Looper.getMainLooper()).postDelayed({ openConnectedScreen() }, 500L)
                        }
                    } else if (mainViewModel.shouldShowSsAd()) {
                        mainViewModel.setSelectionPending(false)
                        requestSsAdAfterConnect()
                    } else {
                        showConnectedViews()
                        startTimerService()
                        Handler(Looper.getMainLooper()).postDelayed({ openConnectedScreen() }, 500L)
                    }
                } else if (!mainViewModel.isPremium()) {
                    // Existing server, not premium: connected views, the timer service and the
                    // connected screen.
                    showConnectedViews()
                    startTimerService()
                    Handler(Looper.getMainLooper()).postDelayed({ openConnectedScreen() }, 500L)
                } else if (!mainViewModel.isAdFree()) {
                    // Premium and not ad-free: a Bc ad follows the connection. Premium and ad-free
                    // does nothing here beyond enabling the button again below.
                    requestBcAdAfterConnect()
                }
            } else {
                // Success that arrives while stopped is treated as an error, and the connection is
                // shut down.
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show()
                StatusFormatter.shutdown(this)
                sendStopTimerBroadcast()
                mainViewModel.setVpnEnabled(false)
            }
            // Runs after every success, started or not.
            binding.connectButton.isEnabled = true
        } else if (mainViewModel.connectedState.value == true) {
            // A failure while the ViewModel still says connected retests after the ping delay
            // until the retry count reaches the maximum. Example: count 1 and maximum 3 allow
            // three failing tests, since the count goes 1, 2, 3 and the third failure gives up. A
            // failure with connectedState false or null does nothing.
            if (mainViewModel.getRetryCount() < mainViewModel.getMaxRetryCount()) {
                mainViewModel.setRetryCount(mainViewModel.getRetryCount() + 1)
                Handler(Looper.getMainLooper()).postDelayed(
                    { mainViewModel.requestConnectivityTest() },
                    mainViewModel.getDelayPingTime() * 1000
                )
                return
            }
            // Out of retries: the connection is shut down before the next step is chosen.
            StatusFormatter.shutdown(this)
            sendStopTimerBroadcast()
            mainViewModel.setVpnEnabled(false)
            // Single-server mode has no other server to try, so it ends disconnected.
            if (mainViewModel.isSingleServerMode()) {
                showDisconnectedViews()
                binding.connectButton.isEnabled = true
                return
            }
            // A premium session on a new server asks again for the same selected server, with the
            // ads half already marked ready.
            if (mainViewModel.isNewServer() && mainViewModel.isPremium()) {
                mainViewModel.setSelectionPending(false)
                serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
                mainViewModel.adsReady.postValue(true)
                return
            }
            // A verified user starts a fresh pair, with ads ready and config pending, so the next
            // config alone completes readyState.
            if (mainViewModel.isVerified() != null && mainViewModel.isVerified()!!) {
                mainViewModel.configReady.postValue(false)
                mainViewModel.adsReady.postValue(true)
            }
            // Server attempts rise by one each time applyBlockApps runs and go back to 0 in
            // showDisconnectedViews. Example: with a maximum of 3, a new server is requested after
            // the first and second applied configs fail; after the third, the screen returns to
            // disconnected.
            if (mainViewModel.getServerAttempts() < mainViewModel.getMaxServerAttempts()) {
                // Try another server with a fresh status request.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        requestConnection(
                            StatusRequest(
                                serverId = mainViewModel.getServerId(),
                                isVerified = mainViewModel.isVerified() ?: false,
                                isConnected = false,
                                isAutoConnect = mainViewModel.isAutoConnect(),
                                segment = Segment.Home
                            ),
                            true
                        )
                    },
                    1000L
                )
            } else {
                showDisconnectedViews()
                binding.connectButton.isEnabled = true
            }
        }
    }

    private fun onConnectionToggled(connected: Boolean?) {
        // connected must not be null. The adapter is told first, so the rows match the state even
        // when the rest is skipped.
        serverAdapter.setConnected(connected!!)
        if (connected) {
            // A connection that comes up while the activity is stopped is torn down immediately.
            if (!mainViewModel.isStarted()) {
                StatusFormatter.shutdown(this)
                sendStopTimerBroadcast()
                mainViewModel.setVpnEnabled(false)
                return
            }
            // When the connection comes up while started, the status shows connected and the retry
            // count restarts at 1. After getDelayPingTime() seconds, a connectivity test runs and
            // onPingResult decides whether the connection succeeded.
            setStatusText(getString(R.string.connected))
            mainViewModel.setRetryCount(1)
            Handler(Looper.getMainLooper()).postDelayed(
                { mainViewModel.requestConnectivityTest() },
                mainViewModel.getDelayPingTime() * 1000
            )
        }
    }

    private fun onReadyStateChanged(state: Pair<Boolean?, Boolean?>) {
        val (configDone, adsDone) = state
        // Acts only on (true, true). Both flags are posted back to false at once, so the same pair
        // cannot apply a second config. postValue delivers these resets later on the main thread.
        if (configDone == true && adsDone == true) {
            mainViewModel.adsReady.postValue(false)
            mainViewModel.configReady.postValue(false)
            // Same server: the stored selected server's config is applied. New server: the data of
            // the last serverIdResult is applied, and only while started.
            if (!mainViewModel.isNewServer()) {
                val config = mainViewModel.getSelectedServer()
                if (config != null) {
                    applyVpnConfig(config)
                }
            } else if (mainViewModel.isStarted()) {
                val resource = mainViewModel.serverIdResult.value
                if (resource != null) {
                    val config = resource.data as VpnConfig?
                    if (config != null) {
                        applyVpnConfig(config, isSelectiveServer = true)
                    }
                }
            }
        }
    }

    /**
     * Order of checks: consent and Bc ads enabled, then the ads SDK started. A cached Bc ad is
     * shown at once. Otherwise one is loaded unless a load is already running, and in that case
     * that load's callbacks continue the flow.
     */
    private fun requestBcAdAfterConnect() {
        if (consentInformation.canRequestAds() && mainViewModel.isBcAdsEnabled()) {
            if (AppState.mobileAdsStarted.get()) {
                if (AppState.getBcAd() != null && mainViewModel.isStarted()) {
                    showBcAdAfterConnect()
                    binding.connectButton.isEnabled = false
                    return
                }
                if (mainViewModel.isStarted()) {
                    if (!AppState.isBcLoading()) {
                        loadBcAdAfterConnect()
                    }
                    return
                }
                // Not started: an error toast and the disconnected views; no load is attempted.
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show()
                showDisconnectedViews()
                return
            }
            // The SDK has not been started yet, so initialisation comes first and its callback
            // starts the load.
            initAdsForBcAfterConnect()
            return
        }
        // Without consent, or with Bc ads off, the connection is requested directly and the ads
        // half is marked ready at once.
        requestConnection(
            StatusRequest(
                serverId = mainViewModel.getServerId(),
                isVerified = mainViewModel.isVerified() ?: false,
                isConnected = false,
                isAutoConnect = mainViewModel.isAutoConnect(),
                segment = Segment.Home
            )
        )
        mainViewModel.adsReady.postValue(true)
    }

    /**
     * Same decision steps as requestBcAdAfterConnect, but it calls the before-connect show and
     * load variants.
     */
    private fun requestBcAdBeforeConnect() {
        if (consentInformation.canRequestAds() && mainViewModel.isBcAdsEnabled()) {
            if (AppState.mobileAdsStarted.get()) {
                if (AppState.getBcAd() != null && mainViewModel.isStarted()) {
                    showBcAdBeforeConnect()
                    binding.connectButton.isEnabled = false
                    return
                }
                if (mainViewModel.isStarted()) {
                    if (!AppState.isBcLoading()) {
                        loadBcAdBeforeConnect()
                    }
                    return
                }
                showDisconnectedViews()
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show()
                return
            }
            initAdsForBcBeforeConnect()
            return
        }
        requestConnection(
            StatusRequest(
                serverId = mainViewModel.getServerId(),
                isVerified = mainViewModel.isVerified() ?: false,
                isConnected = false,
                isAutoConnect = mainViewModel.isAutoConnect(),
                segment = Segment.Home
            )
        )
        mainViewModel.adsReady.postValue(true)
    }

    /**
     * Bd ad on the disconnect path. Unlike the Bc paths, each branch that neither shows nor loads
     * an ad tears the connection down and, after 500 ms, clears lastId and opens
     * DisconnectedActivity.
     */
    private fun requestBdAd() {
        if (consentInformation.canRequestAds() && mainViewModel.isBdAdsEnabled()) {
            if (AppState.mobileAdsStarted.get()) {
                if (AppState.getBdAd() != null && mainViewModel.isStarted()) {
                    showBdAd()
                    return
                }
                if (mainViewModel.isStarted()) {
                    if (!AppState.isBdLoading()) {
                        loadBdAd()
                        return
                    }
                    // A load is already running while started. The connection is torn down without
                    // waiting for that load.
                    StatusFormatter.shutdown(this)
                    sendStopTimerBroadcast()
                    mainViewModel.setVpnEnabled(false)
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            mainViewModel.setLastId(null)
                            openDisconnectedScreen()
                        },
                        500L
                    )
                }
                return
            }
            initAdsForBd()
            return
        }
        // No consent, or Bd ads off: disconnect without an ad.
        StatusFormatter.shutdown(this)
        sendStopTimerBroadcast()
        mainViewModel.setVpnEnabled(false)
        Handler(Looper.getMainLooper()).postDelayed(
            {
                mainViewModel.setLastId(null)
                openDisconnectedScreen()
            },
            500L
        )
    }

    private fun requestSsAdAfterConnect() {
        // Ss ad after the connection is up, only for servers that are not ad-free. The decision
        // steps match requestBcAdAfterConnect.
        if (consentInformation.canRequestAds() && mainViewModel.isSsAdsEnabled() && !serverViewModel.isAdFreeServer()) {
            if (AppState.mobileAdsStarted.get()) {
                if (AppState.getSsAd() != null && mainViewModel.isStarted()) {
                    showSsAdAfterConnect()
                    binding.connectButton.isEnabled = false
                    return
                }
                if (mainViewModel.isStarted()) {
                    if (!AppState.isSsLoading()) {
                        loadSsAdAfterConnect()
                    }
                    return
                }
                // Not started: an error toast and a full shutdown with the VPN flag off.
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show()
                StatusFormatter.shutdown(this)
                sendStopTimerBroadcast()
                mainViewModel.setVpnEnabled(false)
                return
            }
            initAdsForSsAfterConnect()
            return
        }
        // Without consent, with Ss ads off or on an ad-free server, the connection is shut down,
        // and 500 ms later the selected server is requested again with the ads half marked ready.
        StatusFormatter.shutdown(this)
        sendStopTimerBroadcast()
        Handler(Looper.getMainLooper()).postDelayed(
            {
                mainViewModel.adsReady.postValue(true)
                serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
            },
            500L
        )
    }

    /**
     * Checks run in a different order from the after-connect variant: SDK start first, then a
     * cached ad, then started state, then a load. If a load is already in progress, nothing
     * happens here and its callbacks continue the flow.
     */
    private fun requestSsAdBeforeConnect() {
        if (consentInformation.canRequestAds() && mainViewModel.isSsAdsEnabled() && !serverViewModel.isAdFreeServer()) {
            if (!AppState.mobileAdsStarted.get()) {
                initAdsForSsBeforeConnect()
                return
            }
            if (AppState.getSsAd() != null && mainViewModel.isStarted()) {
                showSsAdBeforeConnect()
                binding.connectButton.isEnabled = false
                return
            }
            if (!mainViewModel.isStarted()) {
                showDisconnectedViews()
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show()
                return
            }
            if (!AppState.isSsLoading()) {
                loadSsAdBeforeConnect()
                return
            }
        } else {
            // Ss ads do not apply, so the ads half is marked ready and the selected server's
            // config is requested.
            mainViewModel.adsReady.postValue(true)
            serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
        }
    }

    private fun initAdsForSsAfterConnect() {
        // getAndSet(true) claims the single MobileAds.initialize call through the flag shared in
        // AppState. A caller that finds it already claimed returns without loading, even if
        // initialisation has not finished yet.
        if (AppState.mobileAdsStarted.getAndSet(true)) {
            return
        }
        // The completion callback loads the Ss ad if the screen is still started. Otherwise the
        // connection is shut down with an error toast.
        MobileAds.initialize(this) {
            if (mainViewModel.isStarted()) {
                loadSsAdAfterConnect()
                return@initialize
            }
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show()
            StatusFormatter.shutdown(this)
            sendStopTimerBroadcast()
            mainViewModel.setVpnEnabled(false)
        }
    }

    private fun initAdsForSsBeforeConnect() {
        // Before-connect variant: if the screen is no longer started when initialisation
        // completes, nothing is loaded and no error is shown.
        if (AppState.mobileAdsStarted.getAndSet(true)) {
            return
        }
        MobileAds.initialize(this) {
            if (mainViewModel.isStarted()) {
                loadSsAdBeforeConnect()
            }
        }
    }

    private fun initAdsForBcAfterConnect() {
        // Same pattern as initAdsForSsAfterConnect, for the Bc after-connect load, including the
        // shutdown when stopped.
        if (AppState.mobileAdsStarted.getAndSet(true)) {
            return
        }
        MobileAds.initialize(this) {
            if (mainViewModel.isStarted()) {
                loadBcAdAfterConnect()
                return@initialize
            }
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show()
            StatusFormatter.shutdown(this)
            sendStopTimerBroadcast()
            mainViewModel.setVpnEnabled(false)
        }
    }

    private fun initAdsForBcBeforeConnect() {
        // Same pattern as initAdsForSsBeforeConnect, for the Bc before-connect load.
        if (AppState.mobileAdsStarted.getAndSet(true)) {
            return
        }
        MobileAds.initialize(this) {
            if (mainViewModel.isStarted()) {
                loadBcAdBeforeConnect()
            }
        }
    }

    private fun initAdsForBd() {
        // The SDK is claimed once; when ready, the Bd ad loads only if the screen is still
        // started.
        if (AppState.mobileAdsStarted.getAndSet(true)) {
            return
        }
        MobileAds.initialize(this) {
            if (mainViewModel.isStarted()) {
                loadBdAd()
            }
        }
    }

    private fun loadBcAdAfterConnect() {
        // Loads a Bc interstitial for the after-connect path, only when none is cached and no load
        // is running. A timeout timer races the load, and the Bc timed-out flag tells the load
        // callbacks that arrive later to skip connecting.
        if (!AppState.isBcLoading() && AppState.getBcAd() == null) {
            // Both readiness flags are cleared, so the pair completes only after the ad flow and a
            // new config.
            mainViewModel.adsReady.postValue(false)
            mainViewModel.configReady.postValue(false)
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading_ads, null)
            dialogView.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.loading_ads)
            // Not cancelable, so the user cannot close it while the load runs. The timer or the
            // load callbacks close it.
            bcLoadingAdsDialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()
            bcLoadingAdsDialog.show()
            bcLoadingAdsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lottieView: LottieAnimationView = dialogView.findViewById(R.id.lottieLoading)
            lottieView.repeatCount = LottieDrawable.INFINITE
            lottieView.repeatMode = LottieDrawable.RESTART
            lottieView.playAnimation()
            // Any earlier Bc timer is cancelled and the timed-out flag reset before the new timer
            // starts.
            mainViewModel.getBcTimer()?.cancel()
            mainViewModel.setBcTimedOut(false)
            // A new UUID and the start time identify and time this load in the reports.
            generateBcAdsUuid()
            saveBcStartTime(System.currentTimeMillis())
            // getAdLoadTimeout() is in seconds and is turned into milliseconds. Example: 8 gives
            // 8,000 ms. Ticks arrive each second and are ignored.
            val countDownTimerValue = mainViewModel.getAdLoadTimeout() * 1000
            mainViewModel.setBcTimer(object : CountDownTimer(countDownTimerValue, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}

                // Timeout: the ad is given up, the connection is requested without it and the ads
                // half is marked ready. When stopped, only the button and the views are reset.
                override fun onFinish() {
                    mainViewModel.setBcTimedOut(true)
                    try {
                        if (bcLoadingAdsDialog.isShowing) {
                            bcLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    if (mainViewModel.isStarted()) {
                        requestConnection(
                            StatusRequest(
                                serverId = mainViewModel.getServerId(),
                                isVerified = mainViewModel.isVerified() ?: false,
                                isConnected = false,
                                isAutoConnect = mainViewModel.isAutoConnect(),
                                segment = Segment.Home
                            )
                        )
                        mainViewModel.adsReady.postValue(true)
                    } else {
                        binding.connectButton.isEnabled = true
                        showDisconnectedViews()
                    }
                }
            }.start())
            // Marks the load as running, so the request paths and a second call here do not start
            // another one. Both load callbacks clear it.
            AppState.setBcLoading(true)
            // Revenue from an earlier ad is dropped, so it cannot be sent for this load.
            mainViewModel.setBcRevenue(null)
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, mainViewModel.getBcAdUnitId(), adRequest, object : InterstitialAdLoadCallback() {
                // Load failure: the end time is stored for the elapsed-seconds report, the shared
                // ad cleared and the timer cancelled. After 500 ms the dialog closes. Unless the
                // timeout already acted, the connection is then requested, or an error is shown
                // when stopped. The failure is reported in every case.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    StatusFormatter.shutdown(this@MainActivity)
                    saveBcEndTime(System.currentTimeMillis())
                    AppState.setBcAd(null)
                    AppState.setBcLoading(false)
                    mainViewModel.getBcTimer()?.cancel()
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            try {
                                if (bcLoadingAdsDialog.isShowing) {
                                    bcLoadingAdsDialog.dismiss()
                                }
                            } catch (_: Exception) {}
                            if (mainViewModel.isStarted() && !mainViewModel.isBcTimedOut()) {
                                requestConnection(
                                    StatusRequest(
                                        serverId = mainViewModel.getServerId(),
                                        isVerified = mainViewModel.isVerified() ?: false,
                                        isConnected = false,
                                        isAutoConnect = mainViewModel.isAutoConnect(),
                                        segment = Segment.Home
                                    )
                                )
                            } else if (!mainViewModel.isStarted() && !mainViewModel.isBcTimedOut()) {
                                showDisconnectedViews()
                                Toast.makeText(this@MainActivity, getString(R.string.error), Toast.LENGTH_LONG).show()
                            }
                            mainViewModel.reportAds(
                                ReportAdsRequest(
                                    mainViewModel.getServerId(), false, getBcElapsedSeconds(),
                                    getBcAdsUuid(), mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                            // Set even when the timeout already marked the ads half, so the pair
                            // can still complete from this path.
                            mainViewModel.adsReady.postValue(true)
                        },
                        500L
                    )
                }

                // Load success: the paid listener prepares a revenue record, which is sent only
                // once the ad is dismissed.
                override fun onAdLoaded(ad: InterstitialAd) {
                    saveBcEndTime(System.currentTimeMillis())
                    interstitialAd = ad
                    // Runs when the ad reports a paid event. getServerId() and getDeviceId() must
                    // be non-null; if either is null, the exception is swallowed and no revenue is
                    // stored for this ad.
                    interstitialAd?.setOnPaidEventListener { adValue ->
                        try {
                            val valueMicros = adValue.valueMicros
                            val currencyCode = adValue.currencyCode
                            val precisionType = adValue.precisionType
                            val adUnitId = interstitialAd!!.adUnitId
                            val adapterInfo = interstitialAd!!.responseInfo.loadedAdapterResponseInfo
                            val adSourceName = adapterInfo?.adSourceName
                            val latencyMillis = adapterInfo?.latencyMillis
                            val adSourceId = adapterInfo?.adSourceId
                            val adSourceInstanceName = adapterInfo?.adSourceInstanceName
                            val adSourceInstanceId = adapterInfo?.adSourceInstanceId
                            val extras = interstitialAd!!.responseInfo.responseExtras
                            val groupName = extras.getString("mediation_group_name")
                            val abTestName = extras.getString("mediation_ab_test_name")
                            val abTestVariant = extras.getString("mediation_ab_test_variant")
                            mainViewModel.setBcRevenue(
                                RevenueRequestModel(
                                    mainViewModel.getServerId()!!, mainViewModel.getDeviceId()!!, getBcAdsUuid(),
                                    latencyMillis, valueMicros, currencyCode, precisionType,
                                    mainViewModel.getNativeWrapper().encNative(adUnitId), adSourceName, adSourceId,
                                    adSourceInstanceName, adSourceInstanceId, groupName, abTestName, abTestVariant,
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                        } catch (_: Exception) {}
                    }
                    try {
                        if (bcLoadingAdsDialog.isShowing) {
                            bcLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    // The timer is cancelled and the ad published to AppState before the choice to
                    // show it.
                    mainViewModel.getBcTimer()?.cancel()
                    AppState.setBcAd(ad)
                    AppState.setBcLoading(false)
                    // Shown only if started and the timeout has not fired. If the timeout already
                    // fired, the ad stays in AppState for a later show. If the screen stopped
                    // before the timeout, the connection is shut down and the load reported as
                    // successful 500 ms later.
                    if (mainViewModel.isStarted() && !mainViewModel.isBcTimedOut()) {
                        showBcAdAfterConnect()
                        binding.connectButton.isEnabled = false
                    } else if (!mainViewModel.isStarted() && !mainViewModel.isBcTimedOut()) {
                        StatusFormatter.shutdown(this@MainActivity)
                        Toast.makeText(this@MainActivity, getString(R.string.error), Toast.LENGTH_LONG).show()
                        showDisconnectedViews()
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                mainViewModel.reportAds(
                                    ReportAdsRequest(
                                        null, true, getBcElapsedSeconds(), getBcAdsUuid(),
                                        mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                    )
                                )
                            },
                            500L
                        )
                    }
                }
            })
        }
    }

    /**
     * Before-connect twin of loadBcAdAfterConnect, with the same timer and flags. A failed load
     * closes the dialog and acts at once rather than after 500 ms, does not call
     * StatusFormatter.shutdown, and reports a null server id.
     */
    private fun loadBcAdBeforeConnect() {
        if (!AppState.isBcLoading() && AppState.getBcAd() == null) {
            mainViewModel.adsReady.postValue(false)
            mainViewModel.configReady.postValue(false)
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading_ads, null)
            dialogView.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.loading_ads)
            bcLoadingAdsDialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()
            bcLoadingAdsDialog.show()
            bcLoadingAdsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lottieView: LottieAnimationView = dialogView.findViewById(R.id.lottieLoading)
            lottieView.repeatCount = LottieDrawable.INFINITE
            lottieView.repeatMode = LottieDrawable.RESTART
            lottieView.playAnimation()
            mainViewModel.getBcTimer()?.cancel()
            mainViewModel.setBcTimedOut(false)
            generateBcAdsUuid()
            saveBcStartTime(System.currentTimeMillis())
            val countDownTimerValue = mainViewModel.getAdLoadTimeout() * 1000
            mainViewModel.setBcTimer(object : CountDownTimer(countDownTimerValue, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    mainViewModel.setBcTimedOut(true)
                    try {
                        if (bcLoadingAdsDialog.isShowing) {
                            bcLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    if (mainViewModel.isStarted()) {
                        requestConnection(
                            StatusRequest(
                                serverId = mainViewModel.getServerId(),
                                isVerified = mainViewModel.isVerified() ?: false,
                                isConnected = false,
                                isAutoConnect = mainViewModel.isAutoConnect(),
                                segment = Segment.Home
                            )
                        )
                        mainViewModel.adsReady.postValue(true)
                    } else {
                        binding.connectButton.isEnabled = true
                        showDisconnectedViews()
                    }
                }
            }.start())
            AppState.setBcLoading(true)
            mainViewModel.setBcRevenue(null)
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, mainViewModel.getBcAdUnitId(), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    saveBcEndTime(System.currentTimeMillis())
                    AppState.setBcAd(null)
                    AppState.setBcLoading(false)
                    try {
                        if (bcLoadingAdsDialog.isShowing) {
                            bcLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    mainViewModel.getBcTimer()?.cancel()
                    if (mainViewModel.isStarted() && !mainViewModel.isBcTimedOut()) {
                        requestConnection(
                            StatusRequest(
                                serverId = mainViewModel.getServerId(),
                                isVerified = mainViewModel.isVerified() ?: false,
                                isConnected = false,
                                isAutoConnect = mainViewModel.isAutoConnect(),
                                segment = Segment.Home
                            )
                        )
                    } else if (!mainViewModel.isStarted() && !mainViewModel.isBcTimedOut()) {
                        showDisconnectedViews()
                        Toast.makeText(this@MainActivity, getString(R.string.error), Toast.LENGTH_LONG).show()
                    }
                    mainViewModel.reportAds(
                        ReportAdsRequest(
                            null, false, getBcElapsedSeconds(), getBcAdsUuid(),
                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                        )
                    )
                    mainViewModel.adsReady.postValue(true)
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    saveBcEndTime(System.currentTimeMillis())
                    interstitialAd = ad
                    interstitialAd?.setOnPaidEventListener { adValue ->
                        try {
                            val valueMicros = adValue.valueMicros
                            val currencyCode = adValue.currencyCode
                            val precisionType = adValue.precisionType
                            val adUnitId = interstitialAd!!.adUnitId
                            val adapterInfo = interstitialAd!!.responseInfo.loadedAdapterResponseInfo
                            val adSourceName = adapterInfo?.adSourceName
                            val latencyMillis = adapterInfo?.latencyMillis
                            val adSourceId = adapterInfo?.adSourceId
                            val adSourceInstanceName = adapterInfo?.adSourceInstanceName
                            val adSourceInstanceId = adapterInfo?.adSourceInstanceId
                            val extras = interstitialAd!!.responseInfo.responseExtras
                            val groupName = extras.getString("mediation_group_name")
                            val abTestName = extras.getString("mediation_ab_test_name")
                            val abTestVariant = extras.getString("mediation_ab_test_variant")
                            // Server and device ids are passed as null here, so this listener does
                            // not depend on them being set.
                            mainViewModel.setBcRevenue(
                                RevenueRequestModel(
                                    null, null, getBcAdsUuid(), latencyMillis, valueMicros, currencyCode,
                                    precisionType, mainViewModel.getNativeWrapper().encNative(adUnitId),
                                    adSourceName, adSourceId, adSourceInstanceName, adSourceInstanceId, groupName,
                                    abTestName, abTestVariant, mainViewModel.isVerified(),
                                    mainViewModel.getConnectionId()
                                )
                            )
                        } catch (_: Exception) {}
                    }
                    try {
                        if (bcLoadingAdsDialog.isShowing) {
                            bcLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    mainViewModel.getBcTimer()?.cancel()
                    AppState.setBcAd(ad)
                    AppState.setBcLoading(false)
                    // Same show rule as the after-connect load. When stopped before the timeout,
                    // the success is reported at once and no shutdown is called.
                    if (mainViewModel.isStarted() && !mainViewModel.isBcTimedOut()) {
                        showBcAdBeforeConnect()
                        binding.connectButton.isEnabled = false
                    } else if (!mainViewModel.isStarted() && !mainViewModel.isBcTimedOut()) {
                        Toast.makeText(this@MainActivity, getString(R.string.error), Toast.LENGTH_LONG).show()
                        showDisconnectedViews()
                        mainViewModel.reportAds(
                            ReportAdsRequest(
                                null, true, getBcElapsedSeconds(), getBcAdsUuid(),
                                mainViewModel.isVerified(), mainViewModel.getConnectionId()
                            )
                        )
                    }
                }
            })
        }
    }

    /**
     * Freshness is isBcAdFresh(): the stored load duration in whole seconds must be below
     * getTimeValidateAds(). Example: start 10,000 ms and end 13,500 ms give 3 s, which counts as
     * fresh with a limit of 5.
     */
    private fun showBcAdAfterConnect() {
        // A missing or stale ad is dropped and, when consent allows and the activity is started,
        // a fresh load is started. The connect button is re-enabled meanwhile.
        if (AppState.getBcAd() != null && isBcAdFresh()) {
            AppState.getBcAd()?.fullScreenContentCallback = object : FullScreenContentCallback() {
                // Dismissed: StatusFormatter.shutdown runs and the ad is cleared. After 500 ms,
                // the revenue, the load report and the show report go out and the ads half is
                // marked ready.
                override fun onAdDismissedFullScreenContent() {
                    StatusFormatter.shutdown(this@MainActivity)
                    AppState.setBcAd(null)
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            val revenue = mainViewModel.getBcRevenue()
                            if (revenue != null) {
                                mainViewModel.sendRevenue(revenue)
                            }
                            mainViewModel.reportAds(
                                ReportAdsRequest(
                                    mainViewModel.getServerId(), true, getBcElapsedSeconds(), getBcAdsUuid(),
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                            mainViewModel.reportShowAds(
                                ShowAdsRequest(
                                    mainViewModel.getServerId(),
                                    mainViewModel.getDefaultPreferences().getString("pref_bc_ads_uuid", ""),
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                            mainViewModel.adsReady.postValue(true)
                        },
                        500L
                    )
                }

                // Failed to show: after 500 ms the connection is requested without the ad, the
                // load is reported and the ads half is marked ready.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    StatusFormatter.shutdown(this@MainActivity)
                    AppState.setBcAd(null)
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            requestConnection(
                                StatusRequest(
                                    serverId = mainViewModel.getServerId(),
                                    isVerified = mainViewModel.isVerified() ?: false,
                                    isConnected = false,
                                    isAutoConnect = mainViewModel.isAutoConnect(),
                                    segment = Segment.Home
                                )
                            )
                            mainViewModel.reportAds(
                                ReportAdsRequest(
                                    mainViewModel.getServerId(), true, getBcElapsedSeconds(), getBcAdsUuid(),
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                            mainViewModel.adsReady.postValue(true)
                        },
                        500L
                    )
                }

                // The connection request starts while the ad is on screen, so connecting overlaps
                // with the ad. The ads half still waits for dismissal or failure.
                override fun onAdShowedFullScreenContent() {
                    requestConnection(
                        StatusRequest(
                            serverId = mainViewModel.getServerId(),
                            isVerified = mainViewModel.isVerified() ?: false,
                            isConnected = false,
                            isAutoConnect = mainViewModel.isAutoConnect(),
                            segment = Segment.Home
                        )
                    )
                }
            }
            // The callbacks must be set before show(), since they are what continue the flow.
            AppState.getBcAd()?.show(this)
        } else {
            // A missing or stale ad is dropped here; the next load's success path shows the new
            // one.
            AppState.setBcAd(null)
            binding.connectButton.isEnabled = true
            if (consentInformation.canRequestAds() && mainViewModel.isStarted()) {
                loadBcAdAfterConnect()
            }
        }
    }

    private fun showBcAdBeforeConnect() {
        if (AppState.getBcAd() != null && isBcAdFresh()) {
            AppState.getBcAd()?.fullScreenContentCallback = object : FullScreenContentCallback() {
                // Before-connect variant: dismissal and failure act at once, with no shutdown and
                // no delay, and reports carry a null server id.
                override fun onAdDismissedFullScreenContent() {
                    AppState.setBcAd(null)
                    val revenue = mainViewModel.getBcRevenue()
                    if (revenue != null) {
                        mainViewModel.sendRevenue(revenue)
                    }
                    mainViewModel.reportAds(
                        ReportAdsRequest(
                            null, true, getBcElapsedSeconds(), getBcAdsUuid(),
                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                        )
                    )
                    mainViewModel.reportShowAds(
                        ShowAdsRequest(
                            null,
                            mainViewModel.getDefaultPreferences().getString("pref_bc_ads_uuid", ""),
                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                        )
                    )
                    mainViewModel.adsReady.postValue(true)
                }

                // Failed to show: the connection is requested without the ad and the ads half is
                // marked ready.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    AppState.setBcAd(null)
                    requestConnection(
                        StatusRequest(
                            serverId = mainViewModel.getServerId(),
                            isVerified = mainViewModel.isVerified() ?: false,
                            isConnected = false,
                            isAutoConnect = mainViewModel.isAutoConnect(),
                            segment = Segment.Home
                        )
                    )
                    mainViewModel.reportAds(
                        ReportAdsRequest(
                            null, true, getBcElapsedSeconds(), getBcAdsUuid(),
                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                        )
                    )
                    mainViewModel.adsReady.postValue(true)
                }

                override fun onAdShowedFullScreenContent() {
                    requestConnection(
                        StatusRequest(
                            serverId = mainViewModel.getServerId(),
                            isVerified = mainViewModel.isVerified() ?: false,
                            isConnected = false,
                            isAutoConnect = mainViewModel.isAutoConnect(),
                            segment = Segment.Home
                        )
                    )
                }
            }
            AppState.getBcAd()?.show(this)
        } else {
            AppState.setBcAd(null)
            binding.connectButton.isEnabled = true
            if (consentInformation.canRequestAds() && mainViewModel.isStarted()) {
                loadBcAdBeforeConnect()
            }
        }
    }

    /**
     * Loads the Bd interstitial used when disconnecting. The timer and the load race as with Bc,
     * but a timeout here ends in the disconnected state instead of a connection.
     */
    private fun loadBdAd() {
        if (!AppState.isBdLoading() && AppState.getBdAd() == null) {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading_ads, null)
            dialogView.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.loading_ads_bd)
            bdLoadingAdsDialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()
            bdLoadingAdsDialog.show()
            bdLoadingAdsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lottieView: LottieAnimationView = dialogView.findViewById(R.id.lottieLoading)
            lottieView.repeatCount = LottieDrawable.INFINITE
            lottieView.repeatMode = LottieDrawable.RESTART
            lottieView.playAnimation()
            mainViewModel.getBdTimer()?.cancel()
            mainViewModel.setBdTimedOut(false)
            generateBdAdsUuid()
            saveBdStartTime(System.currentTimeMillis())
            val countDownTimerValue = mainViewModel.getAdLoadTimeout() * 1000
            // Timeout in milliseconds from the same getAdLoadTimeout() seconds as the Bc loads.
            mainViewModel.setBdTimer(object : CountDownTimer(countDownTimerValue, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}

                // Timeout: everything is reset to disconnected, including lastId, and the connect
                // button is enabled again, but DisconnectedActivity is not opened.
                override fun onFinish() {
                    mainViewModel.setBdTimedOut(true)
                    try {
                        if (bdLoadingAdsDialog.isShowing) {
                            bdLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    StatusFormatter.shutdown(this@MainActivity)
                    sendStopTimerBroadcast()
                    showDisconnectedViews()
                    mainViewModel.setVpnEnabled(false)
                    binding.connectButton.isEnabled = true
                    mainViewModel.setLastId(null)
                }
            }.start())
            AppState.setBdLoading(true)
            mainViewModel.setBdRevenue(null)
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, mainViewModel.getBdAdUnitId(), adRequest, object : InterstitialAdLoadCallback() {
                // Load failure: the shared ad is cleared and the timer cancelled.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    saveBdEndTime(System.currentTimeMillis())
                    AppState.setBdAd(null)
                    AppState.setBdLoading(false)
                    try {
                        if (bdLoadingAdsDialog.isShowing) {
                            bdLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    mainViewModel.getBdTimer()?.cancel()
                    // Only while started: shutdown, then after 500 ms the failure report, lastId
                    // cleared and DisconnectedActivity opened. When stopped, nothing more happens.
                    if (mainViewModel.isStarted()) {
                        StatusFormatter.shutdown(this@MainActivity)
                        sendStopTimerBroadcast()
                        mainViewModel.setVpnEnabled(false)
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                mainViewModel.reportAds(
                                    ReportAdsRequest(
                                        mainViewModel.getServerId(), false, getBdElapsedSeconds(), getBdAdsUuid(),
                                        mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                    )
                                )
                                mainViewModel.setLastId(null)
                                openDisconnectedScreen()
                            },
                            500L
                        )
                    }
                }

                // Load success: the paid listener stores Bd revenue, which needs a known server id
                // and device id, as in the Bc after-connect load.
                override fun onAdLoaded(ad: InterstitialAd) {
                    saveBdEndTime(System.currentTimeMillis())
                    interstitialAd = ad
                    interstitialAd?.setOnPaidEventListener { adValue ->
                        try {
                            val valueMicros = adValue.valueMicros
                            val currencyCode = adValue.currencyCode
                            val precisionType = adValue.precisionType
                            val adUnitId = interstitialAd!!.adUnitId
                            val adapterInfo = interstitialAd!!.responseInfo.loadedAdapterResponseInfo
                            val adSourceName = adapterInfo?.adSourceName
                            val latencyMillis = adapterInfo?.latencyMillis
                            val adSourceId = adapterInfo?.adSourceId
                            val adSourceInstanceName = adapterInfo?.adSourceInstanceName
                            val adSourceInstanceId = adapterInfo?.adSourceInstanceId
                            val extras = interstitialAd!!.responseInfo.responseExtras
                            val groupName = extras.getString("mediation_group_name")
                            val abTestName = extras.getString("mediation_ab_test_name")
                            val abTestVariant = extras.getString("mediation_ab_test_variant")
                            mainViewModel.setBdRevenue(
                                RevenueRequestModel(
                                    mainViewModel.getServerId()!!, mainViewModel.getDeviceId()!!, getBdAdsUuid(),
                                    latencyMillis, valueMicros, currencyCode, precisionType,
                                    mainViewModel.getNativeWrapper().encNative(adUnitId), adSourceName, adSourceId,
                                    adSourceInstanceName, adSourceInstanceId, groupName, abTestName, abTestVariant,
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                        } catch (_: Exception) {}
                    }
                    try {
                        if (bdLoadingAdsDialog.isShowing) {
                            bdLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    mainViewModel.getBdTimer()?.cancel()
                    AppState.setBdAd(ad)
                    AppState.setBdLoading(false)
                    // Shown when started and not timed out. If the timeout already fired, the
                    // connection is shut down again and the loaded ad reported. If the screen
                    // stopped before the timeout, the ad just stays in AppState.
                    if (mainViewModel.isStarted() && !mainViewModel.isBdTimedOut()) {
                        showBdAd()
                        binding.connectButton.isEnabled = false
                    } else if (mainViewModel.isBdTimedOut()) {
                        StatusFormatter.shutdown(this@MainActivity)
                        sendStopTimerBroadcast()
                        mainViewModel.setVpnEnabled(false)
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                mainViewModel.reportAds(
                                    ReportAdsRequest(
                                        mainViewModel.getServerId(), true, getBdElapsedSeconds(), getBdAdsUuid(),
                                        mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                    )
                                )
                                mainViewModel.setLastId(null)
                                openDisconnectedScreen()
                            },
                            500L
                        )
                    }
                }
            })
        }
    }

    /**
     * Freshness uses isBdAdFresh() with the same load-duration rule as the Bc ad.
     */
    private fun showBdAd() {
        if (AppState.getBdAd() != null && isBdAdFresh()) {
            AppState.getBdAd()?.fullScreenContentCallback = object : FullScreenContentCallback() {
                // Dismissing the Bd ad completes the disconnect. Shutdown and reset happen at
                // once. After 500 ms come the revenue and, only when server id, verification state
                // and connection id are all known, the two reports, followed by
                // DisconnectedActivity.
                override fun onAdDismissedFullScreenContent() {
                    try {
                        AppState.setBdAd(null)
                        StatusFormatter.shutdown(this@MainActivity)
                        showDisconnectedViews()
                        sendStopTimerBroadcast()
                        mainViewModel.setVpnEnabled(false)
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                val revenue = mainViewModel.getBdRevenue()
                                if (revenue != null) {
                                    mainViewModel.sendRevenue(revenue)
                                }
                                if (mainViewModel.getServerId() != null && mainViewModel.isVerified() != null
                                    && mainViewModel.getConnectionId() != null
                                ) {
                                    mainViewModel.reportAds(
                                        ReportAdsRequest(
                                            mainViewModel.getServerId(), true, getBdElapsedSeconds(), getBdAdsUuid(),
                                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                        )
                                    )
                                    mainViewModel.reportShowAds(
                                        ShowAdsRequest(
                                            mainViewModel.getServerId(),
                                            mainViewModel.getDefaultPreferences().getString("pref_bd_ads_uuid", ""),
                                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                        )
                                    )
                                }
                                mainViewModel.setLastId(null)
                                openDisconnectedScreen()
                                binding.connectButton.isEnabled = true
                            },
                            500L
                        )
                    } catch (_: Exception) {}
                }

                // Failure to show ends the same way, but sends only the load report.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    AppState.setBdAd(null)
                    StatusFormatter.shutdown(this@MainActivity)
                    showDisconnectedViews()
                    sendStopTimerBroadcast()
                    mainViewModel.setVpnEnabled(false)
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            mainViewModel.reportAds(
                                ReportAdsRequest(
                                    mainViewModel.getServerId(), true, getBdElapsedSeconds(), getBdAdsUuid(),
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                            mainViewModel.setLastId(null)
                            openDisconnectedScreen()
                            binding.connectButton.isEnabled = true
                        },
                        500L
                    )
                }

                // Nothing to do when the ad shows; the disconnect waits for dismissal.
                override fun onAdShowedFullScreenContent() {}
            }
            AppState.getBdAd()?.show(this)
        } else {
            // Stale or missing: the ad is cleared and, if consent allows and the screen is
            // started, a new load begins. Its success path shows the ad.
            AppState.setBdAd(null)
            binding.connectButton.isEnabled = true
            if (consentInformation.canRequestAds() && mainViewModel.isStarted()) {
                loadBdAd()
            }
        }
    }

    /**
     * Loads the rewarded Ss ad for the after-connect path. No timeout timer is used, so the dialog
     * stays up until the load succeeds or fails.
     */
    private fun loadSsAdAfterConnect() {
        if (!AppState.isSsLoading() && AppState.getSsAd() == null) {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading_ads, null)
            dialogView.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.loading_ads_ss)
            ssLoadingAdsDialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()
            ssLoadingAdsDialog.show()
            ssLoadingAdsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lottieView: LottieAnimationView = dialogView.findViewById(R.id.lottieLoading)
            lottieView.repeatCount = LottieDrawable.INFINITE
            lottieView.repeatMode = LottieDrawable.RESTART
            lottieView.playAnimation()
            // A new UUID and start time identify and time this load in the reports.
            generateSsAdsUuid()
            saveSsStartTime(System.currentTimeMillis())
            AppState.setSsLoading(true)
            mainViewModel.setSsRevenue(null)
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(this, mainViewModel.getSsAdUnitId(), adRequest, object : RewardedAdLoadCallback() {
                // Failure: shutdown and VPN flag off at once. After 500 ms the selected server is
                // requested again if started, the failure is reported and the ads half is marked
                // ready.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    StatusFormatter.shutdown(this@MainActivity)
                    saveSsEndTime(System.currentTimeMillis())
                    mainViewModel.setVpnEnabled(false)
                    AppState.setSsAd(null)
                    AppState.setSsLoading(false)
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            try {
                                if (ssLoadingAdsDialog.isShowing) {
                                    ssLoadingAdsDialog.dismiss()
                                }
                            } catch (_: Exception) {}
                            if (mainViewModel.isStarted()) {
                                serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
                            } else {
                                showDisconnectedViews()
                                Toast.makeText(this@MainActivity, getString(R.string.error), Toast.LENGTH_LONG).show()
                            }
                            mainViewModel.reportAds(
                                ReportAdsRequest(
                                    null, false, getSsElapsedSeconds(), getSsAdsUuid(),
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                            mainViewModel.adsReady.postValue(true)
                        },
                        500L
                    )
                }

                // Load success: the paid listener stores Ss revenue with null server and device
                // ids.
                override fun onAdLoaded(ad: RewardedAd) {
                    saveSsEndTime(System.currentTimeMillis())
                    rewardedAd = ad
                    rewardedAd?.setOnPaidEventListener { adValue ->
                        try {
                            val valueMicros = adValue.valueMicros
                            val currencyCode = adValue.currencyCode
                            val precisionType = adValue.precisionType
                            val adUnitId = rewardedAd!!.adUnitId
                            val adapterInfo = rewardedAd!!.responseInfo.loadedAdapterResponseInfo
                            val adSourceName = adapterInfo?.adSourceName
                            val latencyMillis = adapterInfo?.latencyMillis
                            val adSourceId = adapterInfo?.adSourceId
                            val adSourceInstanceName = adapterInfo?.adSourceInstanceName
                            val adSourceInstanceId = adapterInfo?.adSourceInstanceId
                            val extras = rewardedAd!!.responseInfo.responseExtras
                            val groupName = extras.getString("mediation_group_name")
                            val abTestName = extras.getString("mediation_ab_test_name")
                            val abTestVariant = extras.getString("mediation_ab_test_variant")
                            mainViewModel.setSsRevenue(
                                RevenueRequestModel(
                                    null, null, getSsAdsUuid(), latencyMillis, valueMicros, currencyCode,
                                    precisionType, mainViewModel.getNativeWrapper().encNative(adUnitId),
                                    adSourceName, adSourceId, adSourceInstanceName, adSourceInstanceId, groupName,
                                    abTestName, abTestVariant, mainViewModel.isVerified(),
                                    mainViewModel.getConnectionId()
                                )
                            )
                        } catch (_: Exception) {}
                    }
                    try {
                        if (ssLoadingAdsDialog.isShowing) {
                            ssLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    AppState.setSsAd(ad)
                    AppState.setSsLoading(false)
                    // Started: the ad is shown. Stopped: the ad stays in AppState, an error toast
                    // and the disconnected views appear, and the load is reported.
                    if (mainViewModel.isStarted()) {
                        showSsAdAfterConnect()
                        binding.connectButton.isEnabled = false
                    } else {
                        Toast.makeText(this@MainActivity, getString(R.string.error), Toast.LENGTH_LONG).show()
                        showDisconnectedViews()
                        mainViewModel.reportAds(
                            ReportAdsRequest(
                                null, true, getSsElapsedSeconds(), getSsAdsUuid(),
                                mainViewModel.isVerified(), mainViewModel.getConnectionId()
                            )
                        )
                    }
                }
            })
        }
    }

    /**
     * Before-connect twin. A failed load leaves the connection alone and requests the selected
     * server's config at once.
     */
    private fun loadSsAdBeforeConnect() {
        if (!AppState.isSsLoading() && AppState.getSsAd() == null) {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading_ads, null)
            dialogView.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.loading_ads_ss)
            ssLoadingAdsDialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()
            ssLoadingAdsDialog.show()
            ssLoadingAdsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lottieView: LottieAnimationView = dialogView.findViewById(R.id.lottieLoading)
            lottieView.repeatCount = LottieDrawable.INFINITE
            lottieView.repeatMode = LottieDrawable.RESTART
            lottieView.playAnimation()
            generateSsAdsUuid()
            saveSsStartTime(System.currentTimeMillis())
            AppState.setSsLoading(true)
            mainViewModel.setSsRevenue(null)
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(this, mainViewModel.getSsAdUnitId(), adRequest, object : RewardedAdLoadCallback() {
                // Failure: the dialog closes and the selected server is requested while started.
                // The load is reported as failed and the ads half marked ready.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    saveSsEndTime(System.currentTimeMillis())
                    AppState.setSsAd(null)
                    AppState.setSsLoading(false)
                    try {
                        if (ssLoadingAdsDialog.isShowing) {
                            ssLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    if (mainViewModel.isStarted()) {
                        serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
                    } else {
                        showDisconnectedViews()
                        Toast.makeText(this@MainActivity, getString(R.string.error), Toast.LENGTH_LONG).show()
                    }
                    mainViewModel.reportAds(
                        ReportAdsRequest(
                            null, false, getSsElapsedSeconds(), getSsAdsUuid(),
                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                        )
                    )
                    mainViewModel.adsReady.postValue(true)
                }

                // Success: shown while started; otherwise kept in AppState with an error toast and
                // a report.
                override fun onAdLoaded(ad: RewardedAd) {
                    saveSsEndTime(System.currentTimeMillis())
                    rewardedAd = ad
                    rewardedAd?.setOnPaidEventListener { adValue ->
                        try {
                            val valueMicros = adValue.valueMicros
                            val currencyCode = adValue.currencyCode
                            val precisionType = adValue.precisionType
                            val adUnitId = rewardedAd!!.adUnitId
                            val adapterInfo = rewardedAd!!.responseInfo.loadedAdapterResponseInfo
                            val adSourceName = adapterInfo?.adSourceName
                            val latencyMillis = adapterInfo?.latencyMillis
                            val adSourceId = adapterInfo?.adSourceId
                            val adSourceInstanceName = adapterInfo?.adSourceInstanceName
                            val adSourceInstanceId = adapterInfo?.adSourceInstanceId
                            val extras = rewardedAd!!.responseInfo.responseExtras
                            val groupName = extras.getString("mediation_group_name")
                            val abTestName = extras.getString("mediation_ab_test_name")
                            val abTestVariant = extras.getString("mediation_ab_test_variant")
                            mainViewModel.setSsRevenue(
                                RevenueRequestModel(
                                    null, null, getSsAdsUuid(), latencyMillis, valueMicros, currencyCode,
                                    precisionType, mainViewModel.getNativeWrapper().encNative(adUnitId),
                                    adSourceName, adSourceId, adSourceInstanceName, adSourceInstanceId, groupName,
                                    abTestName, abTestVariant, mainViewModel.isVerified(),
                                    mainViewModel.getConnectionId()
                                )
                            )
                        } catch (_: Exception) {}
                    }
                    try {
                        if (ssLoadingAdsDialog.isShowing) {
                            ssLoadingAdsDialog.dismiss()
                        }
                    } catch (_: Exception) {}
                    AppState.setSsAd(ad)
                    AppState.setSsLoading(false)
                    if (mainViewModel.isStarted()) {
                        showSsAdBeforeConnect()
                        binding.connectButton.isEnabled = false
                    } else {
                        Toast.makeText(this@MainActivity, getString(R.string.error), Toast.LENGTH_LONG).show()
                        showDisconnectedViews()
                        mainViewModel.reportAds(
                            ReportAdsRequest(
                                null, true, getSsElapsedSeconds(), getSsAdsUuid(),
                                mainViewModel.isVerified(), mainViewModel.getConnectionId()
                            )
                        )
                    }
                }
            })
        }
    }

    /**
     * Freshness uses isSsAdFresh() with the same load-duration rule as the Bc ad.
     */
    private fun showSsAdAfterConnect() {
        if (AppState.getSsAd() != null && isSsAdFresh()) {
            AppState.getSsAd()?.fullScreenContentCallback = object : FullScreenContentCallback() {
                // Dismissed: shutdown and VPN flag off. After 500 ms come the revenue, the reports
                // and the ads half marked ready. The server's config was already requested when
                // the ad showed.
                override fun onAdDismissedFullScreenContent() {
                    StatusFormatter.shutdown(this@MainActivity)
                    mainViewModel.setVpnEnabled(false)
                    AppState.setSsAd(null)
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            val revenue = mainViewModel.getSsRevenue()
                            if (revenue != null) {
                                mainViewModel.sendRevenue(revenue)
                            }
                            mainViewModel.reportAds(
                                ReportAdsRequest(
                                    null, true, getSsElapsedSeconds(), getSsAdsUuid(),
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                            mainViewModel.reportShowAds(
                                ShowAdsRequest(
                                    null,
                                    mainViewModel.getDefaultPreferences().getString("pref_ss_ads_uuid", ""),
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                            mainViewModel.adsReady.postValue(true)
                        },
                        500L
                    )
                }

                // Failed to show: after 500 ms the server is requested without the ad and the ads
                // half is marked ready.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    StatusFormatter.shutdown(this@MainActivity)
                    mainViewModel.setVpnEnabled(false)
                    AppState.setSsAd(null)
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
                            mainViewModel.reportAds(
                                ReportAdsRequest(
                                    null, true, getSsElapsedSeconds(), getSsAdsUuid(),
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                            mainViewModel.adsReady.postValue(true)
                        },
                        500L
                    )
                }

                // The ad time is stored in the picker ViewModel and the server's config requested
                // while the ad is on screen, so the config request and the ad run side by side.
                override fun onAdShowedFullScreenContent() {
                    serverViewModel.setLastAdTime(System.currentTimeMillis())
                    serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
                }
            }
            // The reward callback is empty; no reward is handled here.
            AppState.getSsAd()?.show(this) { }
        } else {
            // Stale or missing: cleared, and a new load starts if consent allows and the screen is
            // started.
            AppState.setSsAd(null)
            binding.connectButton.isEnabled = true
            if (consentInformation.canRequestAds() && mainViewModel.isStarted()) {
                loadSsAdAfterConnect()
            }
        }
    }

    private fun showSsAdBeforeConnect() {
        if (AppState.getSsAd() != null && isSsAdFresh()) {
            AppState.getSsAd()?.fullScreenContentCallback = object : FullScreenContentCallback() {
                // Before-connect variant: dismissal and failure act at once, with no shutdown.
                override fun onAdDismissedFullScreenContent() {
                    AppState.setSsAd(null)
                    val revenue = mainViewModel.getSsRevenue()
                    if (revenue != null) {
                        mainViewModel.sendRevenue(revenue)
                    }
                    mainViewModel.reportAds(
                        ReportAdsRequest(
                            null, true, getSsElapsedSeconds(), getSsAdsUuid(),
                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                        )
                    )
                    mainViewModel.reportShowAds(
                        ShowAdsRequest(
                            null,
                            mainViewModel.getDefaultPreferences().getString("pref_ss_ads_uuid", ""),
                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                        )
                    )
                    mainViewModel.adsReady.postValue(true)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    AppState.setSsAd(null)
                    serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
                    mainViewModel.reportAds(
                        ReportAdsRequest(
                            null, true, getSsElapsedSeconds(), getSsAdsUuid(),
                            mainViewModel.isVerified(), mainViewModel.getConnectionId()
                        )
                    )
                    mainViewModel.adsReady.postValue(true)
                }

                // As in the after-connect variant, the server's config is requested while the ad
                // shows.
                override fun onAdShowedFullScreenContent() {
                    serverViewModel.setLastAdTime(System.currentTimeMillis())
                    serverViewModel.selectedServer.value?.let { mainViewModel.selectServer(it.id) }
                }
            }
            AppState.getSsAd()?.show(this) { }
        } else {
            AppState.setSsAd(null)
            binding.connectButton.isEnabled = true
            if (consentInformation.canRequestAds() && mainViewModel.isStarted()) {
                loadSsAdBeforeConnect()
            }
        }
    }

    /**
     * Shows the stored Sp ad. The callers have already checked that it exists and is fresh.
     */
    private fun showSpAd() {
        if (mainViewModel.isStarted()) {
            AppState.getSpAd()?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    AppState.setSpAd(null)
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            // A non-zero stored end time means this Sp ad has not been reported
                            // yet. After reporting, the end time is set to 0, so a later dismissal
                            // does not report it again.
                            if (getSpEndLoadTime().toInt() != 0) {
                                mainViewModel.reportAds(
                                    ReportAdsRequest(
                                        mainViewModel.getServerId(), true, getSpElapsedSeconds(), getSpAdsUuid(),
                                        mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                    )
                                )
                                saveSpEndTime(0L)
                            }
                            // A stored last server id of 0 is sent as null.
                            val lastServerId = mainViewModel.getDefaultPreferences().getLong("pref_last_server_id", 0L)
                            mainViewModel.reportShowAds(
                                ShowAdsRequest(
                                    if (lastServerId == 0L) null else lastServerId,
                                    mainViewModel.getDefaultPreferences().getString("pref_sp_ads_uuid", ""),
                                    mainViewModel.isVerified(), mainViewModel.getConnectionId()
                                )
                            )
                        },
                        1000L
                    )
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    if (getSpEndLoadTime().toInt() != 0) {
                        mainViewModel.reportAds(
                            ReportAdsRequest(
                                mainViewModel.getServerId(), true, getSpElapsedSeconds(), getSpAdsUuid(),
                                mainViewModel.isVerified(), mainViewModel.getConnectionId()
                            )
                        )
                        saveSpEndTime(0L)
                    }
                    AppState.setSpAd(null)
                }

                // The connect button is enabled again as soon as the ad appears.
                override fun onAdShowedFullScreenContent() {
                    binding.connectButton.isEnabled = true
                }
            }
            // The callback is set only when the activity is started. Otherwise nothing is shown
            // and the stored ad is kept.
            AppState.getSpAd()?.show(this)
        }
    }

    /**
     * Priority: a forced new server always asks the backend. With isSplashConfig, the cached config
     * is used when present. Otherwise the selected server's config is used, and only when none
     * exists is a status request sent.
     */
    private fun requestConnection(
        statusRequest: StatusRequest,
        forceNewServer: Boolean? = false,
        isSplashConfig: Boolean? = false
    ) {
        // forceNewServer is used by the server retry in onPingResult.
        if (forceNewServer == true) {
            mainViewModel.requestStatus(statusRequest)
            return
        }
        if (isSplashConfig == true) {
            val config = mainViewModel.getCachedConfig()
            if (config != null) {
                // isSplashConfig is passed on, so handleVpnConfig does not store the cached config
                // back into the cache.
                handleVpnConfig(config, isSplashConfig)
                return
            }
            mainViewModel.requestStatus(statusRequest)
            return
        }
        // Neither flag set: the stored selected server's config comes first, and requestStatus is
        // used only when there is none.
        val config = mainViewModel.getSelectedServer()
        if (config != null) {
            handleVpnConfig(config)
            return
        }
        mainViewModel.requestStatus(statusRequest)
    }

    private fun handleVpnConfig(vpnConfig: VpnConfig, isSplashConfig: Boolean? = false) {
        // Ignored while stopped. The config is cached unless it came from the splash cache, and
        // the config half of readyState is marked done.
        if (mainViewModel.isStarted()) {
            if (isSplashConfig == false) {
                mainViewModel.setCachedConfig(vpnConfig)
            }
            // The config must carry a country, or this throws.
            mainViewModel.setSelectedCountry(vpnConfig.country!!)
            mainViewModel.configReady.postValue(true)
            // An unverified user gets the config applied at once. A verified or unknown user waits
            // until readyState also gets the ads half, and onReadyStateChanged applies it then.
            if (mainViewModel.isVerified() != null && mainViewModel.isVerified() == false) {
                applyVpnConfig(vpnConfig, isSplashConfig)
            }
        }
    }

    private fun applyVpnConfig(
        vpnConfig: VpnConfig,
        isSplashConfig: Boolean? = false,
        isSelectiveServer: Boolean? = false
    ) {
        // configApplying makes this non-reentrant: a call made while another one is running
        // returns at once. The flag is cleared only after the last step.
        if (mainViewModel.configApplying.getAndSet(true)) return
        // Both flags must be non-null, or these lines throw.
        mainViewModel.setSelectiveServer(isSelectiveServer!!)
        mainViewModel.setSplashConfig(isSplashConfig!!)
        // Earlier servers are wiped from the repository, the lists and the storage before this
        // config is added.
        ServerRepository.reset()
        mainViewModel.getServerList().clear()
        mainViewModel.serverGuids.clear()
        mainViewModel.getServerStorage().clearAll()
        // The config's id and payload must be non-null.
        mainViewModel.setLastId(vpnConfig.id!!)
        mainViewModel.setServerId(vpnConfig.id!!)
        // The config payload is decrypted through the native wrapper into JSON.
        val decrypted = mainViewModel.getNativeWrapper().decNative(vpnConfig.config!!)
        // Reads the Host header of the first outbound's WebSocket settings. A missing level gives
        // null and leaves the stored domain unchanged; an empty outbounds list throws.
        val host = Gson().fromJson(decrypted, VpnConfig.Config::class.java)?.outbounds?.get(0)
            ?.streamSettings?.wsSettings?.headers?.host
        if (host != null) {
            mainViewModel.setServerDomain(getBaseDomain(host))
        }
        mainViewModel.setSelectedCountry(vpnConfig.country)
        // A splash config leaves the country card unchanged.
        if (isSplashConfig == false) {
            updateCountryDisplay(mainViewModel.getSelectedCountry()!!)
        }
        mainViewModel.addCustomServer(decrypted, vpnConfig.country!!)
        mainViewModel.refreshServersCache()
        showConnectingViews()
        // The app block list applies only to splash configs; any other config turns blocking off.
        // This call also counts a server attempt and may start the VPN service.
        applyBlockApps(isSplashConfig)
        mainViewModel.configApplying.set(false)
    }

    private fun handleConnectRequest() {
        // Ignored while a connect is in progress.
        if (binding.tvConnectState.visibility == View.VISIBLE &&
            binding.tvConnectState.text == getString(R.string.connecting)
        ) {
            return
        }
        // Ignore repeated taps within two seconds.
        if (lastConnectClickTime != null) {
            // Example: taps at 10,000 and 11,500 ms; the second is dropped because 1,500 < 2,000.
            // A tap at 12,100 ms passes, since only accepted taps update lastConnectClickTime.
            if (System.currentTimeMillis() - lastConnectClickTime!! < 2000L) {
                return
            }
        }
        lastConnectClickTime = System.currentTimeMillis()
        mainViewModel.setRetryCount(1)
        mainViewModel.setManualSelection(false)
        // Verified user: a fresh Sp ad is shown instead when disconnected. Otherwise a
        // disconnected state starts the connecting views and the Bc before-connect flow, and a
        // connected state starts the Bd disconnect flow. A null connectedState matches neither,
        // and nothing happens.
        if (mainViewModel.isVerified() != null) {
            if (mainViewModel.isVerified() == true) {
                if (AppState.getSpAd() != null && isSpAdFresh() && mainViewModel.connectedState.value == false) {
                    showSpAd()
                    return
                }
                if (mainViewModel.connectedState.value == false) {
                    showConnectingViews()
                    requestBcAdBeforeConnect()
                    return
                }
                if (mainViewModel.connectedState.value == true) {
                    mainViewModel.setStopRequested(false)
                    requestBdAd()
                }
                return
            }
        }
        // Unverified or unknown user: a fresh Sp ad takes precedence only when connected.
        if (AppState.getSpAd() != null && isSpAdFresh() && mainViewModel.connectedState.value == true) {
            showSpAd()
            return
        }
        if (mainViewModel.connectedState.value == false) {
            mainViewModel.setStopRequested(false)
            showConnectingViews()
            // When Bc ads are enabled, the splash cached config is tried first.
            requestConnection(
                StatusRequest(
                    serverId = mainViewModel.getServerId(),
                    isVerified = mainViewModel.isVerified() ?: false,
                    isConnected = false,
                    isAutoConnect = mainViewModel.isAutoConnect(),
                    segment = Segment.Home
                ),
                isSplashConfig = mainViewModel.isBcAdsEnabled()
            )
            return
        }
        // A connected premium user goes through the Bc after-connect flow.
        if (mainViewModel.connectedState.value == true && mainViewModel.isPremium()) {
            mainViewModel.setStopRequested(false)
            showConnectingViews()
            requestBcAdAfterConnect()
            return
        }
        // Anyone else who reaches here, including a null connectedState, starts the Bd disconnect
        // flow.
        mainViewModel.setStopRequested(false)
        requestBdAd()
    }

    private fun resumeStatusFlow() {
        // A non-zero ping time from the launch intent is reported as a connected status.
        if (mainViewModel.getPingTime() != 0L) {
            mainViewModel.reportStatus(
                StatusRequest(
                    mainViewModel.getServerId(),
                    mainViewModel.getPingTime(),
                    mainViewModel.isVerified() ?: false,
                    true,
                    mainViewModel.isAutoConnect(),
                    Segment.Home
                )
            )
        }
        // Auto-connect shows the connecting views and applies the stored selected server after one
        // second. With no stored server, the rings keep spinning.
        if (mainViewModel.isAutoConnect()) {
            showConnectingViews()
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    val config = mainViewModel.getSelectedServer()
                    if (config != null) {
                        applyVpnConfig(config)
                    }
                },
                1000L
            )
        }
    }

    /**
     * Bc load timing. Start and end times in milliseconds are kept in default preferences, and
     * every duration below is end minus start.
     */
    private fun saveBcStartTime(time: Long) {
        mainViewModel.getDefaultPreferences().edit().putLong("pref_start_load_ad_hbc", time).apply()
    }

    private fun getBcStartLoadTime(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_start_load_ad_hbc", 0L)

    /**
     * Example: start 20,000 and end 27,300 give 7,300 ms. If only one of the two is stored, the
     * other reads as 0.
     */
    private fun getBcLoadDuration(): Long = getBcEndLoadTime() - getBcStartLoadTime()

    private fun saveBcEndTime(time: Long) {
        mainViewModel.getDefaultPreferences().edit().putLong("pref_end_load_ad_hbc", time).apply()
    }

    private fun getBcEndLoadTime(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_end_load_ad_hbc", 0L)

    /**
     * Whole seconds by integer division; 7,300 ms gives 7.
     */
    private fun getBcElapsedSeconds(): Long = getBcLoadDuration() / 1000

    /**
     * Compares the load duration in whole seconds, not the time since the ad loaded.
     */
    private fun isBcAdFresh(): Boolean = getBcLoadDuration() / 1000 < mainViewModel.getTimeValidateAds()

    /**
     * Bd load timing, kept the same way as the Bc times under its own keys.
     */
    private fun saveBdStartTime(time: Long) {
        mainViewModel.getDefaultPreferences().edit().putLong("pref_start_load_ad_hbd", time).apply()
    }

    private fun getBdStartLoadTime(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_start_load_ad_hbd", 0L)

    private fun getBdDuration(): Long = getBdEndLoadTime() - getBdStartLoadTime()

    private fun saveBdEndTime(time: Long) {
        mainViewModel.getDefaultPreferences().edit().putLong("pref_end_load_ad_hbd", time).apply()
    }

    private fun getBdEndLoadTime(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_end_load_ad_hbd", 0L)

    private fun getBdElapsedSeconds(): Long = getBdDuration() / 1000

    /**
     * Same freshness rule as isBcAdFresh.
     */
    private fun isBdAdFresh(): Boolean = getBdDuration() / 1000 < mainViewModel.getTimeValidateAds()

    /**
     * Ss load timing, kept the same way as the Bc times under its own keys.
     */
    private fun saveSsStartTime(time: Long) {
        mainViewModel.getDefaultPreferences().edit().putLong("pref_start_load_ad_hss", time).apply()
    }

    private fun getSsStartLoadTime(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_start_load_ad_hss", 0L)

    private fun getSsAdDuration(): Long = getSsEndLoadTime() - getSsStartLoadTime()

    private fun saveSsEndTime(time: Long) {
        mainViewModel.getDefaultPreferences().edit().putLong("pref_end_load_ad_hss", time).apply()
    }

    private fun getSsEndLoadTime(): Long {
        return mainViewModel.getDefaultPreferences().getLong("pref_end_load_ad_hss", 0L)
    }

    private fun getSsElapsedSeconds(): Long = getSsAdDuration() / 1000

    /**
     * Same freshness rule as isBcAdFresh.
     */
    private fun isSsAdFresh(): Boolean = getSsAdDuration() / 1000 < mainViewModel.getTimeValidateAds()

    /**
     * The Sp start time is only read in this class; no method here writes it.
     */
    private fun getSpStartLoadTime(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_start_load_ad_sp", 0L)

    private fun getSpDuration(): Long = getSpEndLoadTime() - getSpStartLoadTime()

    private fun saveSpEndTime(time: Long) {
        mainViewModel.getDefaultPreferences().edit().putLong("pref_end_load_ad_sp", time).apply()
    }

    private fun getSpEndLoadTime(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_end_load_ad_sp", 0L)

    /**
     * Used only in the Sp reports, after a non-zero end time has been checked.
     */
    private fun getSpElapsedSeconds(): Long = getSpDuration() / 1000

    private fun isSpAdFresh(): Boolean = getSpDuration() / 1000 < mainViewModel.getTimeValidateAds()

    private fun getStartStayAtHome(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_start_stay_at_home", 0L)

    /**
     * Milliseconds since the stored home-screen start.
     */
    private fun getElapsedSinceStart(): Long {
        val start = getStartStayAtHome()
        return System.currentTimeMillis() - start
    }

    /**
     * Example: start 1,000,000 ms and now 1,400,000 ms give 400 s, so with getStayAtHomeTime() of
     * 300 the session has expired. With no start stored, the start reads as 0, the elapsed time is
     * the whole clock value, and the session counts as expired.
     */
    private fun isSessionExpired(): Boolean =
        getElapsedSinceStart() / 1000 > mainViewModel.getStayAtHomeTime()

    /**
     * Returns the stored value, or the given default; the !! asserts the result is not null.
     */
    private fun getSsAdsUuid(): String =
        mainViewModel.getDefaultPreferences().getString("pref_ss_ads_uuid", "")!!

    private fun getBdAdsUuid(): String =
        mainViewModel.getDefaultPreferences().getString("pref_bd_ads_uuid", "")!!

    private fun getBcAdsUuid(): String =
        mainViewModel.getDefaultPreferences().getString("pref_bc_ads_uuid", "")!!

    private fun getSpAdsUuid(): String =
        mainViewModel.getDefaultPreferences().getString("pref_sp_ads_uuid", "")!!

    /**
     * A random UUID plus a suffix naming the ad kind. It is stored so that the paid listener and
     * the reports read the same id for one load.
     */
    private fun generateSsAdsUuid() {
        val id = UUID.randomUUID().toString() + "-SS"
        mainViewModel.getDefaultPreferences().edit().putString("pref_ss_ads_uuid", id).apply()
    }

    private fun generateBdAdsUuid() {
        val id = UUID.randomUUID().toString() + "-BD"
        mainViewModel.getDefaultPreferences().edit().putString("pref_bd_ads_uuid", id).apply()
    }

    private fun generateBcAdsUuid() {
        val id = UUID.randomUUID().toString() + "-BC"
        mainViewModel.getDefaultPreferences().edit().putString("pref_bc_ads_uuid", id).apply()
    }

    /**
     * The update prompt and the review prompt share a one-shot rule: once either is marked
     * checked, neither is scheduled again.
     */
    private fun isOptionalUpdateChecked(): Boolean =
        mainViewModel.getDefaultPreferences().getBoolean("pref_optional_update_check", false)

    private fun markOptionalUpdateChecked() {
        mainViewModel.getDefaultPreferences().edit().putBoolean("pref_optional_update_check", true).apply()
    }

    private fun getOptionalUpdateNumber(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_optional_update_number", 0L)

    /**
     * A read followed by a write, done only from the main-thread runnable in
     * checkForOptionalUpdate.
     */
    private fun incrementOptionalUpdateNumber() {
        val current = getOptionalUpdateNumber()
        mainViewModel.getDefaultPreferences().edit().putLong("pref_optional_update_number", current + 1L).apply()
    }

    private fun isReviewChecked(): Boolean =
        mainViewModel.getDefaultPreferences().getBoolean("pref_review_check", false)

    private fun markReviewChecked() {
        mainViewModel.getDefaultPreferences().edit().putBoolean("pref_review_check", true).apply()
    }

    /**
     * Despite the key name, this counter goes up once for each scheduleReviewCheck run, that is,
     * once per onResume that reaches it.
     */
    private fun getConnectedCount(): Long =
        mainViewModel.getDefaultPreferences().getLong("pref_connected_number", 0L)

    private fun incrementConnectedCount() {
        val current = getConnectedCount()
        mainViewModel.getDefaultPreferences().edit().putLong("pref_connected_number", current + 1L).apply()
    }

    private fun checkForOptionalUpdate() {
        if (!isOptionalUpdateChecked() && !isReviewChecked()) {
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // The counter rises after the delay, on every resume that passes the flag
                    // check.
                    incrementOptionalUpdateNumber()
                    // Example: update numbers [3, 7] prompt on the third counted resume. That
                    // prompt marks the check, so no further counting happens.
                    if (mainViewModel.getUpdateNumbers().contains(getOptionalUpdateNumber())) {
                        markOptionalUpdateChecked()
                        // A null or empty download link falls back to the share text as the value
                        // to open.
                        val downloadLink = if (!mainViewModel.getUpdateDownloadLink().isNullOrEmpty()) {
                            mainViewModel.getUpdateDownloadLink()
                        } else {
                            mainViewModel.getShareText()
                        }
                        showUpdatePrompt(
                            mainViewModel.getUpdateTitle(),
                            mainViewModel.getUpdateDescription(),
                            downloadLink!!,
                            mainViewModel.getPrimaryTitle(),
                            mainViewModel.getSecondaryTitle()
                        )
                    }
                },
                500L
            )
        }
    }

    private fun showUpdatePrompt(
        title: String?,
        description: String?,
        downloadLink: String,
        primaryTitle: String?,
        secondaryTitle: String?
    ) {
        // The primary button opens the link; the secondary button does nothing.
        MessageDialog(this, title, description, primaryTitle, secondaryTitle).show(
            { openUrlInBrowser(downloadLink) },
            {}
        )
    }

    private fun openUrlInBrowser(url: String) {
        // ACTION_VIEW on the parsed URI; the system picks the app that handles it.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
        startActivity(intent)
    }

    private fun scheduleReviewCheck() {
        if (!isReviewChecked() && !isOptionalUpdateChecked()) {
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    incrementConnectedCount()
                    // Example: reviews [5, 20] show the rate dialog on the fifth counted resume;
                    // later values are never reached, since that marks the check.
                    if (mainViewModel.getReviews().contains(getConnectedCount())) {
                        markReviewChecked()
                        showRateDialog()
                    }
                },
                500L
            )
        }
    }

    private fun showRateDialog() {
        // The rate dialog's first action opens a feedback dialog, whose first action closes it.
        RateDialog(this).show(
            {
                val feedbackDialog = FeedbackDialog(this)
                feedbackDialog.show({ feedbackDialog.dismiss() }, {})
            },
            {}
        )
    }

    private fun openConnectedScreen() {
        val newIntent = Intent(this, ConnectedActivity::class.java)
        // The fields go through toString(), so a missing country or field arrives as the text
        // "null".
        newIntent.putExtra("flagLink", mainViewModel.getSelectedCountry()?.flagLink.toString())
        newIntent.putExtra("location", mainViewModel.getSelectedCountry()?.countryName.toString())
        newIntent.putExtra("persianLocation", mainViewModel.getSelectedCountry()?.persianLocation.toString())
        startActivity(newIntent)
    }

    private fun openDisconnectedScreen() {
        // The flag keeps DisconnectedActivity from being opened twice for one disconnect.
        // showConnectedViews resets it.
        if (!mainViewModel.isDisconnectedScreenShown()) {
            mainViewModel.setDisconnectedScreenShown(true)
            startActivity(Intent(this, DisconnectedActivity::class.java))
        }
    }

    private fun startTimerService() {
        val intent = Intent(this, TimerService::class.java)
        // Uses the session length that the ViewModel provides.
        intent.putExtra("extra_max_minutes_duration", mainViewModel.getMaxMinutesDuration())
        startService(intent)
    }

    private fun startTimerServiceDefault() {
        val intent = Intent(this, TimerService::class.java)
        // Uses maxMinutesDuration, 1 minute, when a premium session starts the timer on onStop.
        intent.putExtra("extra_max_minutes_duration", maxMinutesDuration)
        startService(intent)
    }

    private fun sendStopTimerBroadcast() {
        // Sent by every teardown path, often together with StatusFormatter.shutdown.
        sendBroadcast(Intent("com.sylazo.vpn.ACTION_STOP_TIMER"))
    }

    private fun updateCountryDisplay(country: VpnConfig.Country) {
        // The shimmer starts on every call, even when the checks below skip the reload.
        binding.flagLoader.startShimmer()
        // Skipped when the label already shows either the country name or the location text, so
        // picking the same country again does not reload the flag.
        if (binding.tvCountryName.text != country.countryName) {
            if (binding.tvCountryName.text != country.persianLocation) {
                // While the title counts as disconnected, the label shows the location text. In
                // any other state it shows the country name, and the arrow is set to 360, the same
                // visual angle as 0.
                if (!StatusFormatter.isDisconnected(binding.tvTitle.text.toString())) {
                    binding.ivArrow.rotation = 360f
                    binding.tvCountryName.text = country.countryName
                } else {
                    binding.tvCountryName.text = country.persianLocation
                }
                // A new loader with memory and disk caching and an SVG decoder is built on each
                // call. flagLink must be non-null.
                val imageLoader = ImageLoader.Builder(this)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .components(ComponentRegistry.Builder().apply { add(SvgDecoder.Factory()) }.build())
                    .build()
                val request = ImageRequest.Builder(this)
                    .data(country.flagLink!!)
                    .target(binding.circleCountry)
                    .listener(object : ImageRequest.Listener {
                        // The shimmer stops and hides only on success; on failure it keeps
                        // running.
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            binding.flagLoader.stopShimmer()
                            binding.flagLoader.visibility = View.GONE
                        }
                    })
                    .build()
                imageLoader.enqueue(request)
            }
        }
    }

    /** Drops the first label of a host name, e.g. "a.b.c" becomes "b.c". */
    fun getBaseDomain(host: String): String =
        host.split(".").drop(1).joinToString(".")

    private fun updateDescriptionView() {
        // Banner mode: a clickable gradient banner replaces the title. The click is wired only
        // when the description link is non-null and non-empty.
        if (mainViewModel.isBannerEnabled() != null && mainViewModel.isBannerEnabled() != false) {
            applyGradientBackground()
            binding.tvTitle.visibility = View.INVISIBLE
            binding.bannerLayout.visibility = View.VISIBLE
            if (mainViewModel.getDescriptionLink() != null) {
                if (mainViewModel.getDescriptionLink()!!.length > 0) {
                    binding.bannerLayout.setOnClickListener {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mainViewModel.getDescriptionLink())))
                        } catch (e: ActivityNotFoundException) {
                            // If no app can view the link, the store page for this package is
                            // opened instead.
                            startActivity(Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                            ))
                        }
                    }
                }
            }
            // getDescriptionText() must be non-null when the banner is on. It is parsed as
            // legacy-mode HTML.
            binding.tvDescription.text =
                HtmlCompat.fromHtml(mainViewModel.getDescriptionText()!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    private fun setStatusText(content: String?) {
        binding.tvStatus.text = content
    }

    /**
     * Paints the title with a four-color diagonal gradient from the top-left corner to (text
     * width, text size). The width is measured from the text at call time, so this must run after
     * the text is set, and later text changes keep the old span.
     */
    private fun applyGradientText(textView: TextView) {
        val paint = textView.paint
        val width = paint.measureText(textView.text.toString())

        // CLAMP repeats the edge colors beyond the measured width.
        val textShader: Shader = LinearGradient(
            0f, 0f, width, textView.textSize,
            intArrayOf(
                0xFF00287A.toInt(),
                0xFF0D68C1.toInt(),
                0xFF9C02D8.toInt(),
                0xFFFF07CD.toInt()
            ),
            null, Shader.TileMode.CLAMP
        )

        textView.paint.shader = textShader
        textView.invalidate()
    }

    /**
     * Banner background: the same four colors from top-left to bottom-right, under a white ripple.
     */
    private fun applyGradientBackground() {
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                0xFF00287A.toInt(),
                0xFF0D68C1.toInt(),
                0xFF9C02D8.toInt(),
                0xFFFF07CD.toInt()
            )
        )
        val ripple = RippleDrawable(
            ColorStateList.valueOf(Color.WHITE),
            gradient,
            null
        )
        binding.bannerLayout.background = ripple
    }

    private fun applyBlockApps(blockApps: Boolean) {
        // The stored block list is used only when blockApps is true; otherwise blocking is applied
        // as off.
        if (!blockApps) StatusFormatter.applyBlocked(false, mainViewModel.getDefaultPreferences())
        else StatusFormatter.applyBlocked(true, mainViewModel.getDefaultPreferences(), mainViewModel.getBlockedApps())
        // Counts one server attempt for each applied config. onPingResult compares this count with
        // getMaxServerAttempts() before it requests another server.
        mainViewModel.setServerAttempts(mainViewModel.getServerAttempts() + 1)
        // The VPN service is started only when MMKV holds a non-empty selected server. A null store
        // counts as empty.
        if (!mmkvStore?.decodeString("SELECTED_SERVER").isNullOrEmpty()) {
            V2RayServiceManager.startVService(this)
        }
    }

    /**
     * Resets every view to the disconnected state. It also clears the VPN flag and the
     * server-attempt counter, so the next connection's server retries start from 0.
     */
    private fun showDisconnectedViews(setSelectedServerDetails: Boolean? = true) {
        updateConnectButtonBackground(false)
        val b = binding
        b.tvTimer.visibility = View.GONE
        b.tvConnectState.visibility = View.INVISIBLE
        b.ivStatus.visibility = View.INVISIBLE
        b.ivPower.visibility = View.VISIBLE
        b.tvTapToConnect.visibility = View.VISIBLE
        b.disconnectedLayout.visibility = View.VISIBLE
        b.connectedLayout.visibility = View.GONE
        b.ivRingOuter.visibility = View.GONE
        b.ivRingInner.visibility = View.GONE

        // The animators must already exist. Listeners are removed so that none of them fires on a
        // later start.
        outerRingAnimator.cancel()
        innerRingAnimator.cancel()
        outerRingAnimator.removeAllListeners()
        innerRingAnimator.removeAllListeners()

        mainViewModel.setVpnEnabled(false)
        mainViewModel.setServerAttempts(0)
        setStatusText(getString(R.string.disconnected))

        // true refreshes the card from the stored selected server's country. onServerSelected
        // passes false to keep its new pick.
        if (setSelectedServerDetails!!) {
            val cfg = mainViewModel.getSelectedServer()
            if (cfg != null) {
                val country = cfg.country
                if (country != null) {
                    mainViewModel.setSelectedCountry(
                        VpnConfig.Country(
                            country.countryName,
                            country.persianLocation,
                            country.flag,
                            country.flagLink
                        )
                    )
                    updateCountryDisplay(mainViewModel.getSelectedCountry()!!)
                }
            }
        }
    }

    /**
     * Stops the rings and resets their angle, and shows the timer. It also clears the
     * disconnected-screen flag, so a later disconnect can open that screen again.
     */
    private fun showConnectedViews() {
        updateConnectButtonBackground(true)
        val b = binding
        b.tvConnectState.text = getString(R.string.connected_state)
        b.tvConnectState.visibility = View.VISIBLE
        b.ivStatus.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_connected))
        outerRingAnimator.cancel()
        innerRingAnimator.cancel()
        outerRingAnimator.removeAllListeners()
        innerRingAnimator.removeAllListeners()
        b.ivRingOuter.rotation = 0f
        b.ivRingInner.rotation = 0f
        b.disconnectedLayout.visibility = View.GONE
        b.connectedLayout.visibility = View.VISIBLE
        b.tvTimer.visibility = View.VISIBLE
        mainViewModel.setDisconnectedScreenShown(false)
        // Reports a connected status with the stored ping time and server id.
        mainViewModel.reportStatus(
            StatusRequest(
                mainViewModel.getServerId(),
                mainViewModel.getPingTime(),
                mainViewModel.isVerified() ?: false,
                true,
                mainViewModel.isAutoConnect(),
                Segment.Home
            )
        )
    }

    /**
     * Starts both rings spinning in opposite directions, one turn every 2,000 ms, repeating until
     * the connected or disconnected views cancel them. Not private, so it can be called from
     * outside the class.
     */
    fun showConnectingViews() {
        val b = binding
        b.ivPower.visibility = View.INVISIBLE
        b.tvTapToConnect.visibility = View.INVISIBLE
        b.tvConnectState.text = getString(R.string.connecting)
        b.tvConnectState.visibility = View.VISIBLE
        b.ivStatus.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_connecting))
        b.ivStatus.visibility = View.VISIBLE
        b.ivRingOuter.visibility = View.VISIBLE
        b.ivRingInner.visibility = View.VISIBLE
        outerRingAnimator.duration = 2000L
        outerRingAnimator.repeatCount = ObjectAnimator.INFINITE
        outerRingAnimator.repeatMode = ObjectAnimator.RESTART
        outerRingAnimator.start()
        innerRingAnimator.duration = 2000L
        innerRingAnimator.repeatCount = ObjectAnimator.INFINITE
        innerRingAnimator.repeatMode = ObjectAnimator.RESTART
        innerRingAnimator.start()
    }

    /**
     * Despite its name, this styles serverCard. Connected uses the four-color gradient border;
     * otherwise the border is a single semi-transparent grey.
     */
    private fun updateConnectButtonBackground(isConnected: Boolean) {
        val borderDrawable = if (isConnected) {
            GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFF00287A.toInt(), 0xFF0D68C1.toInt(),
                    0xFF9C02D8.toInt(), 0xFFFF07CD.toInt())
            )
        } else {
            GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xBFC2CDDC.toInt(), 0xBFC2CDDC.toInt(),
                    0xBFC2CDDC.toInt(), 0xBFC2CDDC.toInt())
            )
        }
        // A transparent 6-pixel stroke and corners of 40 on the outer layer; the inner layer has
        // corners of 36 and is inset by 6 pixels, which leaves a 6-pixel colored ring.
        borderDrawable.setStroke(6, Color.TRANSPARENT)
        borderDrawable.cornerRadius = 40f

        val innerDrawable = GradientDrawable().apply {
            cornerRadius = 36f
            setColor(Color.WHITE)
        }

        val layerDrawable = LayerDrawable(arrayOf<Drawable>(borderDrawable, innerDrawable))
        layerDrawable.setLayerInset(1, 6, 6, 6, 6)

        val ripple = RippleDrawable(
            ColorStateList.valueOf("#E0E0E0".toColorInt()),
            layerDrawable,
            null
        )

        // A ripple is shown only when isSelectiveServerEnabled() holds; otherwise the card gets a plain
        // background.
        if (mainViewModel.isSelectiveServerEnabled()) {
            binding.serverCard.background = ripple
            return
        }
        // Without selective servers the card gets the plain layer, with no ripple on touch.
        binding.serverCard.background = layerDrawable
    }
}
