/*
 * Thin layer over RemoteDataSource: each public method checks its non-null arguments with
 * Intrinsics, which throws on null, then hands the request and callback unchanged to one
 * RemoteDataSource call. It keeps no state besides the data source and returns nothing directly.
 * Results arrive only through the callback, as a Resource wrapping the parsed reply.
 * fetchConfiguration's target re-reads the stored base URL, while the other targets use the cached
 * one. Calling fetchConfiguration first therefore makes later calls use the newest stored address.
 */
package app.vpn.core;

import com.sylazo.vpn.dto.ConfigurationRequestModel;
import com.sylazo.vpn.dto.ConfigurationResponse;
import com.sylazo.vpn.dto.ReportAdsRequest;
import com.sylazo.vpn.dto.RevenueRequestModel;
import com.sylazo.vpn.dto.SelectiveServerResponse;
import com.sylazo.vpn.dto.ShowAdsRequest;
import com.sylazo.vpn.dto.StatusRequest;
import com.sylazo.vpn.dto.VpnConfig;

import java.util.List;

import network.BasicResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ApiRepository {
    /**
     * Set once in the constructor; every request goes through this one instance.
     */
    private final RemoteDataSource remoteDataSource;

    public ApiRepository(RemoteDataSource remoteDataSource) {
        Intrinsics.checkNotNullParameter(remoteDataSource, "remoteDataSource");
        this.remoteDataSource = remoteDataSource;
    }

    /**
     * Routes to postConfiguration, whose request carries no Authorization header and refreshes the
     * data source's cached base URL.
     */
    public final void fetchConfiguration(ConfigurationRequestModel configurationRequestModel, Function1<? super Resource<ConfigurationResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(configurationRequestModel, "configurationRequestModel");
        Intrinsics.checkNotNullParameter(callback, "callback");

        remoteDataSource.postConfiguration(configurationRequestModel, callback);
    }

    /**
     * Named fetchServer here but delegates to fetchVpnConfig; the reply is parsed as VpnConfig.
     */
    public final void fetchServer(StatusRequest statusRequest, Function1<? super Resource<VpnConfig>, Unit> callback) {
        Intrinsics.checkNotNullParameter(statusRequest, "statusRequest");
        Intrinsics.checkNotNullParameter(callback, "callback");

        remoteDataSource.fetchVpnConfig(statusRequest, callback);
    }

    public final void reportAds(ReportAdsRequest reportAdsRequest, Function1<? super Resource<BasicResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(reportAdsRequest, "reportAdsRequest");
        Intrinsics.checkNotNullParameter(callback, "callback");

        remoteDataSource.postReportAds(reportAdsRequest, callback);
    }

    public final void sendRevenue(RevenueRequestModel revenueRequestModel, Function1<? super Resource<BasicResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(revenueRequestModel, "revenueRequestModel");
        Intrinsics.checkNotNullParameter(callback, "callback");

        remoteDataSource.postRevenue(revenueRequestModel, callback);
    }

    public final void fetchSelectiveList(Function1<? super Resource<List<SelectiveServerResponse.SelectiveServerResponseItem>>, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        remoteDataSource.fetchSelectiveServers(callback);
    }

    /**
     * serverId goes into the URL path as a decimal number, with no request body.
     */
    public final void fetchSelectiveConfig(long serverId, Function1<? super Resource<VpnConfig>, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        remoteDataSource.fetchSelectiveServerConfig(serverId, callback);
    }

    public final void showAds(ShowAdsRequest showAdsRequest, Function1<? super Resource<BasicResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(showAdsRequest, "showAdsRequest");
        Intrinsics.checkNotNullParameter(callback, "callback");

        remoteDataSource.postShowAds(showAdsRequest, callback);
    }

    /**
     * Hits the same endpoint as fetchServer, but asks ApiClient for a BasicResponse instead of a
     * VpnConfig.
     */
    public final void checkServer(StatusRequest statusRequest, Function1<? super Resource<BasicResponse>, Unit> callback) {
        Intrinsics.checkNotNullParameter(statusRequest, "statusRequest");
        Intrinsics.checkNotNullParameter(callback, "callback");

        remoteDataSource.checkServerStatus(statusRequest, callback);
    }
}
