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
     * setPackage limits delivery to receivers inside com.sylazo.vpn. The int travels in the "key"
     * extra and the payload in "content", so receivers must read those names. A failed send is
     * printed and swallowed.
     */
    private final void sendBroadcast(Context context, String str, int i, Serializable serializable) {
        try {
            Intent intent = new Intent();
            intent.setAction(str);
            intent.setPackage("com.sylazo.vpn");
            intent.putExtra("key", i);
            intent.putExtra("content", serializable);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes out on the service action; content must be non-null.
     */
    public final void sendToService(Context context, int i, Serializable serializable) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(serializable, "content");
        sendBroadcast(context, "com.sylazo.vpn.action.service", i, serializable);
    }

    /**
     * Goes out on the activity action; content must be non-null.
     */
    public final void sendToActivity(Context context, int i, Serializable serializable) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(serializable, "content");
        sendBroadcast(context, "com.sylazo.vpn.action.activity", i, serializable);
    }
}
