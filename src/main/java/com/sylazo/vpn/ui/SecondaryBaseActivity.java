package com.sylazo.vpn.ui;

import app.common.DisconnectedActivityInjector;

import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of DisconnectedActivity: injects through DisconnectedActivityInjector.
 */
public abstract class SecondaryBaseActivity extends BaseActivity {
    @Override
    void injectScreen(Object component) {
        ((DisconnectedActivityInjector) component).inject(UnsafeCasts.<DisconnectedActivity>unsafeCast(this));
    }
}
