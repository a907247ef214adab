/*
 * Runs the app's launch screen. It gets VPN permission, fetches a splash configuration, gathers ad
 * consent, may connect a VPN config, loads and shows app-open ads, then opens MainActivity.
 * Control moves through LiveData observers on SplashViewModel registered in onCreate, and each
 * observer re-enters shared helpers such as fetchSplashConfig, checkConsentAndLoad,
 * handleVpnConfig and finishSplash. State is shared through view model flags (navigatedToMain,
 * consentHandled, connectGuard, pendingConnect), AppState singletons holding cached ads and
 * loading flags, and preference keys for ad load times and UUIDs. Consent must be requested before
 * ads load, Mobile Ads must be initialized before a load, and navigation is guarded so it runs
 * once.
 */
package com.sylazo.vpn.ui

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.Gson
import com.sylazo.vpn.dto.ConfigurationResponse
import com.sylazo.vpn.dto.ReportAdsRequest
import com.sylazo.vpn.dto.RevenueRequestModel
import com.sylazo.vpn.dto.Segment
import com.sylazo.vpn.dto.ShowAdsRequest
import com.sylazo.vpn.dto.SplashMessages
import com.sylazo.vpn.dto.StatusRequest
import com.sylazo.vpn.dto.VpnConfig
import com.sylazo.vpn.service.TimerService
import com.sylazo.vpn.util.AppState
import com.sylazo.vpn.util.ServerRepository
import com.sylazo.vpn.util.StatusFormatter
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import app.main.SplashViewModel
import app.common.MessageDialog
import app.common.OkCancelDialog
import app.common.RetryDialog
import com.sylazo.vpn.databinding.SplashBinding
import com.sylazo.vpn.R
import app.vpn.core.Resource
import app.vpn.core.Resource.Status
import app.vpn.core.V2RayServiceManager
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SplashActivity : BaseActivity2() {

    /**
     * Stays uninitialized when onCreate returns early because MainActivity is running, so
     * onDestroy checks isInitialized before touching the receiver.
     */
    private lateinit var binding: SplashBinding
    /**
     * Main-looper handler that carries the progress ticks; scheduleProgressTick removes its
     * pending runnable before posting a new one, so at most one tick is queued.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Percentage shown on screen; each tick raises it by 1 until it reaches progressTarget or 100.
     */
    private var progress = 1
    /**
     * Point where ticking stops, set by advanceProgressFor and zeroed by resetProgress.
     */
    private var progressTarget = 1
    /**
     * Assigned in onCreate; requestConsentInfo and checkConsentAndLoad read it, so they must not
     * run before onCreate has reached that assignment.
     */
    private lateinit var consentInformation: ConsentInformation
    /**
     * Sent to TimerService as extra_max_minutes_duration each time the activity stops.
     */
    private val maxMinutesDuration: Long = 1

    /**
     * MMKV store opened lazily in multi-process mode; it is read only in onConnectedSuccessfully
     * for the SELECTED_SERVER key.
     */
    private val mainStoreLazy: Lazy<MMKV> = lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val mainStore: MMKV get() = mainStoreLazy.value
    /**
     * Per-character delay for typeText; for example, a 40-character message takes about 4 seconds
     * to appear.
     */
    private val typingDelayMs = 100L
    private val viewModel: SplashViewModel by viewModels()
    /**
     * Receives the result of the system VPN consent screen. Any result other than OK runs
     * checkVpnPermission again, which prepares the VPN and shows the permission dialog once more.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // onStart and checkVpnPermission read this flag to decide whether the config fetch can
            // start.
            viewModel.getPreferences().edit().putBoolean("pref_vpn_permission_granted", true).apply()
            if (viewModel.isNetworkReady(this)) {
                requestConsentInfo()
                advanceProgressFor("config")
                viewModel.fetchSplashConfig()
            } else checkNetworkThenRetry()
        } else {
            checkVpnPermission()
        }
    }
    /**
     * Handles timer broadcasts from this app. The update action is ignored; the end action stops
     * the VPN and closes the task, but only while vpnEnabled is true.
     */
    private val timerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "com.sylazo.vpn.ACTION_UPDATE_TIMER" -> {}

                "com.sylazo.vpn.ACTION_END_TIME" -> {
                    if (viewModel.vpnEnabled.value == true) {
                        StatusFormatter.stopVpn(this@SplashActivity)
                        finishAffinity()
                    }
                }
            }
        }
    }

    /**
     * Local reference that the paid-event listener reads; AppState.INSTANCE.appOpenAd holds the
     * shared copy that showAppOpenAd shows and clears.
     */
    private var appOpenAd: AppOpenAd? = null
    /**
     * Counts finishSplash calls. It rises on every call and is reset only in the wait branch after
     * it passes 5.
     */
    private var adRetryCount = 0

    override fun onDestroy() {
        // If the splash goes away without reaching the main screen, any VPN it started is stopped
        // and the task is closed. A configuration change only recreates the splash.
        if (!viewModel.navigatedToMain.get() && !isChangingConfigurations) {
            StatusFormatter.stopVpn(this)
            finishAffinity()
        }
        // finishSplash unregisters the receiver that onCreate registered; a splash destroyed
        // before it does so here.
        if (!viewModel.navigatedToMain.get() && ::binding.isInitialized) unregisterReceiver(timerReceiver)
        super.onDestroy()
    }

    /**
     * The timer service is stopped while the splash is visible and started again in onStop, so it
     * counts only while the splash is in the background.
     */
    override fun onResume() {
        super.onResume()
        stopTimerService()
    }

    /**
     * On return to the foreground, ad loading resumes if the VPN is on, consent is ready and the
     * splash is not done. Otherwise the config fetch restarts when the device is online,
     * permission was recorded and the view model reports a pending start.
     */
    override fun onStart() {
        super.onStart()
        viewModel.setForeground(true)
        if (viewModel.vpnEnabled.value == true && viewModel.isAdsReadyLive.value == true && viewModel.splashDoneLive.value == false) {
            checkConsentAndLoad()
        } else {
            viewModel.retryCount = 0
            if (viewModel.isNetworkReady(this) && viewModel.getPreferences().getBoolean(
                    "pref_vpn_permission_granted",
                    false
                ) && viewModel.isStartPending()
            ) {
                requestConsentInfo()
                advanceProgressFor("config")
                viewModel.fetchSplashConfig()

                // Checks the network a second time after the fetch was started, so a connection
                // lost in between still brings up the retry dialog.
                if (!viewModel.isNetworkReady(this)) checkNetworkThenRetry()
            }
        }
    }

    /**
     * Marks the view model as background and starts the timer service, whose end broadcast can
     * stop the VPN while the user is away.
     */
    override fun onStop() {
        super.onStop()
        viewModel.setForeground(false)
        startTimerService()
    }

    /**
     * If any listed task has MainActivity as its base, a fresh splash is started with NEW_TASK,
     * CLEAR_TOP and CLEAR_TASK, and this instance closes its affinity without inflating a view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isMainActivityRunning()) {
            startSplash(applicationContext)
            finishAffinity()
            return
        }

        binding = SplashBinding.inflate(layoutInflater)
        binding.lifecycleOwner = this
        setContentView(binding.root)
        // With progress and target at 0, the empty-type advance only restarts ticking, so the bar
        // stays at 0% until "config" raises the target to 15.
        resetProgress()
        advanceProgressFor("")
        // Consent info is fetched again and both AppState flags are cleared, so requestConsentInfo
        // and initMobileAds run again for this splash instance.
        consentInformation = AppState.getConsentInformation(this)
        AppState.consentRequested.set(false)
        AppState.adsInitialized.set(false)
        // Registered before the observers. finishSplash unregisters it on the normal path and
        // onDestroy does so otherwise.
        registerTimerReceiver()

        // ViewModel
        binding.viewModel = viewModel
        viewModel.appPackageName = packageName

        // Each observer below turns one view model result into the next step of the startup flow.
        viewModel.configResult.observe(this) { handleConfigResult(it) }
        viewModel.splashDoneLive.observe(this) { onAdsReady(it) }
        viewModel.readyToConnect.observe(this) { onVpnStateChanged(it) }
        viewModel.reportAdsResult.observe(this) { }
        viewModel.revenueResult.observe(this) { }
        viewModel.vpnConfigResult.observe(this) { handleVpnConfigResult(it) }
        viewModel.forceUpdateLive.observe(this) { showForceUpdateIfNeeded(it) }
        viewModel.restartLive.observe(this) { onRestartRequested(it) }
        viewModel.isAdsReadyLive.observe(this) { onConsentReady(it) }
        viewModel.videoPaused.observe(this) { onAdLoadStateChanged(it) }
        viewModel.statusMessage.observe(this) { handleStatusResponse(it) }
        viewModel.vpnEnabled.observe(this) { onVpnEnabledChanged(it) }
        viewModel.showAdsResult.observe(this) {
            when (it.status) {
                Status.SUCCESS, Status.ERROR, Status.LOADING -> {}
            }
        }
        viewModel.splashMessagesLive.observe(this) { onMessagesLoaded(it) }

        // Initialize app
        viewModel.initialize()
        // Starts the permission and config chain; everything later is driven by the observers
        // registered above.
        checkVpnPermission()
        // Runs on every creation that gets past the MainActivity check.
        incrementOpenCount()
    }

    /**
     * Both branches register the receiver as not exported: the platform overload on API 33 and
     * above, and ContextCompat below that.
     */
    private fun registerTimerReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.sylazo.vpn.ACTION_UPDATE_TIMER")
            addAction("com.sylazo.vpn.ACTION_END_TIME")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timerReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(
                this,
                timerReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Action behind the retry dialog. When online it resets the retry count, status text and
     * progress, then requests consent and fetches config; when offline it shows the dialog again,
     * so the loop lasts until the network is ready.
     */
    private fun startupFlow(activity: SplashActivity) {
        if (activity.viewModel.isNetworkReady(activity)) {
            activity.viewModel.retryCount = 0
            activity.binding.statusText.text = ""
            activity.resetProgress()
            activity.advanceProgressFor("")
            activity.requestConsentInfo()
            activity.advanceProgressFor("config")
            activity.viewModel.fetchSplashConfig()
        } else {
            activity.checkNetworkThenRetry()
        }
    }

    private fun checkNetworkThenRetry() {
        RetryDialog(this).show {
            startupFlow(this)
        }
    }

    /**
     * Zeroing the target as well as the value keeps the next tick from climbing until a new stage
     * raises the target.
     */
    private fun resetProgress() {
        binding.progressBar.progress = 0
        progress = 0
        progressTarget = 0
    }

    /**
     * Same restart as startupFlow, but it also clears the visited host list so host selection
     * starts over.
     */
    private fun onRestartRequested(restart: Boolean) {
        viewModel.retryCount = 0
        binding.statusText.text = ""
        resetProgress()
        advanceProgressFor("")
        viewModel.setVisitedHosts(ArrayList())
        if (viewModel.isNetworkReady(this)) {
            requestConsentInfo()
            advanceProgressFor("config")
            viewModel.fetchSplashConfig()
            return
        }
        checkNetworkThenRetry()
    }

    /**
     * Finishes only when consent is also ready; if consent arrives later, onConsentReady finishes
     * the splash through its splashDoneLive branch.
     */
    private fun onAdsReady(ready: Boolean) {
        if (ready && viewModel.isAdsReadyLive.value == true) {
            finishSplash()
        }
    }

    /**
     * Runs when readyToConnect emits true. With ads known to be off, it connects using the splash
     * config from the config result, or asks for a status check when there is none. Otherwise it
     * adds 25 to the progress target and loads ads if consent and config are ready, or sets
     * pendingConnect so onConsentReady can continue later.
     */
    private fun onVpnStateChanged(it: Boolean) {
        if (it) {
            if (viewModel.isAdsEnabled() != null && !viewModel.isAdsEnabled()!!) {
                val selectedResponse = viewModel.configResult.value?.data?.splashConfig
                if (selectedResponse != null) {
                    handleVpnConfig(selectedResponse)
                    return
                }
                viewModel.checkStatus(
                    StatusRequest(
                        adsEnabled = viewModel.isAdsEnabled() ?: false,
                        refresh = false,
                        connected = viewModel.isConnected(),
                        segment = Segment.Splash
                    )
                )
                return
            }
            advanceProgressFor("connectvpn")
            if (viewModel.isAdsReadyLive.value == true) {
                // A false ready flag ends the whole task here instead of loading ads.
                if (!viewModel.isReadyFlag()) {
                    finishAffinity()
                    return
                }
                if (viewModel.configResult.value != null) {
                    checkConsentAndLoad()
                    return
                }
            } else {
                viewModel.pendingConnect.value = true
            }
        }
    }

    /**
     * consentHandled.getAndSet(ready) lets the first true through and returns on any later true
     * until a false resets it. For example, the sequence true, true runs the body once. A false
     * value passes but reaches no branch, because each one requires ready.
     */
    private fun onConsentReady(ready: Boolean) {
        if (viewModel.consentHandled.getAndSet(ready)) return
        if (!viewModel.isReadyFlag()) {
            finishAffinity()
            return
        }
        // With ads on and a connect pending, the ad path takes priority and no VPN config is
        // connected here.
        if (ready && viewModel.isAdsEnabled() != null) {
            if (viewModel.isAdsEnabled()!! && viewModel.pendingConnect.value == true) {
                if (viewModel.configResult.value != null) {
                    checkConsentAndLoad()
                }
                return
            }
        }
        // With ads off or unknown and a connect pending, the same splash config or status-check
        // choice as in onVpnStateChanged is made.
        if (ready && viewModel.pendingConnect.value == true) {
            val splashConfig = viewModel.configResult.value?.data?.splashConfig
            if (splashConfig != null) {
                handleVpnConfig(splashConfig)
            } else {
                viewModel.checkStatus(
                    StatusRequest(
                        adsEnabled = viewModel.isAdsEnabled() ?: false,
                        refresh = false,
                        connected = viewModel.isConnected(),
                        segment = Segment.Splash
                    )
                )
            }
        } else if (ready && viewModel.splashDoneLive.value == true) {
            // Covers a splashDoneLive that became true before consent was ready, when onAdsReady
            // skipped finishing.
            finishSplash()
        }
    }

    /**
     * On enable, the status poll counter restarts at 1 and refreshStatus runs after
     * statusCheckDelay seconds; for example, a delay of 3 posts it 3000 ms later. On disable, the
     * VPN and service stop only once retryCount has reached maxRetryCount.
     */
    private fun onVpnEnabledChanged(enabled: Boolean) {
        if (enabled) {
            if (!viewModel.isReadyFlag()) {
                StatusFormatter.stopVpn(this)
                finishAffinity()
                return
            }
            // handleStatusResponse counts later polls from this value.
            viewModel.statusCheckCount = 1
            Handler(Looper.getMainLooper()).postDelayed(
                { viewModel.refreshStatus() },
                viewModel.statusCheckDelay * 1000L
            )
        } else if (viewModel.retryCount >= viewModel.maxRetryCount) {
            StatusFormatter.stopVpn(this)
            viewModel.stopService()
        }
    }

    /**
     * videoPaused true pauses playback. False resumes it if the view is shown, or else sets up the
     * player, which starts once prepared.
     */
    private fun onAdLoadStateChanged(loading: Boolean) {
        if (loading) binding.videoView.pause()
        else {
            if (binding.videoView.isShown) {
                binding.videoView.start()
            } else {
                setupVideoPlayer()
            }
        }
    }

    /**
     * Checks whether the message's first five characters begin with the first five of the
     * status_connected string. On connect, it stores the parsed ping and loads ads when config
     * exists, or stops the VPN and closes when the ready flag is false. On failure with the VPN
     * enabled, it polls again; with maxStatusChecks 3 the counter goes 1→2→3, giving three
     * responses before it stops the VPN and marks the splash done.
     */
    private fun handleStatusResponse(message: String) {
        val first5 = message.substring(0, 5)
        val expected = getString(R.string.status_connected)

        if (first5.startsWith(expected.substring(0, 5))) {
            viewModel.statusCheckCount = 1
            if (viewModel.isReadyFlag()) {
                val ping = StatusFormatter.parsePing(message)
                ping?.let { viewModel.pingTime = it }
                if (viewModel.configResult.value != null) {
                    checkConsentAndLoad()
                }
            } else {
                StatusFormatter.stopVpn(this)
                finishAffinity()
            }
        } else {
            if (viewModel.vpnEnabled.value == true) {
                if (viewModel.statusCheckCount < viewModel.maxStatusChecks) {
                    viewModel.statusCheckCount = viewModel.statusCheckCount + 1
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            viewModel.refreshStatus()
                        },
                        viewModel.statusCheckDelay * 1000L
                    )
                } else {
                    StatusFormatter.stopVpn(this)
                    viewModel.splashDoneLive.value = true
                }
            }
        }
    }

    /**
     * With the SP ad feature on, the VPN inactive or disabled, and ads known to be off, it waits
     * and calls itself every second. adRetryCount rises before the check, so calls 1 to 5
     * reschedule and the sixth resets the count and stops the service. Each retry also adds 5 to
     * the progress target, but ticking caps at 100.
     */
    private fun finishSplash() {
        advanceProgressFor("final")
        adRetryCount++
        if (viewModel.isSpAdEnabled() == true &&
            (!StatusFormatter.isVpnActive(
                this
            ) || viewModel.vpnEnabled.value == false) && viewModel.isAdsEnabled() != null
        ) {
            if (!viewModel.isAdsEnabled()!!) {
                if (adRetryCount > 5) {
                    adRetryCount = 0
                    viewModel.stopService()
                    return
                }
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        finishSplash()
                    }, 1000
                )
                return
            }
        }

        // Only the first caller to get past the wait continues. onDestroy reads the same flag to
        // decide whether to stop the VPN.
        if (viewModel.navigatedToMain.getAndSet(true)) return

        // A VPN connected during the splash is stopped before MainActivity opens.
        if (viewModel.vpnEnabled.value == true && viewModel.isConnected()) {
            StatusFormatter.stopVpn(this)
        }

        // The receiver is unregistered here, and onDestroy skips its own unregister once
        // navigatedToMain is true, so it is never unregistered twice.
        stopTimerService()
        unregisterReceiver(timerReceiver)

        // Records when the home stay began and clears the review and optional-update flags, then
        // posts navigation one second later.
        setStartStayAtHome(System.currentTimeMillis())
        clearReviewCheck()
        clearOptionalUpdateCheck()
        scheduleMainNavigation()
    }

    /**
     * Success applies the configuration. On error, the message "407" shows the update-required
     * dialog, a hostname-resolution failure waits 3 s before trying the next host, and any other
     * error moves to the next host at once.
     */
    private fun handleConfigResult(result: Resource<ConfigurationResponse>) {
        when (result.status) {
            Status.SUCCESS -> {
                viewModel.applyConfiguration(result.data!!)
                viewModel.setLoading(false)
            }

            Status.ERROR -> {
                viewModel.setLoading(false)
                if (result.message?.trim() == "407") {
                    showUpdateRequiredDialog()
                    return
                }
                if (result.message?.contains("No address associated with hostname") == true) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        viewModel.selectNextHost()
                    }, 3000)
                    return
                }
                viewModel.selectNextHost()
            }

            Status.LOADING -> {}
        }
    }

    /**
     * A successful VPN config goes to handleVpnConfig. The message "407" shows the update dialog,
     * and any other error stops the service.
     */
    private fun handleVpnConfigResult(result: Resource<VpnConfig>) {
        when (result.status) {
            Status.SUCCESS -> {
                handleVpnConfig(result.data!!)
            }

            Status.ERROR -> {
                if (result.message?.trim() == "407") {
                    showUpdateRequiredDialog()
                    return
                }
                viewModel.stopService()
            }

            Status.LOADING -> {}
        }
    }

    /**
     * Points the update dialog at the app's store page.
     */
    private fun showUpdateRequiredDialog() {
        showUpdateDialog(
            getString(R.string.update_required_title),
            getString(R.string.update_required_message),
            "https://play.google.com/store/apps/details?id=com.sylazo.vpn"
        )
    }

    /**
     * The positive action opens downloadLink and the negative action finishes the splash.
     */
    private fun showUpdateDialog(title: String, description: String, downloadLink: String) {
        MessageDialog(this, title, description, null, null).show(
            { openLink(this, downloadLink) },
            { exitOnCancel(this) }
        )
    }

    private fun openLink(activity: SplashActivity, url: String) {
        activity.openUrl(url)
    }

    private fun exitOnCancel(activity: SplashActivity) {
        activity.finish()
    }

    /**
     * Adds 55 to the progress target, then returns if an S ad is already loading or cached in
     * AppState. Otherwise it creates a new S UUID, records the start time and starts a countdown
     * of adLoadTimeout seconds; for example, a timeout of 8 gives 8000 ms. If the countdown
     * finishes first, it marks the load as timed out and ends the splash without the ad.
     */
    private fun loadAppOpenAd() {
        advanceProgressFor("loadingads")
        val state = AppState.INSTANCE
        if (state.isLoadingAd || state.appOpenAd != null) return
        viewModel.countDownTimer?.cancel()
        viewModel.adTimedOut = false
        generateSAdsUuid()
        setStartLoadAdTime(System.currentTimeMillis())
        viewModel.countDownTimer = object : CountDownTimer(viewModel.adLoadTimeout * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                viewModel.adTimedOut = true
                viewModel.splashDoneLive.value = true
            }
        }.start()
        // Set before the load and cleared in both callbacks, so the check above blocks a second
        // load while one is pending.
        state.isLoadingAd = true
        // Cleared so that a revenue model from an earlier ad is not sent for this one.
        viewModel.revenueRequest = null
        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            this,
            viewModel.getSAdUnitId()!!,
            request, object : AppOpenAd.AppOpenAdLoadCallback() {

                // Records the end time used for the load duration, keeps the ad, cancels the
                // countdown and caches the ad in AppState.
                override fun onAdLoaded(ad: AppOpenAd) {
                    setEndLoadAdTime(System.currentTimeMillis())
                    appOpenAd = ad
                    // Builds the revenue model from the paid event's value and the loaded
                    // adapter's details. An exception while building it is swallowed, so
                    // revenueRequest stays null and nothing is sent when the ad is dismissed.
                    appOpenAd?.setOnPaidEventListener { adValue ->
                        try {
                            val valueMicros = adValue.valueMicros
                            val currencyCode = adValue.currencyCode
                            val precisionType = adValue.precisionType
                            val adUnitId = appOpenAd!!.adUnitId
                            val adapterInfo = appOpenAd!!.responseInfo.loadedAdapterResponseInfo
                            val adSourceName = adapterInfo?.adSourceName
                            val latencyMillis = adapterInfo?.latencyMillis
                            val adSourceId = adapterInfo?.adSourceId
                            val adSourceInstanceName = adapterInfo?.adSourceInstanceName
                            val adSourceInstanceId = adapterInfo?.adSourceInstanceId
                            val extras = appOpenAd!!.responseInfo.responseExtras
                            val groupName = extras.getString("mediation_group_name")
                            val abTestName = extras.getString("mediation_ab_test_name")
                            val abTestVariant = extras.getString("mediation_ab_test_variant")
                            viewModel.revenueRequest = RevenueRequestModel(
                                viewModel.serverId,
                                viewModel.getDeviceId(),
                                getSAdsUuid(),
                                latencyMillis,
                                valueMicros,
                                currencyCode,
                                precisionType,
                                viewModel.nativeWrapper.encNative(adUnitId),
                                adSourceName,
                                adSourceId,
                                adSourceInstanceName,
                                adSourceInstanceId,
                                groupName,
                                abTestName,
                                abTestVariant,
                                viewModel.isAdsEnabled(),
                                viewModel.getConnectionId()
                            )
                        } catch (e: Exception) {
                        }
                    }
                    viewModel.countDownTimer?.cancel()
                    AppState.INSTANCE.appOpenAd = ad
                    AppState.INSTANCE.isLoadingAd = false

                    // The ad is shown only if it loaded before the timeout and the splash is still
                    // running; showAppOpenAd then finds it in AppState.
                    if (viewModel.isReadyFlag() && !viewModel.adTimedOut && viewModel.splashDoneLive.value == false) {
                        showAppOpenAd()
                        return
                    }

                    // After a timeout the late ad stays cached in AppState. Its load is reported
                    // as successful with its duration, and splashDoneLive is set true.
                    if (viewModel.isReadyFlag() && viewModel.adTimedOut) {
                        viewModel.reportAds(
                            ReportAdsRequest(
                                viewModel.serverId,
                                true,
                                getAdLoadSeconds(),
                                getSAdsUuid(),
                                viewModel.isAdsEnabled(), viewModel.getConnectionId()
                            )
                        )

                        viewModel.splashDoneLive.value = true
                    }
                }

                // Clears the cache and loading flag, then reports the failed load with its
                // duration.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    setEndLoadAdTime(System.currentTimeMillis())
                    viewModel.countDownTimer?.cancel()
                    AppState.INSTANCE.appOpenAd = null
                    AppState.INSTANCE.isLoadingAd = false

                    viewModel.reportAds(
                        ReportAdsRequest(
                            viewModel.serverId,
                            false,
                            getAdLoadSeconds(),
                            getSAdsUuid(),
                            viewModel.isAdsEnabled(), viewModel.getConnectionId()
                        )
                    )

                    // With the ready flag set, the splash simply ends without an ad; without it, a
                    // running splash stops the VPN and closes.
                    if (viewModel.isReadyFlag()) {
                        viewModel.splashDoneLive.value = true
                        return
                    }
                    if (viewModel.splashDoneLive.value == false) {
                        StatusFormatter.stopVpn(this@SplashActivity)
                        finishAffinity()
                    }
                }
            })
    }

    /**
     * If isSAdEnabled is null or false, the splash ends at once. If a load is in progress, it
     * returns and the load callback continues the flow. A missing cached ad, or one whose stored
     * load duration fails isWithinAdWindow, is dropped and reloaded, and onAdLoaded calls back
     * here.
     */
    private fun showAppOpenAd() {
        if (viewModel.isSAdEnabled() != null && viewModel.isSAdEnabled() != false) {
            val state = AppState.INSTANCE
            if (!state.isLoadingAd) {
                if (state.appOpenAd == null || !isWithinAdWindow()) {
                    state.appOpenAd = null
                    loadAppOpenAd()
                    return
                }
                if (viewModel.isReadyFlag()) {
                    state.appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        // On dismissal it sends the captured revenue, flushes any pending SP ad
                        // report, reports this load, records the show with the stored S UUID,
                        // clears the cache and ends the splash.
                        override fun onAdDismissedFullScreenContent() {
                            val model = viewModel.revenueRequest
                            if (model != null) {
                                viewModel.sendRevenue(model)
                            }
                            reportPendingSpAd()
                            viewModel.reportAds(
                                ReportAdsRequest(
                                    viewModel.serverId,
                                    true,
                                    getAdLoadSeconds(),
                                    getSAdsUuid(),
                                    viewModel.isAdsEnabled(), viewModel.getConnectionId()
                                )
                            )
                            viewModel.showAds(
                                ShowAdsRequest(
                                    viewModel.serverId,
                                    viewModel.getPreferences().getString("pref_s_ads_uuid", ""),
                                    viewModel.isAdsEnabled(), viewModel.getConnectionId()
                                )
                            )
                            AppState.INSTANCE.appOpenAd = null
                            viewModel.splashDoneLive.value = true
                        }

                        // A failed show is reported like a dismissal but sends no revenue or show
                        // record, and the splash still ends.
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            reportPendingSpAd()
                            viewModel.reportAds(
                                ReportAdsRequest(
                                    viewModel.serverId,
                                    true,
                                    getAdLoadSeconds(),
                                    getSAdsUuid(),
                                    viewModel.isAdsEnabled(), viewModel.getConnectionId()
                                )
                            )
                            AppState.INSTANCE.appOpenAd = null
                            viewModel.splashDoneLive.value = true
                        }

                        override fun onAdShowedFullScreenContent() {}
                    }
                    state.appOpenAd?.show(this)
                }
            }
            return
        }
        viewModel.splashDoneLive.value = true
    }

    // Reports the SP ad load once, only when its end time (truncated to Int) is set.
    private fun reportPendingSpAd() {
        if (getSpEndLoadAdTime().toInt() != 0) {
            viewModel.reportAds(
                ReportAdsRequest(
                    viewModel.serverId,
                    true,
                    getSpAdLoadSeconds(),
                    getSpAdsUuid(),
                    viewModel.isAdsEnabled(), viewModel.getConnectionId()
                )
            )
            // Zeroing the end time makes later calls skip the report until loadSplashAd records a
            // new end time.
            setSpEndLoadAdTime(0L)
        }
    }

    /**
     * Milliseconds between the stored end and start times; 0 when neither time has been stored.
     */
    private fun getAdLoadDurationMs() = getEndLoadAdTime() - getStartLoadAdTime()

    private fun getEndLoadAdTime(): Long = viewModel.getPreferences().getLong("pref_end_load_ad_s", 0L)

    private fun getStartLoadAdTime(): Long = viewModel.getPreferences().getLong("pref_start_load_ad_s", 0L)

    /**
     * For example, start 1000 and end 4500 give 3 s after integer division. With getTimeValidateAds() at
     * 5, the cached ad is kept.
     */
    private fun isWithinAdWindow(): Boolean {
        return getAdLoadDurationMs() / 1000 < viewModel.getTimeValidateAds()
    }

    /**
     * Whole seconds, truncated; for example, 4999 ms gives 4.
     */
    private fun getAdLoadSeconds(): Long = getAdLoadDurationMs() / 1000

    private fun setEndLoadAdTime(endTime: Long) {
        viewModel.getPreferences().edit().putLong("pref_end_load_ad_s", endTime).apply()
    }

    private fun setStartLoadAdTime(startTime: Long) {
        viewModel.getPreferences().edit().putLong("pref_start_load_ad_s", startTime).apply()
    }

    /**
     * getString is given a non-null default here, so the non-null assertion holds for a missing
     * key.
     */
    private fun getSAdsUuid(): String = viewModel.getPreferences().getString("pref_s_ads_uuid", "")!!

    private fun getSpAdsUuid(): String = viewModel.getPreferences().getString("pref_sp_ads_uuid", "")!!

    /**
     * Regenerated for every S load, so the report, revenue and show records of one load share one
     * id; the "-S" suffix keeps it apart from SP ids.
     */
    private fun generateSAdsUuid() {
        val id = UUID.randomUUID().toString() + "-S"
        viewModel.getPreferences().edit().putString("pref_s_ads_uuid", id).apply()
    }

    private fun generateSpAdsUuid() {
        val id = UUID.randomUUID().toString() + "-SP"
        viewModel.getPreferences().edit().putString("pref_sp_ads_uuid", id).apply()
    }

    /**
     * SP counterparts of the S timing helpers, stored under the "_sp" preference keys.
     */
    private fun getSpAdLoadDurationMs() = getSpEndLoadAdTime() - getSpStartLoadAdTime()

    private fun getSpEndLoadAdTime(): Long = viewModel.getPreferences().getLong("pref_end_load_ad_sp", 0L)

    private fun getSpStartLoadAdTime(): Long = viewModel.getPreferences().getLong("pref_start_load_ad_sp", 0L)

    /**
     * Same rule as isWithinAdWindow, applied to the SP load duration.
     */
    private fun isWithinSpAdWindow(): Boolean {
        return getSpAdLoadDurationMs() / 1000 < viewModel.getTimeValidateAds()
    }

    private fun getSpAdLoadSeconds(): Long = getSpAdLoadDurationMs() / 1000

    private fun setSpEndLoadAdTime(endTime: Long) {
        viewModel.getPreferences().edit().putLong("pref_end_load_ad_sp", endTime).apply()
    }

    private fun setSpStartLoadAdTime(startTime: Long) {
        viewModel.getPreferences().edit().putLong("pref_start_load_ad_sp", startTime).apply()
    }

    /**
     * Runs at most once until onCreate clears AppState.consentRequested. A successful update moves
     * on to the consent form, and a failure marks ads ready directly, so the flow never stalls on
     * consent; canRequestAds makes the final decision in checkConsentAndLoad.
     */
    private fun requestConsentInfo() {
        if (AppState.consentRequested.getAndSet(true)) return
        val params = ConsentRequestParameters.Builder()
            .build()

        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            { loadConsentForm(this@SplashActivity) },
            { error -> onConsentFormFailed(this@SplashActivity, error) }
        )
    }

    private fun setStartStayAtHome(startTime: Long) {
        viewModel.getPreferences().edit().putLong("pref_start_stay_at_home", startTime).apply()
    }

    /**
     * The callback fires whether or not a form was shown.
     */
    private fun loadConsentForm(activity: SplashActivity) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity
        ) {
            onConsentFormResult(
                activity,
                it
            )
        }
    }

    private fun clearReviewCheck() {
        viewModel.getPreferences().edit().putBoolean("pref_review_check", false).apply()
    }

    private fun clearOptionalUpdateCheck() {
        viewModel.getPreferences().edit().putBoolean("pref_optional_update_check", false).apply()
    }

    /**
     * Ads are marked ready whatever the form outcome; postValue delivers the value on the main
     * thread.
     */
    private fun onConsentFormResult(activity: SplashActivity, error: FormError?) {
        activity.viewModel.isAdsReadyLive.postValue(true)
    }

    private fun onConsentFormFailed(activity: SplashActivity, error: FormError?) {
        activity.viewModel.isAdsReadyLive.postValue(true)
    }

    /**
     * Stored as a long and incremented by 1 for each splash creation.
     */
    private fun incrementOpenCount() {
        val current = viewModel.getPreferences().getLong("pref_splash_open_count", 0L) + 1L
        viewModel.getPreferences().edit().putLong("pref_splash_open_count", current).apply()
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
        startActivity(intent)
    }

    /**
     * With permission recorded and the VPN active, the previous state is restored after 500 ms. In
     * every other case vpnEnabled is set false and the VPN is prepared.
     */
    private fun checkVpnPermission() {
        if (viewModel.getPreferences().getBoolean("pref_vpn_permission_granted", false)) {
            if (StatusFormatter.isVpnActive(this)) {
                Handler(Looper.getMainLooper()).postDelayed({ restoreVpnState() }, 500)
                return
            }
            viewModel.setVpnEnabled(false)
            prepareVpn()
            return
        }
        viewModel.setVpnEnabled(false)
        prepareVpn()
    }

    /**
     * Compares each base activity's class name with MainActivity. getRunningTasks is deprecated
     * and on recent Android versions lists mainly this app's own tasks.
     */
    fun isMainActivityRunning(): Boolean {
        val taskListTasks = (this.getSystemService(ACTIVITY_SERVICE) as ActivityManager)
            .getRunningTasks(Integer.MAX_VALUE)
        return taskListTasks.any { task ->
            task.baseActivity?.className == "com.sylazo.vpn.ui.MainActivity"
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK starts the splash as the only activity of a fresh task.
     */
    fun startSplash(context: Context) {
        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }

    /**
     * OK launches the system consent intent through vpnPermissionLauncher, and cancel finishes the
     * splash.
     */
    private fun requestVpnPermission(data: Intent) {
        OkCancelDialog(this).show(
            {
                vpnPermissionLauncher.launch(data)
            },
            {
                finish()
            }
        )
    }

    private fun scheduleMainNavigation() {
        Handler(Looper.getMainLooper()).postDelayed({
            startMainActivity(this)
        }, 1000)
    }

    /**
     * Passes the connection state, ping and server id to MainActivity, then finishes. Because
     * navigatedToMain is already true, onDestroy neither stops the VPN nor unregisters the
     * receiver again.
     */
    private fun startMainActivity(activity: SplashActivity) {
        activity.startActivity(
            Intent(activity, MainActivity::class.java).apply {
                putExtra("inOpenTimeVpnConnected", activity.viewModel.isConnected())
                putExtra("pingTime", activity.viewModel.pingTime)
                putExtra(
                    "serverId",
                    activity.viewModel.serverId
                )
            }
        )
        activity.finish()
    }

    /**
     * "config" sets an absolute target, and the other types add to it. For example, 15, then +55
     * for ads, +25 for connecting and +5 at the end gives 100. Ads can be advanced twice
     * (checkConsentAndLoad and loadAppOpenAd), which gives 125, but the tick stops at 100. An
     * empty type only restarts ticking.
     */
    private fun advanceProgressFor(type: String) {
        when (type) {
            "config" -> {
                progressTarget = 15
            }

            "loadingads" -> {
                progressTarget += 55
            }

            "connectvpn" -> {
                progressTarget += 25
            }

            "final" -> {
                progressTarget += 5
            }
        }
        // Every call reschedules ticking, including one with an unknown or empty type.
        scheduleProgressTick()
    }

    /**
     * The runnable shows the current percentage, raises it by 1 and schedules itself again until
     * it reaches the target or 100. Each value's wait is chosen when that value is scheduled; for
     * example, showing 41 through 55 takes 5×400 + 5×700 + 5×400 = 7500 ms.
     */
    private fun scheduleProgressTick() {
        handler.removeCallbacks(progressRunnable)
        progressRunnable = Runnable {
            binding.progressText.text = "${progress}%"
            if (progress < 100 && progress < progressTarget) {
                progress += 1
                scheduleProgressTick()
            }
            binding.progressBar.progress = progress
        }
        // Slower steps in the 41..55, 61..75 and 81..95 ranges, slowest in their middle parts
        val delay = when {
            progress <= 40 || progress in 56..60 || progress in 76..80 || progress in 96..100 -> 100L
            progress in 46..50 || progress in 66..70 || progress in 86..90 -> 700L
            else -> 400L
        }
        handler.postDelayed(progressRunnable, delay)
    }

    /**
     * Placeholder that gives removeCallbacks a target before the first tick is scheduled.
     */
    private var progressRunnable: Runnable = Runnable {}

    /**
     * A null intent means permission is already held. StatusFormatter.stopVpn runs and the config
     * load starts one second later; otherwise the intent goes to the permission dialog.
     */
    private fun prepareVpn() {
        val intent = VpnService.prepare(this)
        if (intent == null) {
            StatusFormatter.stopVpn(this)
            Handler(Looper.getMainLooper()).postDelayed({ loadConfigIfOnline(this) }, 1000)
        } else {
            requestVpnPermission(intent)
        }
    }

    /**
     * Same as the launcher's OK path: consent and config fetch when online, or the retry dialog
     * when offline.
     */
    private fun loadConfigIfOnline(activity: SplashActivity) {
        if (activity.viewModel.isNetworkReady(activity)) {
            activity.requestConsentInfo()
            activity.advanceProgressFor("config")
            activity.viewModel.fetchSplashConfig()
            return
        }
        activity.checkNetworkThenRetry()
    }

    private fun startTimerService() {
        startService((Intent(this, TimerService::class.java)).apply {
            putExtra("extra_max_minutes_duration", maxMinutesDuration)
        })
    }

    /**
     * Stopped by a broadcast rather than stopService.
     */
    private fun stopTimerService() {
        sendBroadcast(Intent("com.sylazo.vpn.ACTION_STOP_TIMER"))
    }

    /**
     * Writes vpnEnabled back as its current value, with null taken as false, and then prepares the
     * VPN again.
     */
    private fun restoreVpnState() {
        if (viewModel.vpnEnabled.value == true) {
            viewModel.setVpnEnabled(true)
        } else {
            viewModel.setVpnEnabled(false)
        }
        prepareVpn()
    }

    /**
     * Adds 55 to the progress target on every call. Without consent to request ads, the splash
     * ends. Once the SDK is initialized, it preloads the SP ad and shows or loads the S ad; before
     * that it initializes the SDK, whose completion calls back here.
     */
    private fun checkConsentAndLoad() {
        advanceProgressFor("loadingads")
        if (consentInformation.canRequestAds()) {
            if (AppState.adsInitialized.get()) {
                loadSplashAd()
                showAppOpenAd()
            } else {
                initMobileAds()
            }
        } else {
            viewModel.splashDoneLive.value = true
        }
    }

    /**
     * Runs at most once per splash creation. Initialization starts from an IO coroutine and its
     * completion is handled on the UI thread: with the ready flag it re-enters
     * checkConsentAndLoad, which now takes the load path, and without it it stops the VPN and
     * closes.
     */
    private fun initMobileAds() {
        if (AppState.adsInitialized.getAndSet(true)) return
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(this@SplashActivity) {
                runOnUiThread {
                    if (viewModel.isReadyFlag()) {
                        checkConsentAndLoad()
                    } else {
                        StatusFormatter.stopVpn(this@SplashActivity)
                        finishAffinity()
                    }
                }
            }
        }
    }

    /**
     * Preloads the SP ad only when its flag is true, no SP load is running, the VPN is not
     * connected, and no cached SP ad passes isWithinSpAdWindow. Nothing here shows it. The
     * callbacks only record the end time and update the cache, which lets reportPendingSpAd report
     * the load later.
     */
    private fun loadSplashAd() {
        if (viewModel.isSpAdEnabled() == null) return
        if (viewModel.isSpAdEnabled() == false) return
        val state = AppState.INSTANCE
        if (state.isLoadingSpAd) return
        if (viewModel.isConnected()) return
        if (state.spAppOpenAd != null && isWithinSpAdWindow()) return
        state.spAppOpenAd = null
        state.isLoadingSpAd = true
        generateSpAdsUuid()
        setSpStartLoadAdTime(System.currentTimeMillis())
        // The end time is zeroed, so reportPendingSpAd skips this load until one of the callbacks
        // records its end.
        setSpEndLoadAdTime(0L)
        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            this,
            viewModel.getSpAdUnitId()!!,
            request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    setSpEndLoadAdTime(System.currentTimeMillis())
                    AppState.INSTANCE.spAppOpenAd = ad
                    AppState.INSTANCE.isLoadingSpAd = false
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    setSpEndLoadAdTime(System.currentTimeMillis())
                    AppState.INSTANCE.spAppOpenAd = null
                    AppState.INSTANCE.isLoadingSpAd = false
                }
            })
    }

    /**
     * Clears the status text before typing, so new characters do not add to an earlier message.
     */
    private fun onMessagesLoaded(messages: SplashMessages) {
        binding.statusText.text = ""
        showSplashMessage(messages)
    }

    private fun onVideoPrepared(player: MediaPlayer) {
        binding.videoView.start()
    }

    /**
     * Restarting on completion makes the splash video loop.
     */
    private fun onVideoCompleted(player: MediaPlayer) {
        binding.videoView.start()
    }

    /**
     * Whenever forceUpdateLive emits and config data exists, the dialog is shown, with empty
     * strings for any missing title, description or link.
     */
    private fun showForceUpdateIfNeeded(show: Boolean) {
        val config = viewModel.configResult.value?.data ?: return
        val title = config.forceUpdateTitle ?: ""
        val description = config.forceUpdateDescription ?: ""
        val updateLink = config.updateLink ?: ""
        showUpdateDialog(title, description, updateLink)
    }

    /**
     * Picks the first message in list order whose id is above the last shown id, or falls back to
     * the first message, and stores its id. For example, with a previous id of 3 and ids [2, 4,
     * 5], 4 is shown, then 5, then 2 as the fallback, then 4 again.
     */
    private fun showSplashMessage(messages: SplashMessages) {
        var message = ""
        val prevId = viewModel.getPreferences().getInt("pref_last_message_id", -1)
        val filtered = messages.filter { it.id!! > prevId }
        if (filtered.isNotEmpty()) {
            message = filtered.first().message!!
            viewModel.getPreferences().edit().putInt("pref_last_message_id", filtered.first().id!!).apply()
        } else {
            message = messages.first().message!!
            viewModel.getPreferences().edit().putInt("pref_last_message_id", messages.first().id!!).apply()
        }
        // Typing runs in a main-thread coroutine and appends one character every typingDelayMs.
        CoroutineScope(Dispatchers.Main).launch { typeText(message) }
    }

    private suspend fun typeText(text: String) {
        for (char in text) {
            binding.statusText.append("$char")
            delay(typingDelayMs)
        }
    }

    /**
     * Loads the bundled raw splash video by its resource URI and prints any exception from
     * setVideoPath. Playback starts when the video is prepared and again when it completes.
     */
    private fun setupVideoPlayer() {
        val path = "android.resource://${packageName}/${R.raw.splash_video}"
        try {
            binding.videoView.setVideoPath(path)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        binding.videoView.setOnPreparedListener { player -> onVideoPrepared(player) }
        binding.videoView.setOnCompletionListener { player -> onVideoCompleted(player) }
    }

    /**
     * Saves the connection state with the current config. It also raises retryCount, which
     * onVpnEnabledChanged compares with maxRetryCount.
     */
    private fun onConnectedSuccessfully() {
        StatusFormatter.saveConnectionState(true, viewModel.getPreferences(), viewModel.currentConfig())
        viewModel.retryCount = viewModel.retryCount + 1

        // The VPN service is started only when a selected server is stored in the MMKV store.
        if (!mainStore.decodeString("SELECTED_SERVER").isNullOrEmpty()) {
            V2RayServiceManager.startVService(this)
        }
    }

    /**
     * Without the ready flag the service stops. With consent ready it connects now; otherwise
     * pendingConnect is set so onConsentReady connects later.
     */
    private fun handleVpnConfig(config: VpnConfig) {
        if (!viewModel.isReadyFlag()) {
            viewModel.stopService()
            return
        }
        if (viewModel.isAdsReadyLive.value == true) {
            connectVpn(config)
            return
        }
        viewModel.pendingConnect.value = true
    }

    /**
     * Adds 25 to the progress target even when the guard below returns. connectGuard blocks
     * re-entry until the end of the method.
     */
    private fun connectVpn(serverResponse: VpnConfig) {
        advanceProgressFor("connectvpn")
        if (viewModel.connectGuard.getAndSet(true)) return
        // Clears the server repository, pending and checked server lists and server cache before
        // the new config is applied.
        ServerRepository.reset()
        viewModel.pendingServers.clear()
        viewModel.checkedServers.clear()
        viewModel.serverCache.clearAll()
        viewModel.serverId = serverResponse.id!!
        // The stored config is decoded by the native wrapper, and the result is JSON parsed with
        // Gson.
        val decrypted = viewModel.nativeWrapper.decNative(serverResponse.config!!)
        val config = Gson().fromJson(decrypted, VpnConfig.Config::class.java)
        // The host header of the first outbound's websocket settings, when present, becomes
        // serverHost after dropFirstLabel.
        config?.outbounds?.get(0)?.streamSettings?.wsSettings?.headers?.host?.let { host ->
            viewModel.serverHost = viewModel.dropFirstLabel(host)
        }
        // Saves the chosen server id so it is kept after this splash ends.
        viewModel.getPreferences().edit().putLong("pref_last_server_id", viewModel.serverId!!).apply()
        viewModel.applyVpnConfig(decrypted, serverResponse.country!!)
        viewModel.rebuildServerList()
        onConnectedSuccessfully()
        viewModel.connectGuard.set(false)
    }
}
