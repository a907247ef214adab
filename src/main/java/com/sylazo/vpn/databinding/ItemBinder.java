/*
 * Binds one row of the server list to five variables: an index, a title, a count, a server item
 * and a view model. Each setter stores its value, raises its own bit in a shared dirty mask and
 * asks for a rebind. executeBindings looks only at the item bit, then sets the location text and
 * the row's background colour. The index and view model are read by the row's click listener at
 * tap time, so changing them needs no view update. None of the five variables has a getter here.
 */
package com.sylazo.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Data binding of {@code R.layout.item_server} (one row of the server picker), written as the
 * data-binding compiler would write it. {@code location} shows the item's location, the row's
 * background marks the selected item, and a tap on the row calls
 * {@code viewModel.onSelect(index)}. {@code title} and {@code count} are held for the row; no view
 * shows them.
 */
public class ItemBinder extends ViewDataBinding {
  @NonNull
  public final TextView location;

  /**
   * This is the position passed to onSelect; it stays 0 until setIndex runs, so a tap before that
   * reports row 0.
   */
  private int mIndex;

  @Nullable
  private String mTitle;

  private int mCount;

  @Nullable
  private SelectiveServerResponse.SelectiveServerResponseItem mItem;

  @Nullable
  private ServerListViewModel mViewModel;

  // flag 0 (0x1L): index
  // flag 1 (0x2L): title
  // flag 2 (0x4L): count
  // flag 3 (0x8L): item
  // flag 4 (0x10L): viewModel
  private long mDirtyFlags = -1L;

  protected ItemBinder(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0);
    // location is the only child looked up; the click listener goes on the root, so the whole row
    // is the tap target.
    this.location = root.findViewById(R.id.location);
    // The listener reads the view model and the index when clicked, so a recycled row reports the
    // position it shows now.
    root.setOnClickListener(v -> {
      // Both fields are read at tap time, and the view model is copied to a local so a racing
      // setViewModel(null) cannot null it between the check and the call.
      ServerListViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.onSelect(mIndex);
      }
    });
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x1f is the five low bits, one per variable, from index (0x1) to viewModel (0x10).
      mDirtyFlags = 0x1fL;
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
    if (BR.index == variableId) {
      // The Integer casts unbox, so passing null for index or count throws NullPointerException.
      setIndex((Integer) variable);
    } else if (BR.title == variableId) {
      setTitle((String) variable);
    } else if (BR.count == variableId) {
      setCount((Integer) variable);
    } else if (BR.item == variableId) {
      setItem((SelectiveServerResponse.SelectiveServerResponseItem) variable);
    } else if (BR.viewModel == variableId) {
      setViewModel((ServerListViewModel) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * Every setter raises its bit even when the value is unchanged, and each one asks for a rebind.
   */
  public void setIndex(int index) {
    this.mIndex = index;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.index);
    super.requestRebind();
  }

  public void setTitle(@Nullable String title) {
    this.mTitle = title;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.title);
    super.requestRebind();
  }

  public void setCount(int count) {
    this.mCount = count;
    synchronized (this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.count);
    super.requestRebind();
  }

  public void setItem(@Nullable SelectiveServerResponse.SelectiveServerResponseItem item) {
    this.mItem = item;
    synchronized (this) {
      mDirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(BR.item);
    super.requestRebind();
  }

  public void setViewModel(@Nullable ServerListViewModel viewModel) {
    this.mViewModel = viewModel;
    synchronized (this) {
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Only the item bit triggers view work. A change in an item's selected state is therefore
    // repainted only after setItem runs again, even with the same object.
    if ((dirtyFlags & 0x8L) != 0) {
      SelectiveServerResponse.SelectiveServerResponseItem item = mItem;
      // A null item counts as unselected: the location is blanked and the row gets bg_server.
      boolean selected = item != null && item.getSelected();
      this.location.setText(item != null ? item.getLocation() : null);
      // The colour is resolved through the root view's resources, so it follows the row's current
      // configuration.
      getRoot().setBackgroundColor(getColorFromResource(getRoot(),
          selected ? R.color.bg_selected_server : R.color.bg_server));
    }
  }

  @NonNull
  public static ItemBinder inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBinder inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // inflateInternal inflates the layout and returns the binding the library builds for it, which
    // runs the constructor above.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_server, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
