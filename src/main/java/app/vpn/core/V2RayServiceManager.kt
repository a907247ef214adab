/*
 * Starts the service only when MAIN holds a non-empty selection, stops it by broadcast rather than
 * directly, and finds the selection's config in two reads: the guid from MAIN, then that guid's
 * raw config from SERVER_RAW. Both stores open in multi-process mode, so every process of the app
 * sees the same values.
 */
package app.vpn.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.sylazo.vpn.service.V2RayVpnService
import com.sylazo.vpn.util.BroadcastSender
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray
import java.lang.ref.SoftReference

/**
 * Starts and stops the VPN service for the server selected in MMKV "MAIN" (SELECTED_SERVER, a
 * guid whose raw v2ray config is kept in "SERVER_RAW"), and tells whether the core runs.
 */
object V2RayServiceManager {

    /** The running service, set while it exists (CoreController restarts through it). */
    var serviceControl: SoftReference<ServiceController>? = null

    /**
     * Read from Libv2ray on each access, independent of serviceControl.
     */
    val isRunning: Boolean
        get() = Libv2ray.isRunning()

    /** Starts the VPN service; does nothing while no server is selected. */
    fun startVService(context: Context) {
        if (getSelectedGuid().isNullOrEmpty()) {
            return
        }
        // On Android 8 and later the service must call startForeground shortly after this start.
        ContextCompat.startForegroundService(context, Intent(context, V2RayVpnService::class.java))
    }

    /** Asks the service to stop (key 6); it answers with key 41. */
    fun stopVService(context: Context) {
        BroadcastSender.INSTANCE.sendToService(context, 6, "")
    }

    fun getSelectedGuid(): String? =
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)?.decodeString("SELECTED_SERVER")

    /** The raw v2ray config of the selected server, or null when there is none. */
    fun getSelectedConfig(): String? {
        val guid = getSelectedGuid()
        if (guid.isNullOrEmpty()) {
            return null
        }
        // Null also when this guid has no stored config.
        return MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)?.decodeString(guid)
    }
}
