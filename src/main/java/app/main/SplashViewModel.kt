/*
 * Runs the splash screen: it finds a reachable API host, fetches the splash configuration, relays
 * service broadcasts and keeps the local server list. loadCachedConfig fills the primary and
 * backup host lists, and selectNextHost walks them, calling startSplashFlow for each primary host.
 * That call attaches a mediator source whose fetch posts into configResult. Server checks, revenue
 * and ad reports use the same pattern, each through a request LiveData re-attached to its result
 * mediator. applyConfiguration takes a response, picks the base URL, caches the response and fires
 * the ad-ready or force-update event. The receiver turns service broadcasts into vpnStatus,
 * messages and delay updates.
 */
package app.main

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.vpn.core.ApiRepository
import app.vpn.core.BaseUrlStore
import app.vpn.core.Resource
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sylazo.vpn.AngApplication
import com.sylazo.vpn.dto.BackupUrlsResponse
import com.sylazo.vpn.dto.ConfigurationRequestModel
import com.sylazo.vpn.dto.ConfigurationResponse
import com.sylazo.vpn.dto.EConfigType
import com.sylazo.vpn.dto.ReportAdsRequest
import com.sylazo.vpn.dto.RevenueRequestModel
import com.sylazo.vpn.dto.Segment
import com.sylazo.vpn.dto.ServerConfig
import com.sylazo.vpn.dto.ServersCache
import com.sylazo.vpn.dto.ShowAdsRequest
import com.sylazo.vpn.dto.SplashMessages
import com.sylazo.vpn.dto.StatusRequest
import com.sylazo.vpn.dto.V2rayConfig
import com.sylazo.vpn.dto.VpnConfig
import com.sylazo.vpn.util.BroadcastSender
import com.sylazo.vpn.util.NetworkUtils
import com.sylazo.vpn.util.NativeWrapper
import com.sylazo.vpn.util.ServerRepository
import com.sylazo.vpn.util.SingleLiveEvent
import com.sylazo.vpn.util.StatusFormatter
import com.tencent.mmkv.MMKV
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import network.BasicResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

@HiltViewModel
class SplashViewModel @Inject constructor(application: Application, private val vpnRepository: ApiRepository, private val sharedPrefs: SharedPreferences, private val baseUrlInterceptor: BaseUrlStore, private val cryptoHelper: NativeWrapper) : AndroidViewModel(application) {
    /**
     * Starts true and is written by setReady or setForeground. While it is false, a key-31
     * broadcast stops the service instead of marking it up.
     */
    private var ready = true
    /**
     * Sent with each configuration request; this is not the service state, which vpnStatus holds.
     */
    private var vpnEnabledFlag = false
    /**
     * Also read and written as serverId below.
     */
    private var lastLocation: Long? = null
    private var locationId: Long? = null
    private var selectedServerGuid: String? = null
    @JvmField var pingTime: Long = 0L
    private var connected = false
    private var sAdUnitId: String? = null
    private var adsEnabled: Boolean? = false
    private var spAdUnitId: String? = null
    private var spAdsEnabled: Boolean? = false
    /**
     * Also used as statusCheckCount, so both names count on one value.
     */
    private var serverIndex = 0
    @JvmField var retryCount = 1
    @JvmField var countDownTimer: CountDownTimer? = null
    private var currentUrl: String? = null
    private var lastRevenue: RevenueRequestModel? = null
    /**
     * These are defaults until applyConfiguration copies a non-null value over them. onLoadTimeAds
     * is read as adLoadTimeout.
     */
    private var onLoadTimeAds = 10L
    private var timeValidateAds = 600L
    /**
     * The primary API hosts, tried in order by selectNextHost. loadCachedConfig replaces this list
     * and fetchBackupUrls appends to it.
     */
    private var interactionPoints = mutableListOf<String>()
    /**
     * Sources that are fetched for more hosts once no primary host is left.
     */
    private var backupInteractionPoints = mutableListOf<String>()
    private var delayPingTime = 2L
    private var tryToConnect = 2
    private var blockedApps = listOf<String>()
    private var local: Boolean? = null
    /**
     * Hosts and backup sources already tried in this round; loadCachedConfig and setVisitedHosts
     * replace the list.
     */
    private var visitedHosts = mutableListOf<String>()
    // Push splash / config messages to the UI
    private val splashMessages = SingleLiveEvent<SplashMessages>()

