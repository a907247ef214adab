/*
 * Keeps process-wide ad and consent state in static fields: two app-open ads, two interstitials,
 * one rewarded ad, a loading flag for each, a lazily created ConsentInformation and two
 * AtomicBoolean guards. The static read/write pairs are the only code that touches the fields.
 * Every other accessor delegates to them: the home-screen aliases, the Companion getters and
 * setters, and the splash properties. A write through any name is therefore seen through all the
 * others. The Companion holds no state of its own, and only the consent client has creation logic;
 * everything else is a plain get or set.
 */
package com.sylazo.vpn.util;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.android.gms.ads.rewarded.RewardedAd;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract with only static members, so it cannot be instantiated directly and all state lives in
 * the class itself.
 */
public abstract class AppState {
    /**
     * Ad objects are stored as handed in; setting null clears a slot, and a getter returns null
     * while its slot has never been filled.
     */
    private static AppOpenAd primaryConfig;
    private static AppOpenAd secondaryConfig;
    private static InterstitialAd tertiaryConfig;
    private static InterstitialAd quaternaryConfig;
    private static RewardedAd statsSnapshot;
    /**
     * Null until the first getOrCreateServiceClient call fills it; after that the same object is
     * handed out.
     */
    private static ConsentInformation serviceClient;
    /**
     * These five are plain static booleans that start false and offer no compare-and-set, unlike
     * the two AtomicBoolean guards below.
     */
    private static boolean coreRunning;
    private static boolean proxyEnabled;
    private static boolean tunRunning;
    private static boolean measuring;
    private static boolean ready;
    /**
     * Built once at class load through the marker constructor, which forwards to the private one.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Both start false, so the first compareAndSet(false, true) on either succeeds and later ones
     * fail until something sets it back to false.
     */
    private static final AtomicBoolean startingFlag = new AtomicBoolean(false);
    private static final AtomicBoolean stoppingFlag = new AtomicBoolean(false);
    /**
     * The same two flags under the names the Kotlin screens read them by: startingFlag guards the
     * consent request, stoppingFlag the one-time MobileAds initialisation (adsInitialized in the
     * splash, mobileAdsStarted on the home screen). They are aliases, not copies.
     */
    public static final AtomicBoolean consentRequested = startingFlag;
    /**
     * adsInitialized and mobileAdsStarted are one object: if the splash wins compareAndSet(false,
     * true), the home screen's attempt under its own name fails, and the reverse holds too.
     */
    public static final AtomicBoolean adsInitialized = stoppingFlag;
    public static final AtomicBoolean mobileAdsStarted = stoppingFlag;
    /**
     * Kotlin cannot name the Companion field (AppState.Companion resolves to the nested class), so
     * the same instance is also reachable as INSTANCE.
     */
    public static final Companion INSTANCE = Companion;

    /**
     * Every accessor, alias and Companion method in this class routes through these read/write
     * pairs, so they are the single point where each field is read or changed.
     */
    public static final AppOpenAd readPrimaryConfig() {
        return primaryConfig;
    }

    public static final boolean readCoreRunning() {
        return coreRunning;
    }

    public static final AppOpenAd readSecondaryConfig() {
        return secondaryConfig;
    }

    public static final boolean readProxyEnabled() {
        return proxyEnabled;
    }

    public static final boolean readReady() {
        return ready;
    }

    public static final RewardedAd readStatsSnapshot() {
        return statsSnapshot;
    }

    public static final ConsentInformation readServiceClient() {
        return serviceClient;
    }

    public static final InterstitialAd readTertiaryConfig() {
        return tertiaryConfig;
    }

    public static final boolean readTunRunning() {
        return tunRunning;
    }

    public static final InterstitialAd readQuaternaryConfig() {
        return quaternaryConfig;
    }

    public static final boolean readMeasuring() {
        return measuring;
    }

    /**
     * Returns the shared AtomicBoolean object itself, not its value, so a caller's set or
     * compareAndSet changes the guard for everyone.
     */
    public static final AtomicBoolean readStoppingFlag() {
        return stoppingFlag;
    }

