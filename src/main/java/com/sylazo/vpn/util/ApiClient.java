package com.sylazo.vpn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.ProtocolException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import app.vpn.core.Resource;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON over HTTP on OkHttp. method uses the codes the data source passes (0 = GET, 1 = POST); a
 * non-null body is sent as Gson JSON. The answer reaches the callback on the main thread as
 * Resource.success(data), or Resource.error(message) where message is the HTTP status code
 * ("401", "407", ...) or, without a response, the message of the failure (for a failed DNS
 * look-up "... No address associated with hostname").
 */
public final class ApiClient {
    public static final ApiClient client = new ApiClient();

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OkHttpClient http;

    private ApiClient() {
    }

    /**
     * Creates the HTTP client on first call; later calls keep it.
     */
    public void init(Context context) {
        if (http == null) {
            http = new OkHttpClient.Builder().addNetworkInterceptor(ApiClient::status407).build();
        }
    }

    /**
     * OkHttp takes a 407 for a proxy's challenge and, with no proxy, fails the call with its own
     * text; the backend's 407 means "update required", so the call fails with "407" as its message.
     */
    private static Response status407(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 407) {
            response.close();
            throw new ProtocolException("407");
        }
        return response;
    }

    public <T> void request(int method, String url, Object body, Map<String, String> headers, Class<T> type, Function1<? super Resource<T>, Unit> callback) {
        send(method, url, body, headers, type, callback);
    }

    /**
     * Decodes a JSON array into a list of itemType.
     */
    public <T> void requestList(int method, String url, Object body, Map<String, String> headers, Class<T> itemType, Function1<? super Resource<List<T>>, Unit> callback) {
        Type listType = TypeToken.getParameterized(List.class, itemType).getType();
        send(method, url, body, headers, listType, callback);
    }

    private <T> void send(int method, String url, Object body, Map<String, String> headers, Type type, Function1<? super Resource<T>, Unit> callback) {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (method == 1) {
            builder.post(RequestBody.create(body == null ? "" : gson.toJson(body), JSON));
        }
        http.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, Resource.error(e.getMessage() != null ? e.getMessage() : e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Resource<T> result;
                try {
                    if (!response.isSuccessful()) {
                        result = Resource.error(String.valueOf(response.code()));
                    } else {
                        T data = gson.fromJson(response.body().string(), type);
                        result = Resource.success(data);
                    }
                } catch (IOException | JsonParseException e) {
                    result = Resource.error(e.getMessage() != null ? e.getMessage() : e.toString());
                } finally {
                    response.close();
                }
                deliver(callback, result);
            }
        });
    }

    private <T> void deliver(Function1<? super Resource<T>, Unit> callback, Resource<T> result) {
        mainHandler.post(() -> callback.invoke(result));
    }
}
