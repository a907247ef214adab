/*
 * Binds the server detail screen to a view model, a right-to-left flag and a server item. Setters
 * store the value, raise a bit in a shared dirty mask and ask for a rebind. executeBindings takes
 * and clears the mask, then rewrites the location text whenever the flag bit or the item bit is
 * set, since the text depends on both. The view model is only read by the two button listeners at
 * tap time. descriptionText and watchAds are looked up and exposed but never written here.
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

import app.main.ServerListViewModel;
import com.sylazo.vpn.BR;
import com.sylazo.vpn.R;
import com.sylazo.vpn.dto.SelectiveServerResponse;

/**
 * Data binding of {@code R.layout.server_detail}, written as the data-binding compiler would write
 * it: {@code locationText} shows the item's location (its Persian name when {@code isRtl}),
 * {@code buttonPositive} calls {@code viewModel.onBack()} (the fragment then submits the choice and
 * closes the picker) and {@code buttonNegative} calls {@code viewModel.onPop()} (back to the list).
 * The description text stays the layout's own, since the fragment measures and styles it.
 */
public class ServerDetailBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonNegative;

  @NonNull
  public final Button buttonPositive;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView locationText;

  @NonNull
  public final TextView watchAds;

  @Nullable
  private ServerListViewModel mViewModel;

  /**
   * mIsRtl defaults to false, so until setIsRtl(true) runs the text comes from getLocation rather
   * than getPersianLocation.
   */
  private boolean mIsRtl;

  @Nullable
  private SelectiveServerResponse.SelectiveServerResponseItem mItem;

  // flag 0 (0x1L): viewModel
  // flag 1 (0x2L): isRtl
  // flag 2 (0x4L): item
  private long mDirtyFlags = -1L;

  protected ServerDetailBinding(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // The last super argument is 0, in line with onFieldChange, which never reacts to a field
    // change.
    super(bindingComponent, root, 0);
    this.buttonNegative = root.findViewById(R.id.buttonNegative);
    this.buttonPositive = root.findViewById(R.id.buttonPositive);
    this.descriptionText = root.findViewById(R.id.descriptionText);
    this.locationText = root.findViewById(R.id.locationText);
    this.watchAds = root.findViewById(R.id.watchAds);
    // The listeners read the view model when clicked, so they work before the first rebind.
    this.buttonPositive.setOnClickListener(v -> {
      // The local copy keeps a racing setViewModel(null) from nulling the value between the check
      // and the call; the negative button's listener does the same.
      ServerListViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.onBack();
      }
    });
    this.buttonNegative.setOnClickListener(v -> {
      ServerListViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.onPop();
      }
    });
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x7 marks viewModel, isRtl and item, so the first rebind always writes the location text,
      // blank when no item is set.
      mDirtyFlags = 0x7L;
    }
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
    boolean variableSet = true;
    if (BR.viewModel == variableId) {
      setViewModel((ServerListViewModel) variable);
    } else if (BR.isRtl == variableId) {
      // The Boolean cast unboxes, so passing null for isRtl throws NullPointerException.
      setIsRtl((Boolean) variable);
    } else if (BR.item == variableId) {
      setItem((SelectiveServerResponse.SelectiveServerResponseItem) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable ServerListViewModel viewModel) {
    this.mViewModel = viewModel;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Nullable
  public ServerListViewModel getViewModel() {
    return mViewModel;
  }

  public void setIsRtl(boolean isRtl) {
    // The flag is stored before its bit is raised, so the rebind that sees the bit reads the new
    // direction.
    this.mIsRtl = isRtl;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.isRtl);
    super.requestRebind();
  }

  public boolean getIsRtl() {
    return mIsRtl;
  }

  public void setItem(@Nullable SelectiveServerResponse.SelectiveServerResponseItem item) {
    this.mItem = item;
    synchronized (this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.item);
    super.requestRebind();
  }

  @Nullable
  public SelectiveServerResponse.SelectiveServerResponseItem getItem() {
    return mItem;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      // Taking and clearing the mask under the lock means a setter that runs during the update
      // gets its own rebind instead of losing its bit.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // 0x6 is isRtl (0x2) plus item (0x4). After setIsRtl(true) alone the mask is 0x2, and 0x2 &
    // 0x6 = 2, so the text is rebuilt from the stored item. After setViewModel alone the mask is
    // 0x1, and 0x1 & 0x6 = 0, so the text is skipped.
    if ((dirtyFlags & 0x6L) != 0) {
      SelectiveServerResponse.SelectiveServerResponseItem item = mItem;
      String location = null;
      if (item != null) {
        // A null item leaves location null, which clears the text view instead of throwing.
        location = mIsRtl ? item.getPersianLocation() : item.getLocation();
      }
      this.locationText.setText(location);
    }
  }

  @NonNull
  public static ServerDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // inflateInternal inflates the layout and returns the binding the library builds for it, which
    // runs the constructor above.
    return ViewDataBinding.inflateInternal(inflater, R.layout.server_detail, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
