package com.sylazo.vpn.ui;

import app.common.MainActivityInjector;
import app.common.SplashActivityInjector;

import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of SplashActivity and MainActivity: injects through the injector interface of the
 * concrete screen.
 */
public abstract class BaseActivity2 extends BaseActivity {
    @Override
    void injectScreen(Object component) {
        if (this instanceof MainActivity) {
            ((MainActivityInjector) component).inject(UnsafeCasts.<MainActivity>unsafeCast(this));
        } else {
            ((SplashActivityInjector) component).inject(UnsafeCasts.<SplashActivity>unsafeCast(this));
        }
    }
}
