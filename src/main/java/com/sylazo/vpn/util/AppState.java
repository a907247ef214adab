package com.sylazo.vpn.util;

import client.ServiceClient;
import client.ServiceClientFactory;

import config.ConfigEntry;

import runtime.Checks;
import runtime.ConstructorMarker;

import stats.StatsSnapshot;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide state kept in static fields and reached through Companion. The plain fields have no
 * volatile or locking, so a value written on one thread needs its own synchronisation to be seen
 * reliably on another. Only the two AtomicBoolean flags offer atomic test-and-set.
 */
public abstract class AppState {
    private static ConfigEntry primaryConfig;
    private static ConfigEntry secondaryConfig;
    private static ConfigEntry tertiaryConfig;
    private static ConfigEntry quaternaryConfig;
    private static StatsSnapshot statsSnapshot;
    private static ServiceClient serviceClient;
    private static boolean coreRunning;
    private static boolean proxyEnabled;
    private static boolean tunRunning;
    private static boolean measuring;
    private static boolean ready;
    public static final Companion Companion = new Companion(null);
    /**
     * These flags are created once and never replaced, so every caller shares the same instance
     * and can compareAndSet on it.
     */
    private static final AtomicBoolean startingFlag = new AtomicBoolean(false);
    private static final AtomicBoolean stoppingFlag = new AtomicBoolean(false);

    /**
     * The static read and write methods are the only access to the fields. Companion delegates to
     * them, so both paths see the same values.
     */
    public static final ConfigEntry readPrimaryConfig() {
        return primaryConfig;
    }

    public static final boolean readCoreRunning() {
        return coreRunning;
    }

    public static final ConfigEntry readSecondaryConfig() {
        return secondaryConfig;
    }

    public static final boolean readProxyEnabled() {
        return proxyEnabled;
    }

    public static final boolean readReady() {
        return ready;
    }

    public static final StatsSnapshot readStatsSnapshot() {
        return statsSnapshot;
    }

    public static final ServiceClient readServiceClient() {
        return serviceClient;
    }

    public static final ConfigEntry readTertiaryConfig() {
        return tertiaryConfig;
    }

    public static final boolean readTunRunning() {
        return tunRunning;
    }

    public static final ConfigEntry readQuaternaryConfig() {
        return quaternaryConfig;
    }

    public static final boolean readMeasuring() {
        return measuring;
    }

    public static final AtomicBoolean readStoppingFlag() {
        return stoppingFlag;
    }

    public static final AtomicBoolean readStartingFlag() {
        return startingFlag;
    }

    public static final void writePrimaryConfig(ConfigEntry value) {
        AppState.primaryConfig = value;
    }

    public static final void writeCoreRunning(boolean value) {
        AppState.coreRunning = value;
    }

    public static final void writeSecondaryConfig(ConfigEntry value) {
        AppState.secondaryConfig = value;
    }

    public static final void writeProxyEnabled(boolean value) {
        AppState.proxyEnabled = value;
    }

    public static final void writeReady(boolean value) {
        AppState.ready = value;
    }

    public static final void writeStatsSnapshot(StatsSnapshot value) {
        AppState.statsSnapshot = value;
    }

    public static final void writeServiceClient(ServiceClient value) {
        AppState.serviceClient = value;
    }

    public static final void writeTertiaryConfig(ConfigEntry value) {
        AppState.tertiaryConfig = value;
    }

    public static final void writeTunRunning(boolean value) {
        AppState.tunRunning = value;
    }

    public static final void writeQuaternaryConfig(ConfigEntry value) {
        AppState.quaternaryConfig = value;
    }

    public static final void writeMeasuring(boolean value) {
        AppState.measuring = value;
    }

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Each Companion getter reads through the matching static method and adds no caching of
         * its own.
         */
        public final ConfigEntry getPrimaryConfig() {
            return AppState.readPrimaryConfig();
        }

        public final boolean isCoreRunning() {
            return AppState.readCoreRunning();
        }

        public final ConfigEntry getSecondaryConfig() {
            return AppState.readSecondaryConfig();
        }

        public final boolean isProxyEnabled() {
            return AppState.readProxyEnabled();
        }

        public final boolean isReady() {
            return AppState.readReady();
        }

        public final StatsSnapshot getStatsSnapshot() {
            return AppState.readStatsSnapshot();
        }

        /**
         * Creates the client on the first call and returns the same one afterwards. The null check
         * and the write are separate steps, so concurrent first calls can each create a client;
         * the last write is the one kept.
         */
        public final ServiceClient getOrCreateServiceClient(Context context) {
            Checks.checkParameterNotNull(context, "context");
            if (AppState.readServiceClient() == null) {
                AppState.writeServiceClient(ServiceClientFactory.create(context));
            }
            ServiceClient client = AppState.readServiceClient();
            // After the write above, the field is non-null unless ServiceClientFactory.create
            // returned null, in which case this check receives null.
            Checks.checkNotNull(client);
            return client;
        }

        public final ConfigEntry getTertiaryConfig() {
            return AppState.readTertiaryConfig();
        }

        public final boolean isTunRunning() {
            return AppState.readTunRunning();
        }

        public final ConfigEntry getQuaternaryConfig() {
            return AppState.readQuaternaryConfig();
        }

        public final boolean isMeasuring() {
            return AppState.readMeasuring();
        }

        public final AtomicBoolean getStoppingFlag() {
            return AppState.readStoppingFlag();
        }

        public final AtomicBoolean getStartingFlag() {
            return AppState.readStartingFlag();
        }

        /**
         * Setters write straight through to the statics. Companion has no setter for the service
         * client, which only getOrCreateServiceClient assigns.
         */
        public final void setPrimaryConfig(ConfigEntry entry) {
            AppState.writePrimaryConfig(entry);
        }

        public final void setCoreRunning(boolean z) {
            AppState.writeCoreRunning(z);
        }

        public final void setSecondaryConfig(ConfigEntry entry) {
            AppState.writeSecondaryConfig(entry);
        }

        public final void setProxyEnabled(boolean z) {
            AppState.writeProxyEnabled(z);
        }

        public final void setReady(boolean z) {
            AppState.writeReady(z);
        }

        public final void setStatsSnapshot(StatsSnapshot snapshot) {
            AppState.writeStatsSnapshot(snapshot);
        }

        public final void setTertiaryConfig(ConfigEntry entry) {
            AppState.writeTertiaryConfig(entry);
        }

        public final void setTunRunning(boolean z) {
            AppState.writeTunRunning(z);
        }

        public final void setQuaternaryConfig(ConfigEntry entry) {
            AppState.writeQuaternaryConfig(entry);
        }

        public final void setMeasuring(boolean z) {
            AppState.writeMeasuring(z);
        }
    }
}
