/*
 * Binds the disconnected screen's two buttons to a view model. setViewModel stores the model,
 * raises the single dirty bit and asks for a rebind. executeBindings only clears the mask, since
 * no view displays anything from the model. The constructor looks up both buttons and attaches
 * listeners that do nothing while the model is null. It then marks the binding dirty, so a first
 * rebind is always pending after construction.
 */
package com.sylazo.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.main.DisconnectedViewModel;
import com.sylazo.vpn.BR;
import com.sylazo.vpn.R;

/**
 * Data binding of {@code R.layout.disconnected}, written as the data-binding compiler would write
 * it: the two buttons call {@code viewModel.onShare()} / {@code viewModel.onBack()}.
 */
public class DisconnectedBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonNegative;

  @NonNull
  public final Button buttonPositive;

  @Nullable
  private DisconnectedViewModel mViewModel;

  // flag 0 (0x1L): viewModel
  private long mDirtyFlags = -1L;

  protected DisconnectedBinding(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // The last super argument is 0, in line with onFieldChange, which never reacts to a field
    // change.
    super(bindingComponent, root, 0);
    this.buttonNegative = root.findViewById(R.id.buttonNegative);
    this.buttonPositive = root.findViewById(R.id.buttonPositive);
    // The listeners read the view model when clicked, so they work before the first rebind.
    this.buttonPositive.setOnClickListener(v -> {
      // The local copy keeps a racing setViewModel(null) from turning the checked value into null
      // before onShare is called.
      DisconnectedViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.onShare();
      }
    });
    this.buttonNegative.setOnClickListener(v -> {
      DisconnectedViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.onBack();
      }
    });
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
      // True from construction, or from any setViewModel call, until the next executeBindings
      // clears the mask.
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Only BR.viewModel is accepted; any other id returns false and changes nothing.
    boolean variableSet = true;
    if (BR.viewModel == variableId) {
      setViewModel((DisconnectedViewModel) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable DisconnectedViewModel viewModel) {
    this.mViewModel = viewModel;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    // Observers of this binding hear about the new model before the rebind runs.
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Nullable
  public DisconnectedViewModel getViewModel() {
    return mViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // The view model is only reached through the click listeners; no view shows a value.
    synchronized (this) {
      // Clearing the mask is still needed: without it hasPendingBindings would stay true forever
      // after construction.
      mDirtyFlags = 0;
    }
  }

  @NonNull
  public static DisconnectedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DisconnectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // inflateInternal inflates the layout and returns the binding the library builds for it, which
    // runs the constructor above.
    return ViewDataBinding.inflateInternal(inflater, R.layout.disconnected, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
