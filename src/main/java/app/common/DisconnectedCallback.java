package app.common;

import com.sylazo.vpn.ui.DisconnectedActivity;

/**
 * Single-method contract for injecting into a DisconnectedActivity.
 */
public interface DisconnectedCallback {
    void inject(DisconnectedActivity disconnectedActivity);
}
