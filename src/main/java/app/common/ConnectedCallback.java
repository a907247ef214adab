package app.common;

import com.sylazo.vpn.ui.ConnectedActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

/**
 * Single-method contract for injecting into a ConnectedActivity.
 */
@EntryPoint
@InstallIn(ActivityComponent.class)
public interface ConnectedCallback {
    void inject(ConnectedActivity connectedActivity);
}
