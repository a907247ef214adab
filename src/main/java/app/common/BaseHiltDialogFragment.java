/*
 * Hilt base for a fragment that ServerSelectFragment code is injected into. On attach it wraps the
 * host context through FragmentComponentManager and then injects members once. Injection asks
 * componentManager for the generated component, which is built lazily under a lock. The component
 * is cast to the ComponentInjector entry point and given this instance cast to
 * ServerSelectFragment. getContext and onGetLayoutInflater both return Hilt-wrapped contexts. The
 * view-model factory is delegated to Hilt's fragment factory.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class BaseHiltDialogFragment extends androidx.fragment.app.Fragment implements GeneratedComponentManagerHolder {
    /**
     * Null until the first attach or getContext with a base context, then kept; a later
     * onAttach(Activity) compares its activity against this wrapper.
     */
    private ContextWrapper componentContext;
    private boolean disableGetContextFix;
    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();
    /**
     * The androidx onAttach(Context) calls onAttach(Activity), so both overrides run inject on one
     * attach; this flag makes the second call a no-op.
     */
    private boolean injected = false;

    BaseHiltDialogFragment() {
    }

    /**
     * Reads super.getContext(), because calling the overridden getContext here would re-enter this
     * method.
     */
    private void initializeComponentContext() {
        if (this.componentContext == null) {
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Views inflated through this inflater get a context from FragmentComponentManager instead of
        // the bare one.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    /**
     * Double-checked locking builds the manager once even when threads race.
     */
    public FragmentComponentManager componentManager() {
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    protected void inject() {
        if (!this.injected) {
            // Set before injecting, so an injection that throws is not retried on the next attach.
            this.injected = true;
            ((ComponentInjector) generatedComponent()).inject((ServerSelectFragment) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // The first attach passes because the wrapper is null; a later attach passes only with the
        // same activity, otherwise IllegalStateException.
        Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }

    @Override
    public Context getContext() {
        // Only when Hilt's FragmentGetContextFix is disabled is the stored wrapper returned
        // without a base context (after detach); otherwise null.
        if (super.getContext() == null && !this.disableGetContextFix) {
            return null;
        }
        // Builds the wrapper here too, so getContext works before onAttach once a base context
        // exists.
        initializeComponentContext();
        return this.componentContext;
    }
}
