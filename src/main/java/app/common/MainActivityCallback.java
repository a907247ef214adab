package app.common;

import com.sylazo.vpn.ui.MainActivity;

/**
 * Callback that receives the MainActivity to act on.
 */
public interface MainActivityCallback {
    void apply(MainActivity activity);
}
