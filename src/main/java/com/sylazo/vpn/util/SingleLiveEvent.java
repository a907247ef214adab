package com.sylazo.vpn.util;

import runtime.Checks;
import runtime.ConstructorMarker;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData that hands each value to an observer at most once. n raises the pending flag, and the
 * first delivery after it clears the flag.
 */
public final class SingleLiveEvent extends MutableLiveData {
    public static final Companion Companion = new Companion(null);
    private final AtomicBoolean pendingFlag = new AtomicBoolean(false);

    // Delivers the value only once per set.
    private static final void dispatchPending(SingleLiveEvent event, Observer observer, Object value) {
        if (event.pendingFlag.compareAndSet(true, false)) {
            observer.onChanged(value);
        }
    }

    @Override
    public void observe(LifecycleOwner owner, final Observer observer) {
        Checks.checkParameterNotNull(owner, "owner");
        Checks.checkParameterNotNull(observer, "observer");
        if (g()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }
        // The caller's observer is wrapped so that every delivery goes through dispatchPending and
        // never reaches it directly.
        super.observe(owner, new Observer() {
            @Override
            public final void onChanged(Object value) {
                SingleLiveEvent.dispatchPending(SingleLiveEvent.this, observer, value);
            }
        });
    }

    @Override
    public void n(Object value) {
        // The flag is set before the value is handed on, so any dispatch reached from super.n
        // finds it already true.
        pendingFlag.set(true);
        super.n(value);
    }

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
