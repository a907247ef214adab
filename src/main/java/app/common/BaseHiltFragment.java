package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.V_2;

import componentmanager.FragmentComponents;
import contextfix.ContextFix;
import injection.Casts;
import injection.Checks;
import injection.ComponentHolder;
import viewmodelfactory.FragmentFactories;

/**
 * Lazily builds a component and a wrapped context. Injection runs once, on the first onAttach.
 */
public abstract class BaseHiltFragment extends androidx.fragment.app.o_2 implements ComponentHolder {
    private ContextWrapper componentContext;
    private boolean contextChecked;
    /**
     * This is volatile so the double-checked lock in getComponentManager publishes a fully built
     * manager.
     */
    private volatile FragmentComponents componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    BaseHiltFragment() {
    }

    /**
     * The wrapper is built once; later calls keep the first one even if the base context changes.
     */
    private void initializeComponentContext() {
        if (this.componentContext == null) {
            this.componentContext = FragmentComponents.wrapContext(super.getContext(), this);
            this.contextChecked = ContextFix.isEnabled(super.getContext());
        }
    }

    @Override
    public LayoutInflater A0(Bundle savedInstanceState) {
        LayoutInflater inflater = super.A0(savedInstanceState);
        // Views inflated through this inflater get a context from FragmentComponents instead of
        // the bare one.
        return inflater.cloneInContext(FragmentComponents.wrapInflaterContext(inflater, this));
    }

    public final FragmentComponents getComponentManager() {
        // Double-checked locking means only the first caller under the lock creates the manager.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    protected FragmentComponents createComponentManager() {
        return new FragmentComponents(this);
    }

    protected void inject() {
        // Both onAttach overloads call this method; the flag limits injection to a single run.
        if (!this.injected) {
            this.injected = true;
            ((ServerDetailFragmentInjector) generatedComponent()).inject((ServerDetailFragment) Casts.cast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().component();
    }

    @Override
    public V_2.c_2 g() {
        return FragmentFactories.wrap(this, super.g());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // A repeat attach must be to the same activity the wrapper was built from; otherwise
        // checkState fails.
        Checks.checkState(contextWrapper == null || FragmentComponents.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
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
        // contextChecked becomes true only after the wrapper exists, so in that case the stored
        // wrapper is returned even once the base context is gone.
        if (super.getContext() == null && !this.contextChecked) {
            return null;
        }
        initializeComponentContext();
        return this.componentContext;
    }
}
