/*
 * A Hilt entry point in the activity component: inject fills the @Inject members of a
 * SplashActivity from that activity's own component.
 */
package app.common;

import com.sylazo.vpn.ui.SplashActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

/**
 * Injects a SplashActivity; BaseActivity2 casts its generated component to this type.
 */
@EntryPoint
@InstallIn(ActivityComponent.class)
public interface SplashActivityInjector {
    void inject(SplashActivity activity);
}
