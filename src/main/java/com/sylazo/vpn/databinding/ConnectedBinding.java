/*
 * Binds the connected screen to three variables: a view model, a status string and a country. Each
 * setter stores its value, raises its own bit in a shared dirty mask and asks for a rebind. Later,
 * executeBindings takes and clears that mask under the lock and rewrites only the text views whose
 * bits are set. The constructor looks up the views, attaches the button listeners and marks every
 * bit dirty, so the first rebind fills both texts even when no setter has run. The view model is
 * never drawn; it is only read when a button is tapped.
 */
package com.sylazo.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.main.ConnectedViewModel;
import com.sylazo.vpn.BR;
import com.sylazo.vpn.R;
import com.sylazo.vpn.dto.VpnConfig;

/**
 * Data binding of {@code R.layout.connected}, written as the data-binding compiler would write it:
 * {@code status} shows {@code statusText}, {@code countryText} the country's name, and the two
 * buttons call {@code viewModel.onShare()} / {@code viewModel.onBack()}.
 */
public class ConnectedBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonNegative;

  @NonNull
  public final Button buttonPositive;

  @NonNull
  public final TextView countryText;

  @NonNull
  public final TextView status;

  @Nullable
  private ConnectedViewModel mViewModel;

  @Nullable
  private String mStatusText;

  /**
   * Only the country's name reaches the screen; the object itself is kept so the getter can return
   * it.
   */
  @Nullable
  private VpnConfig.Country mCountry;

  // flag 0 (0x1L): viewModel
  // flag 1 (0x2L): statusText
  // flag 2 (0x4L): country
  private long mDirtyFlags = -1L;

  /**
   * The last super argument is 0, in line with onFieldChange below, which never reacts to a field
   * change.
   */
  protected ConnectedBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0);
    // The results are stored without a null check, so the layout must hold all four ids; a missing
    // button makes the listener setup below throw NullPointerException.
    this.buttonNegative = root.findViewById(R.id.buttonNegative);
    this.buttonPositive = root.findViewById(R.id.buttonPositive);
    this.countryText = root.findViewById(R.id.countryText);
    this.status = root.findViewById(R.id.status);
    // The listeners read the view model when clicked, so they work before the first rebind.
    this.buttonPositive.setOnClickListener(v -> {
      // Copying the field into a local once means a setViewModel(null) racing with the tap cannot
      // null it between the check and the call.
      ConnectedViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.onShare();
      }
    });
    this.buttonNegative.setOnClickListener(v -> {
      ConnectedViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.onBack();
      }
    });
    // setRootTag lets the library map the root view back to this binding; invalidateAll then marks
    // every variable dirty for the first rebind.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x7 is bits 0, 1 and 2 together: viewModel, statusText and country.
      mDirtyFlags = 0x7L;
    }
    // requestRebind schedules executeBindings for later instead of running it on the spot.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Unknown ids return false so a generic caller can tell the variable has no slot here; a value
    // of the wrong type throws ClassCastException at the cast.
    boolean variableSet = true;
    if (BR.viewModel == variableId) {
      setViewModel((ConnectedViewModel) variable);
    } else if (BR.statusText == variableId) {
      setStatusText((String) variable);
    } else if (BR.country == variableId) {
      setCountry((VpnConfig.Country) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable ConnectedViewModel viewModel) {
    // The field is written before the bit is raised, so the rebind that sees the bit also sees the
    // new value.
    this.mViewModel = viewModel;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Nullable
  public ConnectedViewModel getViewModel() {
    return mViewModel;
  }

  public void setStatusText(@Nullable String statusText) {
    this.mStatusText = statusText;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.statusText);
    super.requestRebind();
  }

  @Nullable
  public String getStatusText() {
    return mStatusText;
  }

  public void setCountry(@Nullable VpnConfig.Country country) {
    this.mCountry = country;
    synchronized (this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.country);
    super.requestRebind();
  }

  @Nullable
  public VpnConfig.Country getCountry() {
    return mCountry;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      // Taking and clearing the mask in one locked step means a setter that runs while the views
      // are being updated raises its bit in the fresh mask and gets its own rebind, instead of
      // having its change lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Bit 0x1 (viewModel) is never tested, so a change to the view model alone leaves every view
    // untouched.
    if ((dirtyFlags & 0x2L) != 0) {
      this.status.setText(mStatusText);
    }
    if ((dirtyFlags & 0x4L) != 0) {
      VpnConfig.Country country = mCountry;
      // A null country blanks the text instead of throwing; setCountry(null) leaves countryText
      // empty after the next rebind.
      this.countryText.setText(country != null ? country.getCountryName() : null);
    }
  }

  @NonNull
  public static ConnectedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // inflateInternal inflates the layout and returns the binding the library builds for it, which
    // runs the constructor above.
    return ViewDataBinding.inflateInternal(inflater, R.layout.connected, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
