/*
 * Stops the current service if its soft reference still holds it, then starts one for the current
 * selection.
 */
package app.vpn.core

import android.content.Context

/** Restarts the core with the server selected now (after a switch while connected). */
object CoreController {

    fun reload(context: Context) {
        V2RayServiceManager.serviceControl?.get()?.stop()
        V2RayServiceManager.startVService(context)
    }
}
