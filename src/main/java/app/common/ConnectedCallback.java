package app.common;

import com.sylazo.vpn.ui.ConnectedActivity;

/**
 * Single-method contract for injecting into a ConnectedActivity.
 */
public interface ConnectedCallback {
    void inject(ConnectedActivity connectedActivity);
}
