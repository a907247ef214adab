package com.sylazo.vpn.util;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Sends broadcasts addressed to this app's own package.
 */
public final class BroadcastSender {
    public static final BroadcastSender INSTANCE = new BroadcastSender();

    private BroadcastSender() {
    }

    /**
     * setPackage limits delivery to receivers inside com.sylazo.vpn. The key travels in the "key"
     * extra and the content in "content", so receivers must read those names. A failed send is
     * printed and swallowed.
     */
    private final void sendBroadcast(Context context, String action, int key, Serializable content) {
        try {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage("com.sylazo.vpn");
            intent.putExtra("key", key);
            intent.putExtra("content", content);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes out on the service action; content must be non-null.
     */
    public final void sendToService(Context context, int key, Serializable content) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(content, "content");
        sendBroadcast(context, "com.sylazo.vpn.action.service", key, content);
    }

    /**
     * Goes out on the activity action; content must be non-null.
     */
    public final void sendToActivity(Context context, int key, Serializable content) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(content, "content");
        sendBroadcast(context, "com.sylazo.vpn.action.activity", key, content);
    }
}
