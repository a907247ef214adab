/*
 * Holds the remote configuration payload that Gson reads from JSON: ad unit IDs and toggles,
 * update prompts, timing values, links, blocked apps, and nested VpnConfig and SplashMessages
 * sections. Every property is nullable, so any key missing from the JSON arrives as null and each
 * caller must supply its own fallback. Only homeConfig is a var, so that section of a parsed
 * instance can be replaced in place while the others stay read-only.
 */
package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

data class ConfigurationResponse(
    @SerializedName("hbcAdUnitId")
    val hbcAdUnitId: String?,
    @SerializedName("hbdAdUnitId")
    val hbdAdUnitId: String?,
    @SerializedName("sUnitId")
    val sAdUnitId: String?,
    @SerializedName("spUnitId")
    val spAdUnitId: String?,
    @SerializedName("ssAdUnitId")
    val ssAdUnitId: String?,
    @SerializedName("backupInteractionPoints")
    val backupInteractionPoints: String?,
    @SerializedName("checkIpsUrl")
    val checkIpsUrl: String?,
    @SerializedName("directLink")
    val directLink: String?,
    @SerializedName("disconnectTime")
    val disconnectTime: Long?,
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean?,
    @SerializedName("forceUpdateDescription")
    val forceUpdateDescription: String?,
    @SerializedName("forceUpdateTitle")
    val forceUpdateTitle: String?,
    @SerializedName("googlePlayLink")
    val googlePlayLink: String?,
    @SerializedName("interactionPoints")
    val interactionPoints: String?,
    @SerializedName("isSheetCountry")
    val isSheetCountry: Boolean?,
    @SerializedName("hbcAds")
    val hbcAds: Boolean?,
    @SerializedName("hbdAds")
    val hbdAds: Boolean?,
    @SerializedName("sAds")
    val sAds: Boolean?,
    @SerializedName("spAds")
    val spAds: Boolean?,
    @SerializedName("ssAds")
    val ssAds: Boolean?,
    @SerializedName("onLoadTimeAds")
    val onLoadTimeAds: Long?,
    @SerializedName("optionalUpdate")
    val optionalUpdate: Boolean?,
    @SerializedName("optionalUpdateDescription")
    val optionalUpdateDescription: String?,
    @SerializedName("optionalUpdatePopups")
    val optionalUpdatePopups: List<Long>?,
    @SerializedName("optionalUpdateTitle")
    val optionalUpdateTitle: String?,
    @SerializedName("reviews")
    val reviews: List<Long>?,
    @SerializedName("stayAtHomeTime")
    val stayAtHomeTime: Long?,
    @SerializedName("telegramLink")
    val telegramLink: String?,
    @SerializedName("timeValidateAds")
    val timeValidateAds: Long?,
    @SerializedName("token")
    val token: String?,
    @SerializedName("tryCount")
    val tryCount: Long?,
    @SerializedName("updateLink")
    val updateLink: String?,
    @SerializedName("validationPeriod")
    val validationPeriod: Long?,
    @SerializedName("blockedApps")
    val blockedApps: List<String>?,
    @SerializedName("local")
    val local: Boolean? = false,
    @SerializedName("locationId")
    val locationId: Long?,
    @SerializedName("splashConfig")
    val splashConfig: VpnConfig?,
    @SerializedName("homeConfig")
    var homeConfig: VpnConfig?,
    @SerializedName("selectiveServer")
    val selectiveServer: Boolean?,
    @SerializedName("ssExpiration")
    val ssExpiration: Long?,
    @SerializedName("showMessageInfo")
    val showMessageInfo: Boolean? = false,
    @SerializedName("showMessageInfoDescription")
    val showMessageInfoDescription: String?,
    @SerializedName("showMessageInfoAction")
    val showMessageInfoAction: String?,
    @SerializedName("splashMessages")
    val splashMessages: SplashMessages?,
    @SerializedName("optionalUpdateLink")
    val optionalUpdateLink: String?,
    @SerializedName("primaryTitle")
    val primaryTitle: String?,
    @SerializedName("secondaryTitle")
    val secondaryTitle: String?,
    @SerializedName("delayPingTime")
    val delayPingTime: Long?,
    @SerializedName("tryToConnect")
    val tryToConnect: Int?,
)
