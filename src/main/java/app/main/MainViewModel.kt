/*
 * Holds the main screen state for a VPN client: connection state, the stored server list, ad and
 * update settings, and values read from a stored JSON configuration. The service answers through a
 * broadcast receiver that turns integer keys into LiveData updates (connectedState, pingResult,
 * selectedPosition). Commands go back out through BroadcastSender with their own keys. Six network
 * calls share one pattern: a request LiveData is re-added to a MediatorLiveData, which publishes
 * loading and then the result from the repository callback. The receiver registered in
 * initActivityReceiver is removed in onCleared, so registration must come first, and most members
 * after the configuration loader are getters and setters over these fields, some under names that
 * differ from the field.
 */
package app.main

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.os.Build
import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.vpn.core.ApiRepository
import app.vpn.core.Resource
import com.google.gson.Gson
import com.sylazo.vpn.AngApplication
import com.sylazo.vpn.dto.ConfigurationResponse
import com.sylazo.vpn.dto.EConfigType
import com.sylazo.vpn.dto.ReportAdsRequest
import com.sylazo.vpn.dto.RevenueRequestModel
import com.sylazo.vpn.dto.ServerConfig
import com.sylazo.vpn.dto.ServersCache
import com.sylazo.vpn.dto.ShowAdsRequest
import com.sylazo.vpn.dto.StatusRequest
import com.sylazo.vpn.dto.V2rayConfig
import com.sylazo.vpn.dto.VpnConfig
import com.sylazo.vpn.util.BroadcastSender
import com.sylazo.vpn.util.NativeWrapper
import com.sylazo.vpn.util.NetworkUtils
import com.sylazo.vpn.util.ServerRepository
import com.sylazo.vpn.util.StatusFormatter
import com.tencent.mmkv.MMKV
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Hilt builds this view model with the application, the API repository, the default
 * SharedPreferences that hold the stored configuration and device id, and the native wrapper
 * applied to ad unit ids. Fields keep their fixed defaults until loadConfiguration overwrites
 * them, so a getter called earlier returns the default, for example 5 from getMaxRetryCount.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    application: Application, private val repository: ApiRepository, private val defaultPreferences: SharedPreferences,
    private val nativeWrapper: NativeWrapper,
) : AndroidViewModel(application) {
    private var isPremium: Boolean = false
    private var timerReceiverRegistered: Boolean = false
    private var isVerified: Boolean = false
    /**
     * Written through setSplashConfig, which sets this Boolean and leaves splashConfig unchanged.
     */
    var showSplash: Boolean = false
    /**
     * Stays empty until loadConfiguration stores what nativeWrapper.decNative returns for the
     * matching configuration field; hbdAdUnitId and ssAdUnitId follow the same rule.
     */
    var hbcAdUnitId: String = ""
        private set
    var hbdAdUnitId: String = ""
        private set
    private var ssAdUnitId: String = ""
        private set
    /**
     * Each ad switch starts off and is turned on only by the configuration's hbcAds, hbdAds or
     * ssAds field.
     */
    var hbcAdsEnabled: Boolean = false
        private set
    var hbdAdsEnabled: Boolean = false
        private set
    var ssAdsEnabled: Boolean = false
        private set
    /**
     * The two ad slot timers are kept on the view model, which outlives activity recreation, and
     * are handed out through getBcTimer/setBcTimer and getBdTimer/setBdTimer; this class never
     * starts or cancels them.
     */
    var bcAdTimer: CountDownTimer? = null
    /**
     * Starts at 1 and is exposed as getRetryCount, with tryCount as the matching maximum from
     * getMaxRetryCount; only setRetryCount changes it.
     */
    var pingCount: Int = 1
    /**
     * Exposed through getServerAttempts and setServerAttempts, paired with tryToConnect as the
     * maximum returned by getMaxServerAttempts.
     */
    private var serverAttempts: Int = 0
    var bdAdTimer: CountDownTimer? = null
    private var optionalUpdateShown: Boolean = false
    private var isConnecting: Boolean = false
    var bcRevenueRequest: RevenueRequestModel? = null
    var bdRevenueRequest: RevenueRequestModel? = null
    var ssRevenueRequest: RevenueRequestModel? = null
    /**
     * Starts true, so a key 31 broadcast marks the connection as up. Once setStarted sets it
     * false, the same broadcast asks for VPN permission instead.
     */
    private var started: Boolean = true
    /**
     * Defaults until loadConfiguration replaces them: 10 for the ad load timeout, 300 for
     * ssExpiration, 0 for disconnectTime, 10*60 = 600 for timeValidateAds, 5 for tryCount and 3600
     * for stayAtHomeTime. No unit is fixed here.
     */
    var onLoadTimeAds:  Long = 10.toLong()
        private set
    private var primaryTitle: String? = null
        private set
    private var secondaryTitle: String? = null
        private set
    var showMessageDescription: String? = null
        private set
    var showMessageAction: String? = null
        private set
    var showMessageInfo: Boolean? = false
        private set
    var ssExpiration: Long = 300L
        private set
    var disconnectTime = 0.toLong()
        private set
    private var timeValidateAds =  (10*60).toLong()
        private set
    var tryCount = 5.toLong()
        private set
    private var stayAtHomeTime = 3600L
        private set
    /**
     * loadConfiguration appends to this list instead of replacing it, so loading twice repeats
     * every entry; optionalUpdatePopups behaves the same way.
     */
    private val reviews = mutableListOf<Long>()
    val optionalUpdatePopups = mutableListOf<Long>()
    var optionalUpdateTitle: String = ""
        private set
    /**
     * Filtered pairs of guid and config built from serverGuids. Positions in selectedPosition and
     * results of indexOfServer refer to this list, not to serverGuids.
     */
    val serversCache = arrayListOf<ServersCache>()
    var optionalUpdateDescription: String = ""
        private set
    var optionalUpdateLink: String? = null
        private set
    var updateLink: String = ""
        private set
    /**
     * Null until the configuration carries a local value. isVerified returns this field, so null
     * there means no value was stored.
     */
    var isLocal: Boolean? = null
        private set
    /**
     * isAdFree returns the negation, so it reports false until something sets this field to false.
     */
    var isAdEnabled: Boolean = true
    var homeConfig: VpnConfig? = null
    var splashConfig: VpnConfig? = null
        private set
    var ssAds: Boolean = false

    private val showAdsLiveData = MutableLiveData<ShowAdsRequest>()
    private val showAdsMediator = MediatorLiveData<Resource<*>>()
    val showAdsResult: LiveData<Resource<*>> get() = showAdsMediator
    /**
     * The lambda is a new observer on each call, and MediatorLiveData rejects re-adding a source
     * with a different observer, so the source is removed first. Once it is added again, the
     * mediator hands the source's current value to runShowAds, at once if the mediator is observed
     * or as soon as it becomes observed. setValue needs the main thread, so this must be called
     * there.
     */
    fun requestShowAds(showAdsRequest: ShowAdsRequest) {
        showAdsMediator.removeSource(showAdsLiveData)
        showAdsLiveData.value = showAdsRequest
        showAdsMediator.addSource(showAdsLiveData) {
            runShowAds(it)
        }
    }

    private fun runShowAds(request: ShowAdsRequest) {
        // Loading is set synchronously on the main thread. The repository result arrives through
        // postValue, which may be called from whatever thread runs the callback.
        showAdsMediator.value = Resource.loading<Any>()
        repository.showAds(request) { result -> showAdsMediator.postValue(result) }
    }

    var selectiveServerEnabled: Boolean = false
        private set
    private var blockedApps: List<String> = arrayListOf()
        private set

    fun initActivityReceiver() {
        // Reset to false before registering, so observers see a disconnected state until the
        // service reports key 11 or 31.
        connectedState.value = false
        val filter = IntentFilter("com.sylazo.vpn.action.activity")
        // RECEIVER_NOT_EXPORTED exists only from API 33, and ContextCompat supplies it on older
        // versions. With it, broadcasts from other apps cannot reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplication<AngApplication>().registerReceiver(activityReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(getApplication(), activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // Key 1 is sent only after the receiver is registered, so a broadcast sent in reply cannot
        // arrive before anything is listening.
        BroadcastSender.INSTANCE.sendToService(getApplication(), 1, "")
    }

    fun notifyStopVpn() {
        // Key 6 goes to the service, and this call returns without waiting for any reply.
        BroadcastSender.INSTANCE.sendToService(getApplication(), 6, "")
    }

    /**
     * Synchronized on this view model, so two callers cannot interleave the clear with the
     * rebuild.
     */
    @Synchronized
    fun refreshServersCache() {
        serversCache.clear()
        // A guid whose config cannot be loaded is dropped. An empty filter passes everything.
        // remarksFilter is a case-sensitive substring test, so "DE" keeps the remarks "DE-1" and
        // drops "de-1".
        for (guid in serverGuids) {
            val config = ServerRepository.INSTANCE.getServerConfig(guid) ?: continue
            if (subscriptionFilter.isNotEmpty() && subscriptionFilter != config.subscriptionId) {
                continue
            }
            if (remarksFilter.isNotEmpty() && !config.remarks.contains(remarksFilter)) {
                continue
            }
            serversCache.add(ServersCache(guid, config))
        }
    }

    /**
     * Read once at construction. reloadServers replaces it, and addCustomServer inserts new keys
     * at the front.
     */
    var serverGuids: MutableList<String> = ServerRepository.INSTANCE.getServerGuids()
        private set
    /**
     * Uses the same remove, set and re-add pattern as requestShowAds. The fetchServer result
     * reaches statusRequestResult and its alias serverResource.
     */
    fun requestStatus(statusRequest: StatusRequest) {
        statusRequestMediator.removeSource(statusRequestLiveData)
        statusRequestLiveData.value = statusRequest
        statusRequestMediator.addSource(statusRequestLiveData) {
            runStatusRequest(it)
        }
    }

    private fun runStatusRequest(request: StatusRequest) {
        statusRequestMediator.value = Resource.loading<Any>()
        repository.fetchServer(request) { result -> statusRequestMediator.postValue(result) }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may use setValue. Key
     * 11 always marks connected and key 31 may. Keys 12, 32 and 41 mark disconnected, 61 carries
     * ping text and 71 a delay result. Any other key, or a missing one read as 0, is ignored.
     */
    private val activityReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                11 -> connectedState.value = true
                12 -> connectedState.value = false
                32 -> connectedState.value = false
                41 -> connectedState.value = false
                // A missing content extra sets pingResult to null, which its String? type allows.
                61 -> pingResult.value = intent?.getStringExtra("content")
                71 -> {
                    // The content extra must be a Pair of server guid and delay. The delay is
                    // saved first, then the selection moves to that guid's row, which is -1 when
                    // serversCache lacks the guid.
                    val result = intent?.getSerializableExtra("content") as Pair<String, Long>
                    ServerRepository.INSTANCE.updateTestDelay(result.first, result.second)
                    selectedPosition.value = indexOfServer(result.first)
                }

                31 -> {
                   // Without the flag set, the permission request is started instead
                   if (started) {
                       connectedState.value = true
                   } else {
                       // A null context ends onReceive without asking for permission.
                       StatusFormatter.requestVpnPermission(ctx ?: return)
                   }
                }
            }
        }
    }

    /**
     * Re-reads the guids and rebuilds the filtered cache, then sets the selection to -1 because
     * old positions may no longer match the new list.
     */
    fun reloadServers() {
        serverGuids = ServerRepository.INSTANCE.getServerGuids()
        refreshServersCache()
        selectedPosition.value = -1
    }

    override fun onCleared() {
        // initActivityReceiver must have run earlier, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        getApplication<AngApplication>().unregisterReceiver(activityReceiver)
        // A scope built with CoroutineScope always carries a Job, so cancel reaches it. Touching
        // the lazy property here creates the scope if it was never used.
        coroutine.coroutineContext[Job]?.let { job -> job.cancel(null) }
        NetworkUtils.INSTANCE.closeAllSockets()
        super.onCleared()
    }

    /**
     * Holds a position in serversCache, with -1 meaning no selection.
     */
    val selectedPosition by lazy {
        MutableLiveData<Int>()
    }
    val pingResult by lazy {
        MutableLiveData<String?>()
    }
    /**
     * Separate from viewModelScope, so the framework does not cancel it and onCleared cancels it
     * by hand.
     */
    private val coroutine: CoroutineScope by lazy {
        CoroutineScope(
            Dispatchers.IO
        )
    }
    val connectedState by lazy {
        MutableLiveData<Boolean>()
    }

    private val reportAdsLiveData = MutableLiveData<ReportAdsRequest>()
    private val reportAdsMediator = MediatorLiveData<Resource<*>>()
    val reportAdsResult: LiveData<Resource<*>> get() = reportAdsMediator
    fun requestReportAds(reportAdsRequest: ReportAdsRequest) {
        reportAdsMediator.removeSource(reportAdsLiveData)
        reportAdsLiveData.value = reportAdsRequest
        reportAdsMediator.addSource(reportAdsLiveData) {
            runReportAds(it)
        }
    }

    private fun runReportAds(request: ReportAdsRequest) {
        reportAdsMediator.value = Resource.loading<Any>()
        repository.reportAds(request) { result -> reportAdsMediator.postValue(result) }
    }

    private val statusLiveData = MutableLiveData<StatusRequest>()
    private val statusMediator = MediatorLiveData<Resource<*>>()
    val statusResult: LiveData<Resource<*>> get() = statusMediator

    /**
     * A multi-process MMKV store with the id SERVER_RAW. addCustomServer writes each custom
     * server's raw JSON here under its key.
     */
    val mmkv: MMKV? by lazy {
        MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)
    }


    /**
     * Returns -1 when the guid is not in serversCache, for example after a filter excluded it.
     */
    fun indexOfServer(guid: String): Int {
        return serversCache.indexOfFirst { it.guid == guid }
    }




    private val revenueLiveData = MutableLiveData<RevenueRequestModel>()
    private val revenueMediator = MediatorLiveData<Resource<*>>()
    val revenueResult: LiveData<Resource<*>> get() = revenueMediator
    fun requestRevenue(revenueRequestModel: RevenueRequestModel) {
        revenueMediator.removeSource(revenueLiveData)
        revenueLiveData.value = revenueRequestModel
        revenueMediator.addSource(revenueLiveData) {
            runRevenue(it)
        }
    }

    private fun runRevenue(model: RevenueRequestModel) {
        revenueMediator.value = Resource.loading<Any>()
        repository.sendRevenue(model) { result -> revenueMediator.postValue(result) }
    }

    private val serverIdLiveData = MutableLiveData<Long>()
    private val serverIdMediator = MediatorLiveData<Resource<*>>()
    val serverIdResult: LiveData<Resource<*>> get() = serverIdMediator
    /**
     * Same pattern: the selective config for the given id is fetched and delivered on
     * serverIdResult.
     */
    fun requestServerId(id: Long) {
        serverIdMediator.removeSource(serverIdLiveData)
        serverIdLiveData.value = id
        serverIdMediator.addSource(serverIdLiveData) {
            runServerIdRequest(it)
        }
    }

    private fun runServerIdRequest(id: Long) {
        serverIdMediator.value = Resource.loading<Any>()
        repository.fetchSelectiveConfig(id) { result -> serverIdMediator.postValue(result) }
    }

    /**
     * Only non-null fields overwrite. Keys absent from the stored JSON leave the current values in
     * place, and so does a configuration that is not stored yet.
     */
    fun loadConfiguration() {
        // Stored text that is not valid JSON makes Gson throw, and nothing in this method catches
        // it.
        val configurationResponse = Gson().fromJson(
            defaultPreferences.getString("pref_configuration", ""),
            ConfigurationResponse::class.java) ?: return
        if (configurationResponse.disconnectTime != null) {
            disconnectTime = configurationResponse.disconnectTime!!.toLong()
        }
        configurationResponse.tryCount?.let { tryCount = it.toLong() }
        configurationResponse.hbcAdUnitId?.let {
            // Ad unit ids are kept only in the form returned by nativeWrapper.decNative, never as
            // stored.
            hbcAdUnitId = nativeWrapper.decNative(it)
        }
        configurationResponse.hbdAdUnitId?.let {
            hbdAdUnitId = nativeWrapper.decNative(it)
        }
        configurationResponse.ssAdUnitId?.let {
            ssAdUnitId = nativeWrapper.decNative(it)
        }
        configurationResponse.reviews?.let {
            reviews.addAll(it.toList())
        }
        configurationResponse.stayAtHomeTime?.let { stayAtHomeTime = it.toLong() }
        configurationResponse.ssExpiration?.let { ssExpiration = it.toLong() }
        configurationResponse.hbcAds?.let { hbcAdsEnabled = it }
        configurationResponse.hbdAds?.let { hbdAdsEnabled = it }
        configurationResponse.timeValidateAds?.let {
            timeValidateAds =  (it.toLong())
        }
        configurationResponse.onLoadTimeAds?.let {
            onLoadTimeAds =  it.toLong()
        }
        configurationResponse.local?.let { isLocal = it }
        configurationResponse.blockedApps?.let { blockedApps = it.toMutableList() }
        // The update fields, primaryTitle and secondaryTitle are read only when optionalUpdate is
        // true. A false or absent flag leaves their earlier values, and optionalUpdateShown is
        // never set back to false here.
        configurationResponse.optionalUpdate?.let {
            if (it) {
                optionalUpdateShown = it
                configurationResponse.optionalUpdatePopups?.let { popups ->
                    optionalUpdatePopups.addAll(popups.toList())
                }
                configurationResponse.optionalUpdateTitle?.let { title ->
                    optionalUpdateTitle = title
                }
                configurationResponse.optionalUpdateDescription?.let { description ->
                    optionalUpdateDescription = description
                }
                configurationResponse.optionalUpdateLink?.let { link ->
                    optionalUpdateLink = link
                }
                configurationResponse.primaryTitle?.let { title ->
                    primaryTitle = title
                }
                configurationResponse.secondaryTitle?.let { title ->
                    secondaryTitle = title
                }
            }
        }
        configurationResponse.updateLink?.let { updateLink = it }
        configurationResponse.locationId?.let { locationId = it.toLong() }
        configurationResponse.homeConfig?.let { homeConfig =  it }
        configurationResponse.splashConfig?.let { splashConfig =  it }
        configurationResponse.ssAds?.let { ssAdsEnabled = it }
        configurationResponse.selectiveServer?.let { selectiveServerEnabled = it }
        configurationResponse.showMessageInfo?.let { showMessageInfo = it }
        configurationResponse.showMessageInfoDescription?.let { showMessageDescription = it }
        configurationResponse.showMessageInfoAction?.let { showMessageAction = it }
        // delayPingTime and tryToConnect are declared further down and each start at 2 until these
        // lines replace them.
        configurationResponse.delayPingTime?.let { delayPingTime = it.toLong() }
        configurationResponse.tryToConnect?.let { tryToConnect = it.toInt() }
    }

    private var selectedServer: String? = null
    private var subscriptionFilter = ""
    private var selectedCountry: VpnConfig.Country? = null
    var lastServerId: Long? = null
    var currentServerId: Long? = null
    /**
     * Feeds statusResult, exposed as statusCheckResult, through repository.checkServer.
     * requestStatus takes the same request type but calls fetchServer.
     */
    fun requestPingStatus(statusRequest: StatusRequest) {
        statusMediator.removeSource(statusLiveData)
        statusLiveData.value = statusRequest
        statusMediator.addSource(statusLiveData) {
            runPingStatus(it)
        }
    }

    private fun runPingStatus(request: StatusRequest) {
        statusMediator.value = Resource.loading<Any>()
        repository.checkServer(request) { result -> statusMediator.postValue(result) }
    }

    fun hasVpnPermission(context: Context): Boolean {
        return StatusFormatter.hasVpnPermission(context)
    }

    /**
     * Builds a CUSTOM entry tagged with the current subscription filter and labelled with the
     * current epoch milliseconds as text. Gson throws on text that is not valid JSON, and that
     * happens before anything is saved. After the insert at index 0, a stored selectedPosition p
     * points at the entry that used to sit at p-1.
     */
    fun addCustomServer(server: String, country: VpnConfig.Country) {
        val config = ServerConfig.create(EConfigType.CUSTOM)
        config.country = country
        config.remarks = System.currentTimeMillis().toString()
        config.subscriptionId = subscriptionFilter
        config.fullConfig = Gson().fromJson(
            server, V2rayConfig::class.java)
        // saveServerConfig gets an empty guid and returns the key it used. That key ties together
        // the mmkv text and the serverGuids and serversCache entries.
        val key = ServerRepository.INSTANCE.saveServerConfig("", config)
        mmkv?.encode(key, server)
        serverGuids.add(0, key)
        serversCache.add(0, ServersCache(key, config))
    }

    private var isVpnEnabled: Boolean = false
    var lastShowTime = 0.toLong()
    fun copyGeoData(assets: android.content.res.AssetManager) {
        // The directory is resolved on the calling thread. Copying runs on the IO dispatcher
        // inside viewModelScope, so it is tied to the view model's lifetime.
        val geoDirPath = StatusFormatter.getGeoDataDirectory(getApplication())

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val geoFiles = arrayOf("geosite.dat", "geoip.dat")

                // A null asset listing ends the job with nothing copied. Only geosite.dat and
                // geoip.dat among the root assets are considered.
                for (fileName in assets.list("") ?: return@launch) {
                    if (!geoFiles.contains(fileName)) continue

                    val outFile = File(geoDirPath, fileName)

                    // An existing file is left as it is, so a newer asset with the same name does
                    // not replace an earlier copy.
                    if (!outFile.exists()) {
                        try {
                            assets.open(fileName).use { input ->
                                FileOutputStream(outFile).use { output ->
                                    input.copyTo(output)
                                }
                            }
                        } catch (e: Exception) {
                            // A partly written file is removed, so a later run copies it again. A
                            // failed copy stops the loop, so any geo file not yet reached is
                            // skipped too.
                            outFile.delete()
                            break
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }




    private var selectiveServer: Boolean = false
    private var remarksFilter = ""
    var tryToConnect: Int = 2
        private set
    var locationId: Long? = null
        private set
    private var delayPingTime = 2L
        private set
    var isDefaultEnabled: Boolean = true
    val configApplying = AtomicBoolean()
    var isVpnEnabledFlag: Boolean = false
    val readyState = MediatorLiveData<Pair<Boolean?, Boolean?>>()
    private val statusRequestLiveData = MutableLiveData<StatusRequest>()
    val configReady = MutableLiveData(false)
    val adsReady = MutableLiveData(false)
    private val statusRequestMediator = MediatorLiveData<Resource<*>>()
    val statusRequestResult: LiveData<Resource<*>> get() = statusRequestMediator

    // Members MainActivity uses, each on the state above that holds the value.
    val adsReportResult: LiveData<Resource<*>> get() = reportAdsResult
    /**
     * Alias of statusResult, which requestPingStatus feeds.
     */
    val statusCheckResult: LiveData<Resource<*>> get() = statusResult
    /**
     * Alias of statusRequestResult, which requestStatus feeds.
     */
    val serverResource: LiveData<Resource<*>> get() = statusRequestResult
    private var pingTime = 0L
    private var autoConnect = false
    private var bcTimedOut = false
    private var bdTimedOut = false
    private var manualSelection = false
    private var selectionPending = false
    private var openTimeConnected = false
    private var disconnectedScreenShown = false
    private var serverDomain = ""
    private var stopRequested = false

    /**
     * Called from MainActivity.onCreate before it observes: registers the service receiver and reads
     * the stored configuration, which nothing else starts.
     */
    fun initialize() {
        initActivityReceiver()
        loadConfiguration()
    }

    /**
     * Asks the service for a connectivity test (key 7); the answer comes back as key 61 in
     * pingResult.
     */
    fun requestConnectivityTest() {
        BroadcastSender.INSTANCE.sendToService(getApplication(), 7, "")
    }

    /**
     * These forward to the request methods above, so they share the main-thread rule. A new call
     * also replaces any earlier request whose mediator was not yet observed.
     */
    fun reportAds(request: ReportAdsRequest) = requestReportAds(request)
    fun reportShowAds(request: ShowAdsRequest) = requestShowAds(request)
    fun reportStatus(request: StatusRequest) = requestPingStatus(request)
    fun sendRevenue(model: RevenueRequestModel) = requestRevenue(model)
    fun selectServer(id: Long) = requestServerId(id)

    fun getDefaultPreferences(): SharedPreferences = defaultPreferences
    fun getNativeWrapper(): NativeWrapper = nativeWrapper
    /**
     * Reads the pref_as key and falls back to an empty string when the key is absent.
     */
    fun getDeviceId(): String? = defaultPreferences.getString("pref_as", "")
    fun getServerList(): ArrayList<ServersCache> = serversCache
    /**
     * Throws NullPointerException if mmkvWithID returned null.
     */
    fun getServerStorage(): MMKV = mmkv!!
    /**
     * Returns splashConfig as loaded from the configuration, not a server the user picked;
     * getCachedConfig and setCachedConfig work on homeConfig.
     */
    fun getSelectedServer(): VpnConfig? = splashConfig
    fun getCachedConfig(): VpnConfig? = homeConfig
    fun setCachedConfig(value: VpnConfig?) { homeConfig = value }
    /**
     * Sets showSplash; splashConfig itself changes only in loadConfiguration.
     */
    fun setSplashConfig(value: Boolean) { showSplash = value }
    fun getSelectedCountry(): VpnConfig.Country? = selectedCountry
    fun setSelectedCountry(value: VpnConfig.Country?) { selectedCountry = value }
    fun getServerId(): Long? = currentServerId
    fun setServerId(value: Long?) { currentServerId = value }
    fun setLastId(value: Long?) { lastServerId = value }
    fun getConnectionId(): Long? = locationId
    fun setServerDomain(value: String) { serverDomain = value }
    fun getPingTime(): Long = pingTime
    fun setPingTime(value: Long) { pingTime = value }
    fun getRetryCount(): Int = pingCount
    fun setRetryCount(value: Int) { pingCount = value }
    fun getMaxRetryCount(): Long = tryCount
    fun getServerAttempts(): Int = serverAttempts
    fun setServerAttempts(value: Int) { serverAttempts = value }
    fun getMaxServerAttempts(): Int = tryToConnect
    fun getDelayPingTime(): Long = delayPingTime
    fun getAdLoadTimeout(): Long = onLoadTimeAds
    fun getTimeValidateAds(): Long = timeValidateAds
    fun getStayAtHomeTime(): Long = stayAtHomeTime
    /**
     * Returns disconnectTime, which is 0 when the configuration has no value.
     */
    fun getMaxMinutesDuration(): Long = disconnectTime
    fun getBlockedApps(): List<String> = blockedApps
    fun getReviews(): List<Long> = reviews
    /**
     * Returns updateLink from the configuration.
     */
    fun getShareText(): String = updateLink
    fun getUpdateTitle(): String = optionalUpdateTitle
    fun getUpdateDescription(): String = optionalUpdateDescription
    fun getUpdateDownloadLink(): String? = optionalUpdateLink
    fun getUpdateNumbers(): List<Long> = optionalUpdatePopups
    fun getPrimaryTitle(): String? = primaryTitle
    fun getSecondaryTitle(): String? = secondaryTitle
    fun isBannerEnabled(): Boolean? = showMessageInfo
    fun getDescriptionText(): String? = showMessageDescription
    fun getDescriptionLink(): String? = showMessageAction
    fun getBcAdUnitId(): String = hbcAdUnitId
    fun getBdAdUnitId(): String = hbdAdUnitId
    fun getSsAdUnitId(): String = ssAdUnitId
    fun isBcAdsEnabled(): Boolean = hbcAdsEnabled
    fun isBdAdsEnabled(): Boolean = hbdAdsEnabled
    fun isSsAdsEnabled(): Boolean = ssAdsEnabled
    fun getBcRevenue(): RevenueRequestModel? = bcRevenueRequest
    fun setBcRevenue(value: RevenueRequestModel?) { bcRevenueRequest = value }
    fun getBdRevenue(): RevenueRequestModel? = bdRevenueRequest
    fun setBdRevenue(value: RevenueRequestModel?) { bdRevenueRequest = value }
    fun getSsRevenue(): RevenueRequestModel? = ssRevenueRequest
    fun setSsRevenue(value: RevenueRequestModel?) { ssRevenueRequest = value }
    fun getBcTimer(): CountDownTimer? = bcAdTimer
    fun setBcTimer(value: CountDownTimer?) { bcAdTimer = value }
    fun getBdTimer(): CountDownTimer? = bdAdTimer
    fun setBdTimer(value: CountDownTimer?) { bdAdTimer = value }
    fun isBcTimedOut(): Boolean = bcTimedOut
    fun setBcTimedOut(value: Boolean) { bcTimedOut = value }
    fun isBdTimedOut(): Boolean = bdTimedOut
    fun setBdTimedOut(value: Boolean) { bdTimedOut = value }
    /**
     * Reads isLocal from the configuration, not the private isVerified field, and may return null.
     */
    fun isVerified(): Boolean? = isLocal
    fun isPremium(): Boolean = isPremium
    fun isAdFree(): Boolean = !isAdEnabled
    fun isAutoConnect(): Boolean = autoConnect
    fun isTimerReceiverRegistered(): Boolean = timerReceiverRegistered
    fun setTimerReceiverRegistered(value: Boolean) { timerReceiverRegistered = value }
    fun isStarted(): Boolean = started
    fun setStarted(value: Boolean) { started = value }
    fun setVpnEnabled(value: Boolean) { isVpnEnabled = value }
    // The server picker, its arrow and hint follow the configuration's selectiveServer switch.
    fun isSelectiveServerEnabled(): Boolean = selectiveServerEnabled
    /**
     * Reads the private selectiveServer set by setSelectiveServer, which is separate from the
     * configuration switch above.
     */
    fun isSingleServerMode(): Boolean = selectiveServer
    fun setSelectiveServer(value: Boolean) { selectiveServer = value }
    /**
     * isNewServer and shouldShowSsAd read manualSelection and selectionPending, each paired with
     * the setter on the line after it.
     */
    fun isNewServer(): Boolean = manualSelection
    fun setManualSelection(value: Boolean) { manualSelection = value }
    fun shouldShowSsAd(): Boolean = selectionPending
    fun setSelectionPending(value: Boolean) { selectionPending = value }
    fun isOpenTimeConnected(): Boolean = openTimeConnected
    fun setOpenTimeConnected(value: Boolean) { openTimeConnected = value }
    fun isDisconnectedScreenShown(): Boolean = disconnectedScreenShown
    fun setDisconnectedScreenShown(value: Boolean) { disconnectedScreenShown = value }
    /**
     * stopRequested is only written here; no member of this class reads it.
     */
    fun setStopRequested(value: Boolean) { stopRequested = value }
}
