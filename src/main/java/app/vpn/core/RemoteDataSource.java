/*
 * Builds the app's HTTP calls to the api/v1/Luka endpoints and sends them through the shared
 * ApiClient.client, which hands each reply to the caller's callback as a Resource. Construction
 * initializes ApiClient with the context, loads the base URL from preferences into the baseUrl
 * field, and fixes a comma-separated User-Agent string. Each method joins baseUrl with a path and
 * sets JSON Content-Type, Accept and User-Agent headers. Every call except postConfiguration also
 * adds a Bearer token read from preferences. Only postConfiguration reloads baseUrl; the other
 * calls use whatever the last load left in the field.
 */
package app.vpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sylazo.vpn.AngApplication;
import com.sylazo.vpn.dto.ConfigurationRequestModel;
import com.sylazo.vpn.dto.ConfigurationResponse;
import com.sylazo.vpn.dto.ReportAdsRequest;
import com.sylazo.vpn.dto.RevenueRequestModel;
import com.sylazo.vpn.dto.SelectiveServerResponse;
import com.sylazo.vpn.dto.ShowAdsRequest;
import com.sylazo.vpn.dto.StatusRequest;
import com.sylazo.vpn.dto.VpnConfig;
import com.sylazo.vpn.util.ApiClient;
import com.sylazo.vpn.util.NativeWrapper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import network.BasicResponse;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RemoteDataSource {
    private final Context context;
    private final SharedPreferences preferences;
    private final NativeWrapper nativeWrapper;
    /**
     * Decoded base address cached by resolveBaseUrl; it must end with a slash because endpoint
     * paths are appended without one.
     */
    private String baseUrl;
    private String userAgent;

    public RemoteDataSource(Context context, SharedPreferences defaultSharedPreferences, NativeWrapper nativeWrapper) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(defaultSharedPreferences, "defaultSharedPreferences");
        Intrinsics.checkNotNullParameter(nativeWrapper, "nativeWrapper");

        this.context = context;
        this.preferences = defaultSharedPreferences;
        this.nativeWrapper = nativeWrapper;

        // Set to empty first so both fields are non-null before resolveBaseUrl and the User-Agent
        // build replace them.
        this.baseUrl = "";
        this.userAgent = "";

        // ApiClient must be initialized before any request method below calls into it.
        ApiClient.client.init(context);
        resolveBaseUrl();

        String sdkInt = String.valueOf(Build.VERSION.SDK_INT);

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = AngApplication.Companion.getVersionName();
        // An absent pref_as leaves the last User-Agent field empty, ending the string with a
        // comma.
        String deviceId = defaultSharedPreferences.getString("pref_as", "");
        // For example, SDK 33, maker X, model Y, language en, version V and id abc give
        // Northwind,106,Android(33),X,Y,en,V,abc.
        this.userAgent = "Northwind,106,Android(" + sdkInt + "),"
                + manufacturer + "," + model + "," +
                 language + "," + version + "," + deviceId;
    }

    // Reads the stored (encoded) base URL, falling back to the native default, and caches the decoded value.
    private String resolveBaseUrl() {
        NativeWrapper nativeWrapper = this.nativeWrapper;
        String base_url = preferences.getString("pref_base_url", nativeWrapper.baseUrl());
        // Throws if the lookup yields null, so a missing key needs a non-null default from
        // nativeWrapper.baseUrl().
        Intrinsics.checkNotNull(base_url);
        // Stored in the field so later requests that read baseUrl directly see this value.
        baseUrl = nativeWrapper.decNative(base_url);
        return baseUrl;
    }

    private String getAuth() {
        // Read fresh on each call, so a newly saved token applies to the next request; with no
        // saved token the header is just Bearer and a space.
        String token = preferences.getString("pref_token", "");
        return "Bearer " + token;
    }

    public final void postConfiguration(ConfigurationRequestModel configurationRequestModel, Function1<? super Resource<ConfigurationResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(configurationRequestModel, "configurationRequestModel");
        Intrinsics.checkNotNullParameter(callback, "callback");

        // Methods that send a body use method 1; the two body-less fetches below use 0.
        int method = 1;
        // Calls resolveBaseUrl instead of reading the field, which refreshes the cache for every
        // later request.
        String url = resolveBaseUrl() + "api/v1/Luka/get-configuration";
        Map<String, String> headers = MapsKt.mapOf(
                TuplesKt.to("Content-Type", "application/json"),
                TuplesKt.to("Accept", "*/*"),
                TuplesKt.to("User-Agent", userAgent)
        );

        ApiClient.client.request(method, url, configurationRequestModel, headers, ConfigurationResponse.class, callback);
    }

    public final void fetchVpnConfig(StatusRequest statusRequest, Function1<? super Resource<VpnConfig>, Unit> callback) {
        Intrinsics.checkNotNullParameter(statusRequest, "statusRequest");
        Intrinsics.checkNotNullParameter(callback, "callback");

        int method = 1;
        // Uses the cached baseUrl, refreshed only at construction and by postConfiguration.
        String url = baseUrl + "api/v1/Luka/get-server";
        Map<String, String> headers = MapsKt.mapOf(
                TuplesKt.to("Content-Type", "application/json"),
                TuplesKt.to("Accept", "*/*"),
                TuplesKt.to("User-Agent", userAgent),
                TuplesKt.to("Authorization", getAuth())
        );

        ApiClient.client.request(method, url, statusRequest, headers, VpnConfig.class, callback);
    }

    public final void postReportAds(ReportAdsRequest reportAdsRequest, Function1<? super Resource<BasicResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(reportAdsRequest, "reportAdsRequest");
        Intrinsics.checkNotNullParameter(callback, "callback");

        int method = 1;
        String url = baseUrl + "api/v1/Luka/report-ads";
        Map<String, String> headers = MapsKt.mapOf(
                TuplesKt.to("Content-Type", "application/json"),
                TuplesKt.to("Accept", "*/*"),
                TuplesKt.to("User-Agent", userAgent),
                TuplesKt.to("Authorization", getAuth())
        );

        ApiClient.client.request(method, url, reportAdsRequest, headers, BasicResponse.class, callback);
    }

    public final void postRevenue(RevenueRequestModel revenueRequestModel, Function1<? super Resource<BasicResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(revenueRequestModel, "revenueRequestModel");
        Intrinsics.checkNotNullParameter(callback, "callback");

        int method = 1;
        String url = baseUrl + "api/v1/Luka/revenue";
        Map<String, String> headers = MapsKt.mapOf(
                TuplesKt.to("Content-Type", "application/json"),
                TuplesKt.to("Accept", "*/*"),
                TuplesKt.to("User-Agent", userAgent),
                TuplesKt.to("Authorization", getAuth())
        );

        ApiClient.client.request(method, url, revenueRequestModel, headers, BasicResponse.class, callback);
    }

    public final void fetchSelectiveServers(Function1<? super Resource<List<SelectiveServerResponse.SelectiveServerResponseItem>>, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        int method = 0;
        String url = baseUrl + "api/v1/Luka/selective-list";
        Map<String, String> headers = MapsKt.mapOf(
                TuplesKt.to("Content-Type", "application/json"),
                TuplesKt.to("Accept", "*/*"),
                TuplesKt.to("User-Agent", userAgent),
                TuplesKt.to("Authorization", getAuth())
        );
        // Uses requestList with the item class rather than request, and sends null as the body.
        ApiClient.client.requestList(
                method,
                url,
                null,
                headers,
                SelectiveServerResponse.SelectiveServerResponseItem.class,
                callback
        );
    }

    public final void fetchSelectiveServerConfig(long serverId, Function1<? super Resource<VpnConfig>, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        int method = 0;
        // Example: serverId 42 makes the path end in selective-config/42.
        String url = baseUrl + "api/v1/Luka/selective-config/" + serverId;
        Map<String, String> headers = MapsKt.mapOf(
                TuplesKt.to("Content-Type", "application/json"),
                TuplesKt.to("Accept", "*/*"),
                TuplesKt.to("User-Agent", userAgent),
                TuplesKt.to("Authorization", getAuth())
        );
        ApiClient.client.request(method, url, null, headers, VpnConfig.class, callback);
    }

    public final void postShowAds(ShowAdsRequest showAdsRequest, Function1<? super Resource<BasicResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(showAdsRequest, "showAdsRequest");
        Intrinsics.checkNotNullParameter(callback, "callback");

        int method = 1;
        String url = baseUrl + "api/v1/Luka/show-ads";
        Map<String, String> headers = MapsKt.mapOf(
                TuplesKt.to("Content-Type", "application/json"),
                TuplesKt.to("Accept", "*/*"),
                TuplesKt.to("User-Agent", userAgent),
                TuplesKt.to("Authorization", getAuth())
        );

        ApiClient.client.request(method, url, showAdsRequest, headers, BasicResponse.class, callback);
    }

    public final void checkServerStatus(StatusRequest statusRequest, Function1<? super Resource<BasicResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(statusRequest, "statusRequest");
        Intrinsics.checkNotNullParameter(callback, "callback");

        int method = 1;
        // Same path as fetchVpnConfig, but the reply type handed to ApiClient is BasicResponse.
        String url = baseUrl + "api/v1/Luka/get-server";
        Map<String, String> headers = MapsKt.mapOf(
                TuplesKt.to("Content-Type", "application/json"),
                TuplesKt.to("Accept", "*/*"),
                TuplesKt.to("User-Agent", userAgent),
                TuplesKt.to("Authorization", getAuth())
        );

        ApiClient.client.request(method, url, statusRequest, headers, BasicResponse.class, callback);
    }
}
