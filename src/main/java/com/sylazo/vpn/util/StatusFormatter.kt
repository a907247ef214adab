/*
 * Wraps platform calls so a screen needs one line for each. VpnService.prepare decides the
 * permission, and V2RayServiceManager's running flag and stop call answer state and shutdown.
 * SharedPreferences edits are applied in the background with apply. Nothing here keeps state of
 * its own.
 */
package com.sylazo.vpn.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import app.vpn.core.V2RayServiceManager
import com.google.gson.Gson
import com.sylazo.vpn.AngApplication
import com.sylazo.vpn.R
import java.util.UUID

/**
 * Small helpers around the VPN state, texts and settings. The VPN state and the stop go through
 * V2RayServiceManager; several names below are the same call as the screens name it.
 */
object StatusFormatter {

    /** Display form of a status or search text: surrounding blanks removed. */
    fun format(text: String): String = text.trim()

    /** Whether the first character with a strong direction is right-to-left (Arabic, Hebrew, ...). */
    fun isRtl(text: String): Boolean {
        // Characters with weak or neutral direction, such as digits, spaces and punctuation, fall
        // through the when and are skipped. A digit followed by Hebrew letters gives true; a Latin
        // letter first gives false.
        for (ch in text) {
            when (Character.getDirectionality(ch)) {
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> return true
                Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
            }
        }
        // Empty text, or text with no strong character at all, counts as left-to-right.
        return false
    }

    /** Folder for the core's geosite.dat / geoip.dat. */
    fun getGeoDataDirectory(context: Context): String = context.filesDir.absolutePath

    /** Whether the VPN permission is held (no system prompt needed). */
    fun hasVpnPermission(context: Context): Boolean = VpnService.prepare(context) == null

    /** Opens the system VPN prompt when the permission is not held. */
    fun requestVpnPermission(context: Context) {
        // prepare returns null when the permission is already held, so nothing is opened then.
        val intent = VpnService.prepare(context) ?: return
        // NEW_TASK lets a non-activity context, such as the application, start the prompt.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * All three state checks read the same V2RayServiceManager.isRunning value and ignore the
     * context, so they always agree.
     */
    fun isServiceRunning(context: Context): Boolean = V2RayServiceManager.isRunning

    fun isVpnActive(context: Context): Boolean = V2RayServiceManager.isRunning

    fun isConnected(context: Context): Boolean = V2RayServiceManager.isRunning

    fun stopVpnService(context: Context) {
        V2RayServiceManager.stopVService(context)
    }

    fun stopVpn(context: Context) {
        V2RayServiceManager.stopVService(context)
    }

    fun shutdown(context: Context) {
        V2RayServiceManager.stopVService(context)
    }

    /** Called on a server switch while connected: stops the core, which is started again 500 ms later. */
    fun updateStatus(context: Context) {
        V2RayServiceManager.stopVService(context)
    }

    /** A new server key: a random UUID without dashes. */
    fun generateGuid(): String = UUID.randomUUID().toString().replace("-", "")

    /** URL the core's delay test requests; the system property sylazo.test.url overrides it. */
    fun getTestUrl(): String = System.getProperty("sylazo.test.url", "https://www.gstatic.com/generate_204")

    /** Copies a share link or config text to the clipboard; false when there is nothing to copy. */
    fun importConfig(context: Context, text: String): Boolean {
        // Blank text, whitespace only included, returns false before the clipboard is touched.
        if (text.isBlank()) {
            return false
        }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has no label and replaces whatever the clipboard held.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
        return true
    }

    /** The delay in a connectivity-test answer ("Success: 123 ms" gives 123), or null when it has none. */
    fun parsePing(message: String): Long? =
        Regex("(\\d+)\\s*ms").find(message)?.groupValues?.get(1)?.toLongOrNull()

    /**
     * Same result as parsePing: the first number followed by ms wins, so "5 ms then 80 ms" gives
     * 5, and a number too long for Long gives null.
     */
    fun extractPing(message: String): Long? = parsePing(message)

    /** Stores whether the VPN is connected and, when given, the config it was connected with (as JSON). */
    fun saveConnectionState(connected: Boolean, preferences: SharedPreferences, config: Any?) {
        // A null config puts null under pref_connected_config, which SharedPreferences treats as
        // removing that key.
        preferences.edit()
            .putBoolean("pref_connected", connected)
            .putString("pref_connected_config", config?.let { Gson().toJson(it) })
            .apply()
    }

    /**
     * Per-app proxy setting: on with the given packages kept out of the VPN, or off (empty set).
     */
    fun applyBlocked(enabled: Boolean, preferences: SharedPreferences, apps: List<String> = emptyList()) {
        // Duplicate package names collapse in the set; calling with enabled false and the default
        // list clears the stored set.
        preferences.edit()
            .putBoolean("pref_per_app_proxy", enabled)
            .putStringSet("pref_per_app_proxy_set", apps.toSet())
            .apply()
    }

    /** Whether a title shows the disconnected state (the R.string.disconnected text). */
    fun isDisconnected(title: String): Boolean =
        title == AngApplication.application.getString(R.string.disconnected)
}
