/*
 * Passes the picked server from the picker to MainActivity and tracks a window without ads.
 * connect and select both publish a new ServerItem on selectedServer, and they differ only in
 * which caller uses them. isAdFreeServer measures the time since setLastAdTime against
 * ssExpiration.
 */
package app.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.vpn.core.V2RayServiceManager
import com.sylazo.vpn.dto.ServersCache
import dagger.hilt.android.lifecycle.HiltViewModel
import viewmodel.ServerItem
import javax.inject.Inject

/**
 * Shared by MainActivity and the server picker (activity scope): the server the user picked, and
 * the ad-free time after a watched Ss ad.
 */
@HiltViewModel
class ServerSelectionViewModel @Inject constructor() : ViewModel() {

    /** Whether the VPN is up while the user picks: then the pick connects at once. */
    val isConnected: Boolean
        get() = V2RayServiceManager.isRunning

    /** The picked server; MainActivity observes it and asks for its config. */
    val selectedServer = MutableLiveData<ServerItem>()

    /**
     * Holds milliseconds from System.currentTimeMillis, and 0 means no ad was watched. For
     * example, an ad 90000 ms ago with ssExpiration 120 gives 90 < 120, so the check is true.
     * Partial seconds are truncated.
     */
    private var lastAdTime = 0L

    /** The stored configuration's ssExpiration (MainViewModel.ssExpiration), in seconds; MainActivity hands it on. */
    var ssExpiration = 0L

    private var servers: List<ServersCache> = emptyList()

    /** Picked while connected: switch to this server at once. */
    fun connect(id: Long, location: String, persianLocation: String, flag: String) {
        // Setting value needs the main thread, and observers are notified even when the item
        // equals the previous one.
        selectedServer.value = ServerItem(id, location, persianLocation, flag)
    }

    /** Confirmed on the detail screen. */
    fun select(id: Long, location: String, persianLocation: String, flag: String) {
        selectedServer.value = ServerItem(id, location, persianLocation, flag)
    }

    /** True for ssExpiration seconds after the last watched Ss ad: no new ad is asked for then. */
    fun isAdFreeServer(): Boolean =
        lastAdTime != 0L && (System.currentTimeMillis() - lastAdTime) / 1000 < ssExpiration

    fun setLastAdTime(time: Long) {
        lastAdTime = time
    }

    fun setServers(servers: List<ServersCache>) {
        this.servers = servers
    }
}
