package com.sylazo.vpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.vpn.core.QsTileHelper
import app.vpn.core.ReceiverHelper
import app.vpn.core.V2RayServiceManager

/**
 * Quick-settings tile: shows whether the VPN runs, follows the service's messages while the tile is
 * listening, and a tap starts or stops the VPN.
 */
class QSTileService : TileService() {

    private var stateReceiver: BroadcastReceiver? = null

    private fun setState(state: Int) {
        val tile = QsTileHelper.getTile(this) ?: return
        tile.state = state
        tile.updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        setState(if (V2RayServiceManager.isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.getIntExtra("key", 0)) {
                    11, 31 -> setState(Tile.STATE_ACTIVE)
                    12, 32, 41 -> setState(Tile.STATE_INACTIVE)
                }
            }
        }
        val filter = IntentFilter("com.sylazo.vpn.action.activity")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReceiverHelper.registerTileReceiver(this, receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        stateReceiver = receiver
    }

    override fun onStopListening() {
        stateReceiver?.let { unregisterReceiver(it) }
        stateReceiver = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        when (QsTileHelper.getTile(this)?.state) {
            Tile.STATE_INACTIVE -> V2RayServiceManager.startVService(this)
            Tile.STATE_ACTIVE -> V2RayServiceManager.stopVService(this)
        }
    }
}
