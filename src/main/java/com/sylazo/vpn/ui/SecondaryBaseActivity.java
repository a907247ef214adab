package com.sylazo.vpn.ui;

import app.common.DisconnectedCallback;

import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of DisconnectedActivity: injects through DisconnectedCallback.
 */
public abstract class SecondaryBaseActivity extends BaseActivity {
    @Override
    void injectScreen(Object component) {
        ((DisconnectedCallback) component).inject(UnsafeCasts.<DisconnectedActivity>unsafeCast(this));
    }
}
