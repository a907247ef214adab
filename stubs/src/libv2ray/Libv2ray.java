// Stand-in for libv2ray.Libv2ray, the gomobile binding of the v2ray/xray Go core (a native AAR that is not
// served and could not run on the JVM anyway), so it can't be had here. It carries no tunnel: it keeps the
// core's loop state (running flag and the config it was started with) for the VPN service, and the delay
// measure times a real HTTP GET to the test URL directly (the config is not used to route it).
package libv2ray;

import java.net.HttpURLConnection;
import java.net.URL;

public final class Libv2ray {
    private static final int TIMEOUT_MS = 5000;

    private static boolean running;
    private static String loopConfig;

    private Libv2ray() {
    }

    /**
     * Returns the milliseconds a GET to {@code url} took until its response status arrived. Any HTTP
     * response counts as reachable; a connection failure or timeout throws.
     */
    public static long measureOutboundDelay(String config, String url) throws Exception {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.getResponseCode();
            return System.currentTimeMillis() - start;
        } finally {
            connection.disconnect();
        }
    }

    /** Starts the core loop with this config; does nothing while a loop is already running. */
    public static synchronized void startLoop(String config) {
        if (running) {
            return;
        }
        loopConfig = config;
        running = true;
    }

    /** Stops the core loop; does nothing when none is running. */
    public static synchronized void stopLoop() {
        running = false;
        loopConfig = null;
    }

    public static synchronized boolean isRunning() {
        return running;
    }
}
