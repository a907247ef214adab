// Stand-in for com.sylazo.vpn.util.NativeWrapper, the app's JNI wrapper around its native string library
// (the .so is not part of this source and can't be had here). It decodes nothing and holds no hidden value:
// encNative/decNative hand values through unchanged, and the backend addresses come from settings that
// point at the backend stand-in on this machine:
//   system property sylazo.backend.url  (default http://127.0.0.1:8765/) -> baseUrl(), interactionPoints()
//   system property sylazo.backup.urls  (JSON array text, default [])   -> backupInteractionPoints()
package com.sylazo.vpn.util

import com.google.gson.Gson

class NativeWrapper {

    fun encNative(value: String): String = value

    fun decNative(value: String): String = value

    fun baseUrl(): String = System.getProperty("sylazo.backend.url", "http://127.0.0.1:8765/")

    /** JSON array text holding the base URL. */
    fun interactionPoints(): String = Gson().toJson(listOf(baseUrl()))

    /** JSON array text of backup-source URLs. */
    fun backupInteractionPoints(): String = System.getProperty("sylazo.backup.urls", "[]")
}
