/*
 * A Hilt entry point in the activity component: calling inject fills the @Inject members of a
 * ConnectedActivity from that activity's component.
 */
package app.common;

import com.sylazo.vpn.ui.ConnectedActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

/**
 * Injects a ConnectedActivity; BaseActivity casts its generated component to this type.
 */
@EntryPoint
@InstallIn(ActivityComponent.class)
public interface ConnectedActivityInjector {
    void inject(ConnectedActivity connectedActivity);
}