    /**
     * These three flags are exposed as connectGuard, consentHandled and navigatedToMain. This
     * class only hands them out.
     */
    private val connecting = AtomicBoolean(false)
    private val reporting = AtomicBoolean(false)
    private val showing = AtomicBoolean(false)
    private val vpnStatus = MutableLiveData<Boolean>()
    // The service state (keys 11/12/31/32/41) as SplashActivity reads it.
    @JvmField val vpnEnabled = vpnStatus
    /**
     * Multi-process mode lets other processes of the app read the same raw server entries.
     */
    @JvmField val serverCache = MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)

    /**
     * Values 11 and 31 set the status true, and 12, 32 and 41 set it false. Value 31 while not
     * ready stops the service instead. Value 61 forwards a message, and 71 records a measured
     * delay. Any other value is ignored.
     */
    private val activityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent gives a null key, and a missing extra gives 0. Neither matches a
            // branch, so the broadcast is ignored.
            val key = intent?.getIntExtra("key", 0)

            if (key == 11) {
                vpnStatus.value = true
            } else if (key == 12) {
                vpnStatus.value = false
            } else if (key == 31) {
                if (ready) {
                    vpnStatus.value = true
                } else {
                    context?.let { StatusFormatter.stopVpnService(it) }
                }
            } else if (key == 32) {
                vpnStatus.value = false
            } else if (key == 41) {
                vpnStatus.value = false
            } else if (key == 61) {
                // A receiver registered without a handler runs on the main thread, so value can be
                // set directly here.
                messageLive.value = intent?.getStringExtra("content")
            } else if (key == 71) {
                // The extra must be a Pair of server guid and delay; a missing or different extra
                // makes this cast throw.
                val res = intent?.getSerializableExtra("content") as Pair<String, Long>
                ServerRepository.INSTANCE.updateTestDelay(res.first, res.second)
                // The result is -1 when the server is not in serverList.
                selectedIndex.value = indexOfServer(res.first)
            }
        }
    }
    /**
     * Read and written as adTimedOut, and through getInterstitialShown and setInterstitialShown.
     */
    private var ads = false
    /**
     * loadingLive is exposed as videoPaused and written by setLoading; connectedLive is exposed as
     * isAdsReadyLive.
     */
    private val loadingLive = MutableLiveData(false)
    private val connectedLive = MutableLiveData(false)
    private val errorLive = MutableLiveData(false)
    private val adsReadyEvent = SingleLiveEvent<Boolean>()
    private val forceUpdateEvent = SingleLiveEvent<Boolean>()
    @JvmField val splashDoneLive = MutableLiveData(false)
    /**
     * Fired by notifyStatus and exposed as pendingConnect.
     */
    private val statusEvent = SingleLiveEvent<Boolean>()
    private val gson = Gson()
    /**
     * Read-only views of the mediators, assigned in the init block further down.
     */
    private val configResultLive: LiveData<Resource<ConfigurationResponse>>
    private val statusResultLive: LiveData<Resource<VpnConfig>>
    private val showAdsResultLive: LiveData<Resource<BasicResponse>>
    private val revenueResultLive: LiveData<Resource<BasicResponse>>
    private val reportResultLive: LiveData<Resource<BasicResponse>>
    /**
     * Each request holder below feeds one mediator, and its current value is what that mediator's
     * source lambda sends.
     */
    private val revenueRequestLive = MutableLiveData<RevenueRequestModel?>()
    private val reportRequest = MutableLiveData<ReportAdsRequest?>()
    private val statusRequest = MutableLiveData<StatusRequest?>()
    private val showAdsRequest = MutableLiveData<ShowAdsRequest?>()
    private val splashTrigger = MutableLiveData<Boolean>()
    private val reportResult = MediatorLiveData<Resource<BasicResponse>>()
    val revenueResult = MediatorLiveData<Resource<BasicResponse>>()
    private val statusResult = MediatorLiveData<Resource<VpnConfig>>()
    val showAdsResult = MediatorLiveData<Resource<BasicResponse>>()
    val configResult = MediatorLiveData<Resource<ConfigurationResponse>>()

    /**
     * Loaded when the view model is built and reloaded by resetServers; addCustomServer inserts at
     * its front.
     */
    private var serverGuids: MutableList<String> = ServerRepository.INSTANCE.getServerGuids()
    private val serverList = ArrayList<ServersCache>()
    /**
     * Holds -1 after resetServers, or after a delay result for a guid that is not in serverList.
     */
    private val selectedIndex = MutableLiveData<Int>()
    private val messageLive = createMessageLiveData()

    /**
     * The default maximum, exposed as maxRetryCount, until a configuration supplies tryCount.
     */
    private var tryCount = 5L
    /**
     * Both are fixed, so the filter checks in rebuildServerList never exclude a server.
     */
    private val subscriptionFilter = ""
    private val remarksFilter = ""

    /**
     * Only a true trigger fetches. A false value leaves the result unchanged.
     */
    private fun fetchSplashConfig(shouldFetch: Boolean) {
        if (shouldFetch) {
            configResult.value = Resource.loading()
            // The request carries the current vpnEnabledFlag and the Splash segment.
            vpnRepository.fetchConfiguration(ConfigurationRequestModel(vpnEnabledFlag, Segment.Splash)) { res ->
                postConfigResult(res)
            }
        }
    }

    /**
     * postValue lets the result arrive from whatever thread runs the repository callback. The
     * loading state above is set with value, so requests must start on the main thread.
     */
    private fun postConfigResult(result: Resource<ConfigurationResponse>) {
        configResult.postValue(result)
    }

    fun reportAds(request: ReportAdsRequest) {
        // The loading state is set with value, so this needs the main thread, while the reply is
        // posted from the repository callback.
        reportResult.value = Resource.loading()
        vpnRepository.reportAds(request) { res ->
            postReportResult(res)
        }
    }

    private fun postReportResult(result: Resource<BasicResponse>) {
        reportResult.postValue(result)
    }

    fun sendRevenue(request: RevenueRequestModel) {
        revenueResult.value = Resource.loading()
        vpnRepository.sendRevenue(request) { res ->
            postRevenueResult(res)
        }
    }

    private fun postRevenueResult(result: Resource<BasicResponse>) {
        revenueResult.postValue(result)
    }

    fun showAds(request: ShowAdsRequest) {
        showAdsResult.value = Resource.loading()
        vpnRepository.showAds(request) { res ->
            postShowAdsResult(res)
        }
    }

    private fun postShowAdsResult(result: Resource<BasicResponse>) {
        showAdsResult.postValue(result)
    }

    /**
     * Reached only through the statusRequest source that checkStatus attaches.
     */
    private fun checkServer(request: StatusRequest) {
        statusResult.value = Resource.loading()
        vpnRepository.fetchServer(request) { res ->
            postStatusResult(res)
        }
    }

    private fun postStatusResult(result: Resource<VpnConfig>) {
        statusResult.postValue(result)
    }

    fun isServiceRunning(context: Context): Boolean {
        return StatusFormatter.isServiceRunning(context)
    }


    private fun createMessageLiveData(): MutableLiveData<String> {
        return MutableLiveData<String>()
    }

    /**
     * The status is reset first so a stale true is not shown. The receiver is registered before
     * the service is contacted, so a broadcast sent in reply is not missed. API 33+ requires an
     * explicit export flag, and ContextCompat supplies it on older versions.
     */
    fun registerActivityReceiver() {
        vpnStatus.value = false
        if (Build.VERSION.SDK_INT >= 33) {
            getApplication<AngApplication>().registerReceiver(
                activityReceiver,
                IntentFilter("com.sylazo.vpn.action.activity"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                getApplication<AngApplication>(),
                activityReceiver,
                IntentFilter("com.sylazo.vpn.action.activity"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        BroadcastSender.INSTANCE.sendToService(getApplication(), 1, "")
    }

    fun requestStopService() {
        // Sends key 6 with an empty payload; stopService also calls this.
        BroadcastSender.INSTANCE.sendToService(getApplication(), 6, "")
    }

    /**
     * Synchronized because serverList is cleared and refilled in place. Entries without a stored
     * config are skipped. With both filters empty, every remaining server passes.
     */
    @Synchronized
    fun rebuildServerList() {
        // Each rebuild starts empty, so serverList follows the current serverGuids order.
        serverList.clear()
        for (guid in serverGuids) {
            val config = ServerRepository.INSTANCE.getServerConfig(guid) ?: continue

            if (subscriptionFilter.isNotEmpty() &&
                subscriptionFilter != config.subscriptionId) continue

            if (remarksFilter.isNotEmpty() &&
                !config.remarks.orEmpty().contains(remarksFilter)) continue

            serverList.add(ServersCache(guid, config))
        }
    }

    /**
     * This must follow a call to registerActivityReceiver, because unregistering a receiver that
     * was never registered throws IllegalArgumentException.
     */
    override fun onCleared() {
        getApplication<AngApplication>().unregisterReceiver(activityReceiver)
        // Sockets held by NetworkUtils are closed along with the receiver when the view model goes
        // away.
        NetworkUtils.INSTANCE.closeAllSockets()
        super.onCleared()
    }

    /**
     * Parsing runs inside apply, before anything is saved, so malformed JSON throws and stores
     * nothing. The raw JSON goes to serverCache under the key returned by the repository. The new
     * entry goes to index 0 of both serverGuids and serverList so their positions stay aligned.
     */
    fun addCustomServer(server: String, country: VpnConfig.Country) {
        val serverConfig = ServerConfig.create(EConfigType.CUSTOM).apply {
            this.country = country
            // The creation time in milliseconds becomes the server's remarks.
            this.remarks = System.currentTimeMillis().toString()
            this.subscriptionId = subscriptionFilter
            this.fullConfig = Gson().fromJson(server, V2rayConfig::class.java) }
        val key = ServerRepository.INSTANCE.saveServerConfig("", serverConfig)
        serverCache?.encode(key, server)
        serverGuids.add(0, key)
        serverList.add(0, ServersCache(key, serverConfig))
    }

    /**
     * The current base URL is kept only if it is in the new list. Otherwise the first entry is
     * used, and an empty list makes first() throw. The stored base URL and its default both go
     * through decNative, so the preference must hold the encoded form.
     */
    fun applyConfiguration(config: ConfigurationResponse) {
        // interactionPoints arrives encoded, and decNative yields a JSON array of host strings. A
        // null field throws at !!.
        val baseUrlList =gson.fromJson(cryptoHelper.decNative(config.interactionPoints!!), Array<String>::class.java).toList()
        val currentBaseUrl = cryptoHelper.decNative(checkNotNull(sharedPrefs.getString("pref_base_url", cryptoHelper.baseUrl())))
        // For example, with the list [A, B], a stored B stays in use, while a stored C gives way
        // to A.
        if (baseUrlList.isNotEmpty() && baseUrlList.contains(currentBaseUrl)) {
            baseUrlInterceptor.setBaseUrl(currentBaseUrl)
        } else {
            baseUrlInterceptor.setBaseUrl(baseUrlList.first()) // فقط اولین URL
        }
        // Saved before the force-update check, so even a force-update configuration is cached.
        val configJson = gson.toJson(config)
        // pref_configuration is what loadCachedConfig parses at the start of the next round.
        sharedPrefs.edit().putString("pref_configuration", configJson).apply()
        sharedPrefs.edit().putString("pref_token", config.token).apply()

        // On force update the remaining fields are not applied and notifyAdsState is not called.
        if (config.forceUpdate == true) {
            forceUpdateEvent.value = true
            return
        }

        // A null field keeps the previous or default value.
        config.timeValidateAds?.let { timeValidateAds = it.toLong() }
        config.onLoadTimeAds?.let { onLoadTimeAds = it.toLong() }
        config.tryCount?.let { tryCount = it.toLong() }
        config.sAds?.let { adsEnabled = it }
        config.spAds?.let { spAdsEnabled = it }
        // Ad unit ids arrive encoded and are kept decoded.
        config.sAdUnitId?.let { sAdUnitId = cryptoHelper.decNative(it) }
        config.spAdUnitId?.let { spAdUnitId = cryptoHelper.decNative(it) }
        config.blockedApps?.let { blockedApps = it.toList() }
        config.local?.let { local = it }
        config.locationId?.let { locationId = it.toLong() }
        config.delayPingTime?.let { delayPingTime = it.toLong() }
        // tryToConnect is read as maxStatusChecks, and delayPingTime as statusCheckDelay.
        config.tryToConnect?.let { tryToConnect = it.toInt() }

        notifyAdsState()
    }

    fun checkStatus(statusRequest: StatusRequest) {
        // Remove the old source before adding it again. A new lambda is a different observer, and
        // addSource rejects a source that is already attached with another observer. The value is
        // set before addSource, so the new request is the one dispatched: once, when the mediator
        // has an active observer.
        statusResult.removeSource(this.statusRequest)
        this.statusRequest.value = statusRequest
        statusResult.addSource(this.statusRequest) { checkServer(it!!) }
    }

    fun getMessageLive(): MutableLiveData<String> {
        return messageLive
    }

    /**
     * Runs on the IO dispatcher. Returns null when the page has no JSON-LD script or the request
     * throws IOException. Other exceptions, such as malformed JSON, reach the caller.
     */
    suspend fun scrapeBackupUrls(url: String): BackupUrlsResponse? {
        return withContext(Dispatchers.IO) {
            try {
                // 1. Connect and fetch the document
                val body = Jsoup.connect(url).get()
                // 2. Find the script tag using the correct CSS selector
                val jsonScriptTag = body.select("script[type=application/ld+json]").first()
                // first() is null when the page has no such script, which leads to the null
                // result.
                val scriptContent = jsonScriptTag?.data()

                if (scriptContent != null) {
                    // 3. Parse the text of the script content as JSON
                    val jsonObject = JsonParser.parseString(Jsoup.parse(scriptContent).text()).asJsonObject
                    // 4. Get the "description" field
                    val descriptionRaw = jsonObject.get("description")?.asString?.replace("&quot;", "\"") // Handle HTML entity for quote

                    // 5. Parse the nested JSON string inside "description"
                    Gson().fromJson(descriptionRaw, BackupUrlsResponse::class.java)
                } else {
                    null
                }
            } catch (e: IOException) {
                // Handle network errors
                null
            }
        }
    }

    /**
     * Both paths add only points not already known, keep their order, and then call selectNextHost
     * so the new points are tried next. The first path blocks the calling thread until scraping
     * finishes.
     */
    private fun fetchBackupUrls(url: String) {
        // A URL on the blog host named here is scraped from its page; any other source is fetched
        // as a raw JSON body.
        if (url.contains("blogsky.com")) {
            runBlocking {
                val resp = scrapeBackupUrls(url)
                resp?.let {
                    // Decoded the same way as in applyConfiguration, and a null field throws at !!
                    // inside runBlocking.
                    val baseUrlList = gson.fromJson(cryptoHelper.decNative(it.interactionPoints!!), Array<String>::class.java).toList()
                    val newPoints = baseUrlList.filter { point -> !interactionPoints.contains(point) }
                    if (newPoints.isNotEmpty()) {
                        interactionPoints.addAll(newPoints)
                    }
                }
                // Called whether or not new hosts were found, so the walk always goes on, possibly
                // to markSplashDone.
                selectNextHost()
            }
        } else {
            // viewModelScope runs on the main thread, so after the IO block, interactionPoints and
            // selectNextHost are used there.
            viewModelScope.launch {
                // Any failure here is swallowed, and the flow still moves on to the next host.
                try {
                    val response = withContext(Dispatchers.IO) {
                        val resp = OkHttpClient().newCall(
                            Request.Builder().url(url).build()
                        ).execute()
                        // use closes the response, and a non-2xx status or a missing body gives
                        // null.
                        resp.use { if (!it.isSuccessful) null else it.body?.string() }
                    }

                    // A blank or unsuccessful response adds nothing, and the next candidate is
                    // tried.
                    if (!response.isNullOrBlank()) {
                        val resp = gson.fromJson(response, BackupUrlsResponse::class.java)
                        val dec =
                            gson.fromJson(cryptoHelper.decNative(resp.interactionPoints!!), Array<String>::class.java).toList()
                        val newPoints = dec.filter { !interactionPoints.contains(it) }
                        if (newPoints.isNotEmpty()) {
                            interactionPoints.addAll(newPoints)
                        }
                    }
                } catch (_: Exception) {
                }
                selectNextHost()
            }
        }
    }

    /**
     * Hosts are tried one per call. Primary hosts come first, in list order, then each backup
     * source is fetched once. For example, with primary [A, B] and backup [X], successive calls
     * visit A, then B, then fetch X. If X yields C, the next call visits C. When everything is
     * visited the splash is marked done. visitedHosts makes sure no entry is used twice.
     */
    fun selectNextHost() {
        // Both lists are filtered afresh on each call, so hosts appended by a backup fetch appear
        // in available.
        val available = interactionPoints.filter { it !in visitedHosts }
        val available2 = backupInteractionPoints.filter { it !in visitedHosts }

        when {
            available.isNotEmpty() -> {
                // The host is marked visited before use, so a later call moves on to the next one.
                visitedHosts += available.first()
                baseUrlInterceptor.setBaseUrl(available.first())
                startSplashFlow()
                return
            }
            available2.isNotEmpty() -> {
                visitedHosts += available2.first()
                // The backup source itself is marked visited, so each is fetched at most once per
                // round.
                fetchBackupUrls(available2.first())
                return
            }
            else -> markSplashDone()
        }
    }

    fun markSplashDone() {
        splashDoneLive.value = true
    }

    fun getSplashMessages(): SingleLiveEvent<SplashMessages> {
        return splashMessages
    }

    /**
     * Drops everything up to the first dot. For example, "api.example.com" gives "example.com",
     * and a string with no dot gives "".
     */
    fun dropFirstLabel(urlString: String): String {
        val parts = urlString.split(".")
        return parts.drop(1).joinToString(".")
    }

    fun getBlockedApps(): List<String> {
        return blockedApps
    }

    fun getPreferences(): SharedPreferences {
        return sharedPrefs
    }

    fun getCryptoHelper(): NativeWrapper {
        return cryptoHelper
    }

    fun getCurrentUrl(): String? {
        return currentUrl
    }

    /**
     * Returns the flag sent with configuration requests, not the service state in vpnStatus.
     */
    fun getVpnEnabled(): Boolean {
        return vpnEnabledFlag
    }

    fun getLocal(): Boolean? {
        return local
    }

    fun getLocationId(): Long? {
        return locationId
    }

    fun getLastLocation(): Long? {
        return lastLocation
    }

    fun getPingTime(): Long {
        return pingTime
    }

    fun getDelayPingTime(): Long {
        return delayPingTime
    }

    fun getTryToConnect(): Int {
        return tryToConnect
    }

    fun getOnLoadTimeAds(): Long {
        return onLoadTimeAds
    }

    fun getTimeValidateAds(): Long {
        return timeValidateAds
    }

    fun getSelectedIndex(): MutableLiveData<Int> {
        return selectedIndex
    }

    fun getSAdUnitId(): String? {
        return sAdUnitId
    }

    fun getAdsEnabled(): Boolean? {
        return adsEnabled
    }

    fun getSpAdUnitId(): String? {
        return spAdUnitId
    }

    fun getSpAdsEnabled(): Boolean? {
        return spAdsEnabled
    }

    /**
     * The same counter as statusCheckCount.
     */
    fun getServerIndex(): Int {
        return serverIndex
    }

    fun getTryCount(): Long {
        return tryCount
    }

    fun getServerGuids(): MutableList<String> {
        return serverGuids
    }

    fun getServerCache(): MMKV? {
        return serverCache
    }

    fun getServerList(): ArrayList<ServersCache> {
        return serverList
    }

    /**
     * The same flag as adTimedOut.
     */
    fun getInterstitialShown(): Boolean {
        return ads
    }

    fun getRetryCount(): Int {
        return retryCount
    }

    fun getShowing(): AtomicBoolean {
        return showing
    }

    fun getConnecting(): AtomicBoolean {
        return connecting
    }

    fun getReporting(): AtomicBoolean {
        return reporting
    }

    /**
     * True from the first startSplashFlow on; only setConnected can set it back.
     */
    fun getConnected(): Boolean {
        return connected
    }

    fun getReady(): Boolean {
        return ready
    }

    fun getErrorLive(): MutableLiveData<Boolean> {
        return errorLive
    }

    fun getConnectedLive(): MutableLiveData<Boolean> {
        return connectedLive
    }

    fun getLoadingLive(): MutableLiveData<Boolean> {
        return loadingLive
    }

    fun getSplashDoneLive(): MutableLiveData<Boolean> {
        return splashDoneLive
    }

    fun getVpnStatus(): MutableLiveData<Boolean> {
        return vpnStatus
    }

    fun getStatusEvent(): SingleLiveEvent<Boolean> {
        return statusEvent
    }

    fun getAdsReadyEvent(): SingleLiveEvent<Boolean> {
        return adsReadyEvent
    }

    fun getForceUpdateEvent(): SingleLiveEvent<Boolean> {
        return forceUpdateEvent
    }

    fun getConfigResultLive(): LiveData<Resource<ConfigurationResponse>> {
        return configResultLive
    }

    fun getStatusResultLive(): LiveData<Resource<VpnConfig>> {
        return statusResultLive
    }

    fun getShowAdsResultLive(): LiveData<Resource<BasicResponse>> {
        return showAdsResultLive
    }

    fun getRevenueResultLive(): LiveData<Resource<BasicResponse>> {
        return revenueResultLive
    }

    fun getReportResultLive(): LiveData<Resource<BasicResponse>> {
        return reportResultLive
    }

    fun getLastRevenue(): RevenueRequestModel? {
        return lastRevenue
    }

    fun getCountDownTimer(): CountDownTimer? {
        return countDownTimer
    }

    fun getInteractionPoints(): MutableList<String> {
        return interactionPoints
    }

    fun setReady(value: Boolean) {
        ready = value
    }

    fun setVpnEnabled(value: Boolean) {
        vpnEnabledFlag = value
    }

    fun setLastLocation(value: Long?) {
        lastLocation = value
    }

    fun setSelectedServerGuid(value: String?) {
        selectedServerGuid = value
    }

    fun setPingTime(value: Long) {
        pingTime = value
    }

    fun setConnected(value: Boolean) {
        connected = value
    }

    fun setLastRevenue(value: RevenueRequestModel?) {
        lastRevenue = value
    }

    fun setCountDownTimer(value: CountDownTimer?) {
        countDownTimer = value
    }

    fun setInterstitialShown(value: Boolean) {
        ads = value
    }

    /**
     * Replaces the list object itself; selectNextHost reads whichever list is current.
     */
    fun setVisitedHosts(value: MutableList<String>) {
        visitedHosts = value
    }

    fun setRetryCount(value: Int) {
        retryCount = value
    }

    fun setServerIndex(value: Int) {
        serverIndex = value
    }

    fun setCurrentUrl(url: String?) {
        currentUrl = url
    }

    /**
     * A linear search by guid that returns -1 when no entry matches.
     */
    fun indexOfServer(guid: String): Int {
        return serverList.indexOfFirst { it.guid == guid }
    }

    /**
     * postValue, so this may be called off the main thread. If neither ad flag is true, the error
     * state is raised as well; the ready event fires either way, as SplashActivity skips the ads
     * that are off.
     */
    fun notifyAdsState() {
        if (adsEnabled == true || spAdsEnabled == true) {
            adsReadyEvent.postValue(true)
        } else {
            errorLive.postValue(true)
            adsReadyEvent.postValue(true)
        }
    }

    /**
     * Clearing visitedHosts starts a new round in which every host may be tried again. A cached
     * configuration replaces both host lists completely. The built-in lists are used only when
     * nothing is cached.
     */
    fun loadCachedConfig() {
        // Set with value, so a round must start on the main thread.
        splashDoneLive.value = false
        visitedHosts = mutableListOf()
        val jsonConfig = sharedPrefs.getString("pref_configuration", "") ?: ""
        if (jsonConfig.isNotEmpty()) {
            // A cached configuration missing either host list throws at !!.
            val config = gson.fromJson(jsonConfig, ConfigurationResponse::class.java)
            config.splashMessages?.takeIf { it.isNotEmpty() }?.let {
                // Only a non-null, non-empty message list is posted.
                splashMessages.postValue(it)
            }
            interactionPoints =
                gson.fromJson(cryptoHelper.decNative(config.interactionPoints!!), Array<String>::class.java).toMutableList()
            backupInteractionPoints =
                gson.fromJson(cryptoHelper.decNative(config.backupInteractionPoints!!), Array<String>::class.java).toMutableList()
        } else {
            // The built-in lists come encoded from cryptoHelper and decode to JSON arrays of
            // strings.
            val urls = cryptoHelper.decNative(cryptoHelper.interactionPoints())
            val backupUrl = cryptoHelper.decNative(cryptoHelper.backupInteractionPoints())
            interactionPoints = gson.fromJson(urls, Array<String>::class.java).toMutableList()
            backupInteractionPoints = gson.fromJson(backupUrl, Array<String>::class.java).toMutableList()
        }
        // Begins the walk with the first primary host of the fresh round.
        selectNextHost()
    }

    /**
     * Marks the view model connected and resets the done flag before the new fetch.
     */
    fun startSplashFlow() {
        connected = true
        splashDoneLive.value = false
        // Same remove, set, add pattern as checkStatus, so each call starts exactly one
        // configuration fetch.
        configResult.removeSource(splashTrigger)
        splashTrigger.value = true
        configResult.addSource(splashTrigger) {
            fetchSplashConfig(it)
        }
    }

    fun reportRevenue(revenueRequestModel: RevenueRequestModel) {
        // Same remove, set, add pattern, so each call sends this request once.
        revenueResult.removeSource(revenueRequestLive)
        revenueRequestLive.value = revenueRequestModel
        revenueResult.addSource(revenueRequestLive) { sendRevenue(it!!) }
    }

    fun reportAdsRequest(reportAdsRequest: ReportAdsRequest) {
        // Same remove, set, add pattern, so each call reports this request once.
        reportResult.removeSource(reportRequest)
        reportRequest.value = reportAdsRequest
        reportResult.addSource(reportRequest) { reportAds(it!!) }
    }

    fun showAdsRequest(showAdsRequest: ShowAdsRequest) {
        // Same remove, set, add pattern, so each call sends this request once.
        showAdsResult.removeSource(this.showAdsRequest)
        this.showAdsRequest.value = showAdsRequest
        showAdsResult.addSource(this.showAdsRequest) { showAds(it!!) }
    }

    /**
     * Reloads the guids from the repository and rebuilds the list. -1 means no server is selected.
     */
    fun resetServers() {
        serverGuids = ServerRepository.INSTANCE.getServerGuids()
        rebuildServerList()
        selectedIndex.value = -1
    }

    fun notifyStatus() {
        // Exposed as pendingConnect. It is set with value, so this needs the main thread.
        statusEvent.value = true
    }

    /**
     * This block must stay below the mediator declarations, because initializers run in textual
     * order.
     */
    init {
        configResultLive = configResult
        statusResultLive = statusResult
        showAdsResultLive = showAdsResult
        revenueResultLive = revenueResult
        reportResultLive = reportResult
    }

    // Members SplashActivity uses, each on the state above that holds the value.
    val nativeWrapper: NativeWrapper get() = cryptoHelper
    val forceUpdateLive: SingleLiveEvent<Boolean> get() = forceUpdateEvent
    val readyToConnect: SingleLiveEvent<Boolean> get() = adsReadyEvent
    /**
     * isAdsReadyLive is connectedLive under another name, and videoPaused below is loadingLive.
     */
    val isAdsReadyLive: MutableLiveData<Boolean> get() = connectedLive
    val pendingConnect: SingleLiveEvent<Boolean> get() = statusEvent
    val videoPaused: LiveData<Boolean> get() = loadingLive
    val statusMessage: LiveData<String> get() = messageLive
    val splashMessagesLive: LiveData<SplashMessages> get() = splashMessages
    val vpnConfigResult: LiveData<Resource<VpnConfig>> get() = statusResultLive
    val reportAdsResult: LiveData<Resource<BasicResponse>> get() = reportResultLive
    val connectGuard: AtomicBoolean get() = connecting
    val consentHandled: AtomicBoolean get() = reporting
    val navigatedToMain: AtomicBoolean get() = showing
    val pendingServers: ArrayList<ServersCache> get() = serverList
    val checkedServers: MutableList<String> get() = serverGuids
    val adLoadTimeout: Long get() = onLoadTimeAds
    val statusCheckDelay: Long get() = delayPingTime
    val maxRetryCount: Long get() = tryCount
    val maxStatusChecks: Int get() = tryToConnect
    var adTimedOut: Boolean
        get() = ads
        set(value) { ads = value }
    /**
     * statusCheckCount shares serverIndex with getServerIndex and setServerIndex, so a write under
     * one name is seen under all.
     */
    var statusCheckCount: Int
        get() = serverIndex
        set(value) { serverIndex = value }
    /**
     * serverId and serverHost share lastLocation and currentUrl with their get and set methods.
     */
    var serverId: Long?
        get() = lastLocation
        set(value) { lastLocation = value }
    var serverHost: String?
        get() = currentUrl
        set(value) { currentUrl = value }
    var revenueRequest: RevenueRequestModel?
        get() = lastRevenue
        set(value) { lastRevenue = value }
    // Nothing posts a restart yet; errorLive is not used here, as its initial false would
    // restart the flow on the first start.
    val restartLive = MutableLiveData<Boolean>()
    var appPackageName = ""
    private var startPending = false

    /**
     * Same as registerActivityReceiver: it resets vpnStatus, registers the receiver and sends key
     * 1.
     */
    fun initialize() = registerActivityReceiver()

    /**
     * Starts a configuration round: the hosts are reset and tried from the first one.
     */
    fun fetchSplashConfig() = loadCachedConfig()

    /**
     * Asks the service for a connectivity test (key 7); the answer comes back as key 61 in
     * statusMessage.
     */
    fun refreshStatus() {
        BroadcastSender.INSTANCE.sendToService(getApplication(), 7, "")
    }

    fun stopService() = requestStopService()

    fun isNetworkReady(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network's capabilities are checked, and no active network gives
        // false. The INTERNET capability means the network claims internet access, not that any
        // host answered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        // Before API 23 the older NetworkInfo check is used; no active network gives false here
        // too.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isStartPending(): Boolean = startPending

    fun isReadyFlag(): Boolean = ready

    /**
     * Being in the foreground is what ready records, so a key-31 broadcast while in the background
     * stops the service.
     */
    fun setForeground(value: Boolean) = setReady(value)

    /**
     * Set with value, so this needs the main thread; observers see it as videoPaused.
     */
    fun setLoading(value: Boolean) {
        loadingLive.value = value
    }

    fun isConnected(): Boolean = connected

    /**
     * Returns the configuration's local flag, not adsEnabled, which isSAdEnabled reads.
     */
    fun isAdsEnabled(): Boolean? = local

    fun isSAdEnabled(): Boolean? = adsEnabled

    fun isSpAdEnabled(): Boolean? = spAdsEnabled

    /**
     * Returns locationId from the configuration, not lastLocation, which serverId holds.
     */
    fun getConnectionId(): Long? = locationId

    /**
     * Reads pref_as, and an absent key gives an empty string.
     */
    fun getDeviceId(): String? = sharedPrefs.getString("pref_as", "")

    /**
     * Null until configResult holds a value; after that, the data of whichever Resource arrived
     * last.
     */
    fun currentConfig(): ConfigurationResponse? = configResult.value?.data

    /**
     * Adds the server JSON as a custom entry at the front of the list, through addCustomServer.
     */
    fun applyVpnConfig(server: String, country: VpnConfig.Country) = addCustomServer(server, country)
}