    /**
     * Same as readStoppingFlag, for the consent-request guard.
     */
    public static final AtomicBoolean readStartingFlag() {
        return startingFlag;
    }

    public static final void writePrimaryConfig(AppOpenAd value) {
        AppState.primaryConfig = value;
    }

    public static final void writeCoreRunning(boolean value) {
        AppState.coreRunning = value;
    }

    public static final void writeSecondaryConfig(AppOpenAd value) {
        AppState.secondaryConfig = value;
    }

    public static final void writeProxyEnabled(boolean value) {
        AppState.proxyEnabled = value;
    }

    public static final void writeReady(boolean value) {
        AppState.ready = value;
    }

    public static final void writeStatsSnapshot(RewardedAd value) {
        AppState.statsSnapshot = value;
    }

    public static final void writeServiceClient(ConsentInformation value) {
        AppState.serviceClient = value;
    }

    public static final void writeTertiaryConfig(InterstitialAd value) {
        AppState.tertiaryConfig = value;
    }

    public static final void writeTunRunning(boolean value) {
        AppState.tunRunning = value;
    }

    public static final void writeQuaternaryConfig(InterstitialAd value) {
        AppState.quaternaryConfig = value;
    }

    public static final void writeMeasuring(boolean value) {
        AppState.measuring = value;
    }

    /**
     * The ad and consent slots under the names the home screen uses. The five ads map onto the
     * five object fields: S app-open = primaryConfig, SP app-open = secondaryConfig, Bc
     * interstitial = tertiaryConfig, Bd interstitial = quaternaryConfig, Ss rewarded =
     * statsSnapshot; each one's loading flag is the boolean declared in the same position
     * (coreRunning, proxyEnabled, tunRunning, measuring, ready).
     */
    public static final ConsentInformation getConsentInformation(Context context) {
        // Delegates to the Companion's lazy creation: the Context only matters on the first call,
        // and later calls return the cached client whatever Context they pass.
        return Companion.getOrCreateServiceClient(context);
    }

    /**
     * The SP slot is also reachable as Companion.getSpAppOpenAd and getSecondaryConfig; all three
     * read the same field.
     */
    public static final AppOpenAd getSpAd() {
        return AppState.readSecondaryConfig();
    }

    public static final void setSpAd(AppOpenAd value) {
        AppState.writeSecondaryConfig(value);
    }

    public static final InterstitialAd getBcAd() {
        return AppState.readTertiaryConfig();
    }

    public static final void setBcAd(InterstitialAd value) {
        AppState.writeTertiaryConfig(value);
    }

    public static final boolean isBcLoading() {
        return AppState.readTunRunning();
    }

    public static final void setBcLoading(boolean value) {
        AppState.writeTunRunning(value);
    }

    public static final InterstitialAd getBdAd() {
        return AppState.readQuaternaryConfig();
    }

    public static final void setBdAd(InterstitialAd value) {
        AppState.writeQuaternaryConfig(value);
    }

    public static final boolean isBdLoading() {
        return AppState.readMeasuring();
    }

    public static final void setBdLoading(boolean value) {
        AppState.writeMeasuring(value);
    }

    public static final RewardedAd getSsAd() {
        return AppState.readStatsSnapshot();
    }

    public static final void setSsAd(RewardedAd value) {
        AppState.writeStatsSnapshot(value);
    }

    public static final boolean isSsLoading() {
        return AppState.readReady();
    }

    public static final void setSsLoading(boolean value) {
        AppState.writeReady(value);
    }

