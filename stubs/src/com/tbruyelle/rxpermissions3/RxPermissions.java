// Stand-in for com.tbruyelle.rxpermissions3.RxPermissions (the RxPermissions library is not served by the
// package registry, so it can't be had here). request() emits true at once when every asked permission is
// already granted; otherwise it asks the system for them through the activity's result registry and emits
// true only when every one was granted.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.core.Observable;

/**
 * The library also offers requestEach, ensure and isGranted, and asks through a headless fragment;
 * this stub has only request(), which asks through the activity result registry.
 */
public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            // An empty permission list emits true here, where the library throws
            // IllegalArgumentException.
            boolean granted = true;
            for (String permission : permissions) {
                granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
            launcher.set(activity.getActivityResultRegistry().register("rx_permissions",
                    new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> results) -> {
                        launcher.get().unregister();
                        emitter.onNext(results.size() == permissions.length && !results.containsValue(false));
                        emitter.onComplete();
                    }));
            launcher.get().launch(permissions);
        });
    }
}
