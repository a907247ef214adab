/*
 * Binds the server-picker screen: a back button, a progress bar, a search field and a RecyclerView
 * of servers. It tracks two variables, a view model and an adapter, each with its own bit in a
 * shared dirty mask. executeBindings acts only on the adapter bit and hands the adapter to the
 * list. The view model is read only by the back button's listener, at tap time. The progress bar
 * and search field are only exposed through public fields; this class never changes them.
 */
package com.sylazo.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.main.ServerListViewModel;
import com.sylazo.vpn.BR;
import com.sylazo.vpn.R;
import com.sylazo.vpn.util.ServerListAdapter;

/**
 * Data binding of {@code R.layout.fragment_server_select}, written as the data-binding compiler
 * would write it: {@code rvServers} shows {@code adapter} in a vertical list, and
 * {@code backButton} calls {@code viewModel.onBack()}.
 */
public class FragmentServerSelectBinding extends ViewDataBinding {
  @NonNull
  public final Button backButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvServers;

  @NonNull
  public final EditText searchEdit;

  @Nullable
  private ServerListViewModel mViewModel;

  @Nullable
  private ServerListAdapter mAdapter;

  // flag 0 (0x1L): viewModel
  // flag 1 (0x2L): adapter
  private long mDirtyFlags = -1L;

  protected FragmentServerSelectBinding(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // The last super argument is 0, in line with onFieldChange, which never reacts to a field
    // change.
    super(bindingComponent, root, 0);
    this.backButton = root.findViewById(R.id.backButton);
    this.progressBar = root.findViewById(R.id.progressBar);
    this.rvServers = root.findViewById(R.id.rvServers);
    this.searchEdit = root.findViewById(R.id.searchEdit);
    // The layout manager is set once here, before any adapter, so rows can be laid out as soon as
    // executeBindings calls setAdapter.
    this.rvServers.setLayoutManager(new LinearLayoutManager(root.getContext()));
    // The listener reads the view model when clicked, so it works before the first rebind.
    this.backButton.setOnClickListener(v -> {
      // The local copy keeps a racing setViewModel(null) from nulling the value between the check
      // and the call.
      ServerListViewModel viewModel = mViewModel;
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
      // 0x3 is the viewModel and adapter bits, so the first rebind passes the current adapter to
      // the list, or null if none was set.
      mDirtyFlags = 0x3L;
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
    // Unknown ids return false; a value of the wrong type throws ClassCastException at the cast.
    boolean variableSet = true;
    if (BR.viewModel == variableId) {
      setViewModel((ServerListViewModel) variable);
    } else if (BR.adapter == variableId) {
      setAdapter((ServerListAdapter) variable);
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

  public void setAdapter(@Nullable ServerListAdapter adapter) {
    // Setting the same adapter again still raises the bit, so the next rebind calls
    // rvServers.setAdapter with it once more.
    this.mAdapter = adapter;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.adapter);
    super.requestRebind();
  }

  @Nullable
  public ServerListAdapter getAdapter() {
    return mAdapter;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      // Taking and clearing the mask under the lock means a setter that runs during the view
      // update gets its own rebind instead of losing its bit.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Only the adapter bit (0x2) is tested, so a view-model change alone touches no view; a null
    // adapter removes the list's current one.
    if ((dirtyFlags & 0x2L) != 0) {
      this.rvServers.setAdapter(mAdapter);
    }
  }

  @NonNull
  public static FragmentServerSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServerSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // inflateInternal inflates the layout and returns the binding the library builds for it, which
    // runs the constructor above.
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_server_select, root,
        attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
