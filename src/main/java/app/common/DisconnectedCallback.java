package app.common;

import com.sylazo.vpn.ui.DisconnectedActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

/**
 * Single-method contract for injecting into a DisconnectedActivity.
 */
@EntryPoint
@InstallIn(ActivityComponent.class)
public interface DisconnectedCallback {
    void inject(DisconnectedActivity disconnectedActivity);
}
