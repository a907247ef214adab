package app.common;

import com.sylazo.vpn.ui.SplashActivity;

/**
 * Callback that receives the SplashActivity to act on.
 */
public interface SplashCallback {
    void apply(SplashActivity activity);
}