    /**
     * Holds no fields; each method forwards to the static read or write accessor of the field it
     * names or aliases.
     */
    public static final class Companion {
        /**
         * The Companion field initialiser is the only caller shown, and it passes null; the marker
         * just selects this overload.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final AppOpenAd getPrimaryConfig() {
            return AppState.readPrimaryConfig();
        }

        public final boolean isCoreRunning() {
            return AppState.readCoreRunning();
        }

        public final AppOpenAd getSecondaryConfig() {
            return AppState.readSecondaryConfig();
        }

        public final boolean isProxyEnabled() {
            return AppState.readProxyEnabled();
        }

        public final boolean isReady() {
            return AppState.readReady();
        }

        public final RewardedAd getStatsSnapshot() {
            return AppState.readStatsSnapshot();
        }

        /**
         * Throws through Intrinsics when context is null; otherwise returns the cached client,
         * creating it first if the field is still null.
         */
        public final ConsentInformation getOrCreateServiceClient(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Only the first call, or a call after writeServiceClient(null), asks
            // UserMessagingPlatform; every other call skips creation and reuses the stored object.
            if (AppState.readServiceClient() == null) {
                AppState.writeServiceClient(UserMessagingPlatform.getConsentInformation(context));
            }
            ConsentInformation client = AppState.readServiceClient();
            // After the write above, the field is non-null unless getConsentInformation
            // returned null, in which case this check receives null.
            Intrinsics.checkNotNull(client);
            return client;
        }

        public final InterstitialAd getTertiaryConfig() {
            return AppState.readTertiaryConfig();
        }

        public final boolean isTunRunning() {
            return AppState.readTunRunning();
        }

        public final InterstitialAd getQuaternaryConfig() {
            return AppState.readQuaternaryConfig();
        }

        public final boolean isMeasuring() {
            return AppState.readMeasuring();
        }

        /**
         * Hands out the shared guard objects, the same ones that adsInitialized, mobileAdsStarted
         * and consentRequested alias.
         */
        public final AtomicBoolean getStoppingFlag() {
            return AppState.readStoppingFlag();
        }

        public final AtomicBoolean getStartingFlag() {
            return AppState.readStartingFlag();
        }

        public final void setPrimaryConfig(AppOpenAd entry) {
            AppState.writePrimaryConfig(entry);
        }

        public final void setCoreRunning(boolean z) {
            AppState.writeCoreRunning(z);
        }

        public final void setSecondaryConfig(AppOpenAd entry) {
            AppState.writeSecondaryConfig(entry);
        }

        public final void setProxyEnabled(boolean z) {
            AppState.writeProxyEnabled(z);
        }

        public final void setReady(boolean z) {
            AppState.writeReady(z);
        }

        public final void setStatsSnapshot(RewardedAd snapshot) {
            AppState.writeStatsSnapshot(snapshot);
        }

        public final void setTertiaryConfig(InterstitialAd entry) {
            AppState.writeTertiaryConfig(entry);
        }

        public final void setTunRunning(boolean z) {
            AppState.writeTunRunning(z);
        }

        public final void setQuaternaryConfig(InterstitialAd entry) {
            AppState.writeQuaternaryConfig(entry);
        }

        public final void setMeasuring(boolean z) {
            AppState.writeMeasuring(z);
        }

        /**
         * The splash reads the S and SP app-open ads and their loading flags as properties of
         * INSTANCE.
         */
        public final AppOpenAd getAppOpenAd() {
            return AppState.readPrimaryConfig();
        }

        /**
         * setAppOpenAd and setPrimaryConfig write the same field, so the splash and any caller of
         * the other name share one S ad.
         */
        public final void setAppOpenAd(AppOpenAd ad) {
            AppState.writePrimaryConfig(ad);
        }

        /**
         * isLoadingAd and isCoreRunning read one flag, as do isLoadingSpAd and isProxyEnabled for
         * the SP slot.
         */
        public final boolean isLoadingAd() {
            return AppState.readCoreRunning();
        }

        public final void setLoadingAd(boolean z) {
            AppState.writeCoreRunning(z);
        }

        public final AppOpenAd getSpAppOpenAd() {
            return AppState.readSecondaryConfig();
        }

        public final void setSpAppOpenAd(AppOpenAd ad) {
            AppState.writeSecondaryConfig(ad);
        }

        public final boolean isLoadingSpAd() {
            return AppState.readProxyEnabled();
        }

        public final void setLoadingSpAd(boolean z) {
            AppState.writeProxyEnabled(z);
        }
    }
}
