package com.sylazo.vpn.util;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData that hands each value to an observer at most once. setValue raises the flag, and the
 * first delivery after it clears the flag.
 */
public final class SingleLiveEvent<T> extends MutableLiveData<T> {
    public static final Companion Companion = new Companion(null);
    private final AtomicBoolean pendingFlag = new AtomicBoolean(false);

    // Delivers the value only once per set.
    private static final void dispatchPending(SingleLiveEvent event, Observer observer, Object value) {
        if (event.pendingFlag.compareAndSet(true, false)) {
            observer.onChanged(value);
        }
    }

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(observer, "observer");
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }
        // The caller's observer is wrapped so that every delivery goes through dispatchPending and
        // never reaches it directly.
        super.observe(owner, new Observer<T>() {
            @Override
            public final void onChanged(T value) {
                SingleLiveEvent.dispatchPending(SingleLiveEvent.this, observer, value);
            }
        });
    }

    @Override
    public void setValue(T value) {
        // The flag is set before the value is handed on, so a dispatch reached from super.setValue
        // finds it already true.
        pendingFlag.set(true);
        super.setValue(value);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
