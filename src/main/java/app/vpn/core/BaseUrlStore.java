/*
 * Saves a new API base address to SharedPreferences under pref_base_url and keeps a parsed BaseUrl
 * copy in memory. When isEncrypted is flagged, the preference gets the caller's string as-is and
 * the in-memory copy is built from its decNative form. Otherwise the preference gets the encNative
 * form and the copy is built from the plain string.
 */
package app.vpn.core;

import android.content.SharedPreferences;

import com.sylazo.vpn.util.NativeWrapper;

import network.BaseUrl;

import kotlin.jvm.internal.Intrinsics;

public final class BaseUrlStore {
    private final SharedPreferences preferences;
    private final NativeWrapper nativeWrapper;
    private BaseUrl baseUrl;

    public BaseUrlStore(SharedPreferences defaultSharedPreferences, NativeWrapper nativeWrapper) {
        Intrinsics.checkNotNullParameter(defaultSharedPreferences, "defaultSharedPreferences");
        Intrinsics.checkNotNullParameter(nativeWrapper, "nativeWrapper");

        this.preferences = defaultSharedPreferences;
        this.nativeWrapper = nativeWrapper;
    }

    // Java equivalent of Kotlin default argument
    public void setBaseUrl(String newBaseUrl) {
        setBaseUrl(newBaseUrl, false);
    }

    public void setBaseUrl(String newBaseUrl, Boolean isEncrypted) {
        Intrinsics.checkNotNullParameter(newBaseUrl, "newBaseURL");

        // areEqual treats a null isEncrypted like false, so null takes the else branch.
        if (Intrinsics.areEqual(isEncrypted, true)) {
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so a following read in RemoteDataSource sees the new value.
            preferences.edit().putString("pref_base_url", newBaseUrl).apply();
            this.baseUrl = BaseUrl.Companion.from(nativeWrapper.decNative(newBaseUrl));
        } else {
            preferences.edit().putString("pref_base_url", nativeWrapper.encNative(newBaseUrl)).apply();
            this.baseUrl = BaseUrl.Companion.from(newBaseUrl);
        }
    }
}
