/*
 * Stores server configurations in multi-process MMKV stores that open lazily on first use, so MMKV
 * must already be initialised. Each config and its affiliation info, which carries the test delay,
 * are JSON keyed by guid in separate stores. The MAIN store keeps a JSON array of guids under
 * ANG_CONFIGS, newest first, and the selected guid under SELECTED_SERVER. Reads return null or an
 * empty list for blank guids and missing entries. saveServerConfig writes the config, then the
 * list, then the selection, and clearAll empties the three stores this class reads.
 */
package com.sylazo.vpn.util;

import kotlin.collections.ArraysKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import com.google.gson.Gson;
import com.sylazo.vpn.dto.ServerAffiliationInfo;
import com.sylazo.vpn.dto.ServerConfig;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

public final class ServerRepository {
    public static final ServerRepository INSTANCE = new ServerRepository();
    /**
     * Each Lazy opens its store on the first getValue, so loading this class does no disk work.
     */
    private static final Lazy<MMKV> mainStore;
    private static final Lazy<MMKV> serverConfigStore;
    private static final Lazy<MMKV> serverAffStore;
    private static final Lazy<MMKV> subStore;
    private static final Lazy<MMKV> assetStore;

    private ServerRepository() {
    }

    static {
        mainStore = LazyKt.lazy(ServerRepository::openMainStore);
        serverConfigStore = LazyKt.lazy(ServerRepository::openServerConfigStore);
        serverAffStore = LazyKt.lazy(ServerRepository::openServerAffStore);
        subStore = LazyKt.lazy(ServerRepository::openSubStore);
        assetStore = LazyKt.lazy(ServerRepository::openAssetStore);
    }

    private final MMKV getMainStore() {
        return mainStore.getValue();
    }

    private final MMKV getServerConfigStore() {
        return serverConfigStore.getValue();
    }

    private final MMKV getServerAffStore() {
        return serverAffStore.getValue();
    }

    /**
     * A blank guid, or missing or blank JSON, gives null; JSON that Gson cannot parse throws
     * instead.
     */
    public final ServerAffiliationInfo getServerAffiliation(String guid) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        if (StringsKt.isBlank(guid)) {
            return null;
        }
        MMKV serverAffStore2 = getServerAffStore();
        String json = serverAffStore2 != null ? serverAffStore2.decodeString(guid) : null;
        if (json == null || StringsKt.isBlank(json)) {
            return null;
        }
        return new Gson().fromJson(json, ServerAffiliationInfo.class);
    }

    public final ServerConfig getServerConfig(String guid) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        if (StringsKt.isBlank(guid)) {
            return null;
        }
        MMKV serverConfigStore2 = getServerConfigStore();
        String json = serverConfigStore2 != null ? serverConfigStore2.decodeString(guid) : null;
        if (json == null || StringsKt.isBlank(json)) {
            return null;
        }
        return new Gson().fromJson(json, ServerConfig.class);
    }

    /**
     * Returns a new mutable list on each call, so saveServerConfig can add to it; changes persist
     * only when the list is encoded back.
     */
    public final List<String> getServerGuids() {
        MMKV mainStore2 = getMainStore();
        String json = mainStore2 != null ? mainStore2.decodeString("ANG_CONFIGS") : null;
        if (json == null || StringsKt.isBlank(json)) {
            return new ArrayList();
        }
        String[] parsed = new Gson().fromJson(json, String[].class);
        Intrinsics.checkNotNullExpressionValue(parsed, "fromJson(...)");
        return ArraysKt.toMutableList(parsed);
    }

    public final String saveServerConfig(String guid, ServerConfig serverConfig) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        Intrinsics.checkNotNullParameter(serverConfig, "config");
        // A blank guid is replaced by a generated one, which is returned so the caller can find
        // the new entry.
        if (StringsKt.isBlank(guid)) {
            guid = StatusFormatter.INSTANCE.generateGuid();
        }
        MMKV serverConfigStore2 = getServerConfigStore();
        if (serverConfigStore2 != null) {
            // The config is written before the guid list, so a guid is listed only after its
            // config is stored.
            serverConfigStore2.encode(guid, new Gson().toJson(serverConfig));
        }
        List serverGuids = getServerGuids();
        // Saving an existing guid only overwrites its config; its list position and the selection
        // stay as they were.
        if (!serverGuids.contains(guid)) {
            // New guids go to the front: saving c into [a, b] stores [c, a, b].
            serverGuids.add(0, guid);
            MMKV mainStore2 = getMainStore();
            if (mainStore2 != null) {
                mainStore2.encode("ANG_CONFIGS", new Gson().toJson(serverGuids));
            }
            MMKV mainStore3 = getMainStore();
            String selected = mainStore3 != null ? mainStore3.decodeString("SELECTED_SERVER") : null;
            // A selection is set only when none exists, so the first server saved becomes the
            // selected one.
            if (selected == null || StringsKt.isBlank(selected)) {
                MMKV mainStore4 = getMainStore();
                if (mainStore4 != null) {
                    mainStore4.encode("SELECTED_SERVER", guid);
                }
            }
        }
        return guid;
    }

    public final void updateTestDelay(String guid, long delayMillis) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        if (!StringsKt.isBlank(guid)) {
            ServerAffiliationInfo serverAffiliation = getServerAffiliation(guid);
            if (serverAffiliation == null) {
                // With no stored info, a fresh record is built through the Kotlin
                // default-arguments constructor; an existing record keeps its other fields and
                // only the delay changes.
                serverAffiliation = new ServerAffiliationInfo(0L, 1, null);
            }
            serverAffiliation.setTestDelayMillis(delayMillis);
            MMKV serverAffStore2 = getServerAffStore();
            if (serverAffStore2 != null) {
                serverAffStore2.encode(guid, new Gson().toJson(serverAffiliation));
            }
        }
    }

    /**
     * The SUB and ASSET stores are left untouched, while SELECTED_SERVER is cleared along with the
     * rest of MAIN.
     */
    public final void clearAll() {
        MMKV mainStore2 = getMainStore();
        if (mainStore2 != null) {
            mainStore2.clearAll();
        }
        MMKV serverConfigStore2 = getServerConfigStore();
        if (serverConfigStore2 != null) {
            serverConfigStore2.clearAll();
        }
        MMKV serverAffStore2 = getServerAffStore();
        if (serverAffStore2 != null) {
            serverAffStore2.clearAll();
        }
    }

    /**
     * clearAll under the name SplashActivity and MainActivity call, as a static so that Kotlin
     * reaches it as ServerRepository.reset().
     */
    public static final void reset() {
        INSTANCE.clearAll();
    }

    private static final MMKV openMainStore() {
        // ServerShareHelper opens the same MAIN ID, so both classes read and write one store.
        return MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE);
    }

    private static final MMKV openServerConfigStore() {
        return MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE);
    }

    private static final MMKV openServerAffStore() {
        return MMKV.mmkvWithID("SERVER_AFF", MMKV.MULTI_PROCESS_MODE);
    }

    private static final MMKV openSubStore() {
        return MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE);
    }

    private static final MMKV openAssetStore() {
        return MMKV.mmkvWithID("ASSET", MMKV.MULTI_PROCESS_MODE);
    }
}
