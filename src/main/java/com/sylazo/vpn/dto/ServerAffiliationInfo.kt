package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName
import kotlin.jvm.internal.DefaultConstructorMarker

/** Per-server test result (Gson JSON in the MMKV store SERVER_AFF). */
data class ServerAffiliationInfo(
    @SerializedName("testDelayMillis")
    var testDelayMillis: Long,
) {
    /**
     * The (value, mask, marker) form Kotlin generates for `testDelayMillis: Long = 0L`, declared
     * by hand because ServerRepository (Java) calls it and javac does not see the generated,
     * synthetic one. Mask bit 1 means "not passed", i.e. 0L.
     */
    constructor(testDelayMillis: Long, mask: Int, marker: DefaultConstructorMarker?) :
        this(if (mask and 1 != 0) 0L else testDelayMillis)

    /** "" while untested, else the delay with "ms", e.g. "123ms". */
    fun getTestDelayString(): String {
        if (testDelayMillis == 0L) {
            return ""
        }
        return testDelayMillis.toString() + "ms"
    }
}
