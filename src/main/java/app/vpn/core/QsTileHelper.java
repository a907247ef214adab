/*
 * Static pass-through returning the given service's current Quick Settings tile.
 */
package app.vpn.core;

import android.service.quicksettings.Tile;

import com.sylazo.vpn.service.QSTileService;

public abstract class QsTileHelper {

    public static Tile getTile(QSTileService service) {
        return service.getQsTile();
    }
}
