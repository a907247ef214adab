package com.sylazo.vpn.ui;

import app.common.MainActivityCallback;
import app.common.SplashCallback;

import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of SplashActivity and MainActivity: injects through the injector interface of the
 * concrete screen.
 */
public abstract class BaseActivity2 extends BaseActivity {
    @Override
    void injectScreen(Object component) {
        if (this instanceof MainActivity) {
            ((MainActivityCallback) component).apply(UnsafeCasts.<MainActivity>unsafeCast(this));
        } else {
            ((SplashCallback) component).apply(UnsafeCasts.<SplashActivity>unsafeCast(this));
        }
    }
}
