/*
 * Static pass-through that registers a broadcast receiver on the given tile service with explicit
 * flags and returns that call's Intent result.
 */
package app.vpn.core;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.sylazo.vpn.service.QSTileService;

public abstract class ReceiverHelper {

    public static Intent registerTileReceiver(QSTileService service, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }
}
