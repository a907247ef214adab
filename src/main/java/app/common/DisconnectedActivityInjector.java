/*
 * A Hilt entry point installed in the activity component. Its single inject method fills the
 * @Inject members of a DisconnectedActivity from that activity's bindings.
 */
package app.common;

import com.sylazo.vpn.ui.DisconnectedActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

/**
 * Injects a DisconnectedActivity; SecondaryBaseActivity casts its generated component to this type.
 */
@EntryPoint
@InstallIn(ActivityComponent.class)
public interface DisconnectedActivityInjector {
    void inject(DisconnectedActivity disconnectedActivity);
}
