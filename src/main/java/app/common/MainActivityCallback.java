package app.common;

import com.sylazo.vpn.ui.MainActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

/**
 * Callback that receives the MainActivity to act on.
 */
@EntryPoint
@InstallIn(ActivityComponent.class)
public interface MainActivityCallback {
    void apply(MainActivity activity);
}
