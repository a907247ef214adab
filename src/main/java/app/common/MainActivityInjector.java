/*
 * A Hilt entry point in the activity component: inject fills the @Inject members of a MainActivity
 * from that activity's component.
 */
package app.common;

import com.sylazo.vpn.ui.MainActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

/**
 * Injects a MainActivity; BaseActivity2 casts its generated component to this type.
 */
@EntryPoint
@InstallIn(ActivityComponent.class)
public interface MainActivityInjector {
    void inject(MainActivity activity);
}
