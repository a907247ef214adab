package app.common;

import com.sylazo.vpn.ui.SplashActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

/**
 * Callback that receives the SplashActivity to act on.
 */
@EntryPoint
@InstallIn(ActivityComponent.class)
public interface SplashCallback {
    void apply(SplashActivity activity);
}
