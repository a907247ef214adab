/*
 * Binds the splash layout, a progress bar, two text views and a video view, to one view model
 * variable. setViewModel stores the model, raises the single dirty bit and asks for a rebind.
 * executeBindings only clears that bit, so the views change only through their public fields. No
 * listeners are attached, and nothing here reads the stored model except its getter.
 */
package com.sylazo.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.main.SplashViewModel;
import com.sylazo.vpn.BR;
import com.sylazo.vpn.R;

/**
 * Data binding of {@code R.layout.splash}, written as the data-binding compiler would write it.
 * The splash screen sets every view itself; the view model is held but shows nothing.
 */
public class SplashBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final VideoView videoView;

  @Nullable
  private SplashViewModel mViewModel;

  // flag 0 (0x1L): viewModel
  private long mDirtyFlags = -1L;

  protected SplashBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The last super argument is 0, in line with onFieldChange, which never reacts to a field
    // change.
    super(bindingComponent, root, 0);
    this.progressBar = root.findViewById(R.id.progressBar);
    this.progressText = root.findViewById(R.id.progressText);
    this.statusText = root.findViewById(R.id.statusText);
    this.videoView = root.findViewById(R.id.videoView);
    // setRootTag lets the library map the root view back to this binding; invalidateAll then
    // leaves one rebind pending, which only clears the bit.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x1 is the only bit in use, so invalidating everything means marking just the view model.
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      // True after construction or any setViewModel call, until executeBindings runs.
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    // Only BR.viewModel is accepted; any other id returns false, and a value of the wrong type
    // throws ClassCastException at the cast.
    if (BR.viewModel == variableId) {
      setViewModel((SplashViewModel) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable SplashViewModel viewModel) {
    this.mViewModel = viewModel;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    // Observers of this binding hear about the new model before the rebind runs.
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Nullable
  public SplashViewModel getViewModel() {
    return mViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // No view shows a view-model value.
    synchronized (this) {
      // Clearing the mask is what lets hasPendingBindings return false once a rebind has run.
      mDirtyFlags = 0;
    }
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // inflateInternal inflates the layout and returns the binding the library builds for it, which
    // runs the constructor above.
    return ViewDataBinding.inflateInternal(inflater, R.layout.splash, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
