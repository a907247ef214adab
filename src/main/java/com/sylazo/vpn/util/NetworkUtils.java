/*
 * Provides two network helpers on a singleton. One closes the sockets held in a shared static
 * list. The other measures a server config's real delay through libv2ray, against the test URL
 * from StatusFormatter.
 */
package com.sylazo.vpn.util;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import libv2ray.Libv2ray;

public final class NetworkUtils {
    public static final NetworkUtils INSTANCE = new NetworkUtils();
    private static final ArrayList openSockets = new ArrayList();

    private NetworkUtils() {
    }

    public final void closeAllSockets() {
        // Locks the singleton so that two closeAllSockets calls don't walk the list at the same
        // time.
        synchronized (this) {
            try {
                Iterator it = openSockets.iterator();
                while (it.hasNext()) {
                    Socket socket = (Socket) it.next();
                    if (socket != null) {
                        socket.close();
                    }
                }
                openSockets.clear();
            } catch (Throwable th) {
                // If a close throws, the exception is rethrown unchecked, the sockets after it
                // stay open and clear() is skipped.
                throw sneakyThrow(th);
            }
        }
    }

    public final long measureRealPing(String config) {
        Intrinsics.checkNotNullParameter(config, "config");
        try {
            return Libv2ray.measureOutboundDelay(config, StatusFormatter.INSTANCE.getTestUrl());
        } catch (Exception e) {
            Log.d("com.sylazo.vpn", "realPing: " + e);
            // Any exception from libv2ray is logged and mapped to -1 as the failure result.
            return -1L;
        }
    }

    // Rethrows checked exceptions (such as from close()) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
