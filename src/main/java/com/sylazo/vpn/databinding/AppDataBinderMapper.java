/*
 * Picks the binding class for a layout purely by comparing the layout id against six known
 * layouts, then passes the component and root view to that binding's constructor. Any other id,
 * the multi-view variant, and every tag or BR-name lookup report nothing.
 */
package com.sylazo.vpn.databinding;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sylazo.vpn.R;

/**
 * The app module's binder mapper (what the data-binding compiler generates as the module's
 * {@code DataBinderMapperImpl}): it maps each data-binding layout to its binding class, so that
 * {@code DataBindingUtil.inflate}/{@code bind} and the bindings' own {@code inflate} find them.
 * The layouts are plain XML without binding tags, so the layout id alone decides.
 */
public class AppDataBinderMapper extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.connected) {
      return new ConnectedBinding(component, view);
    } else if (layoutId == R.layout.disconnected) {
      return new DisconnectedBinding(component, view);
    } else if (layoutId == R.layout.splash) {
      return new SplashBinding(component, view);
    } else if (layoutId == R.layout.fragment_server_select) {
      return new FragmentServerSelectBinding(component, view);
    } else if (layoutId == R.layout.server_detail) {
      return new ServerDetailBinding(component, view);
    } else if (layoutId == R.layout.item_server) {
      // item_server is bound by ItemBinder, whose name does not follow its layout name as the
      // others do.
      return new ItemBinder(component, view);
    }
    // Null tells the caller this mapper has no binding for the id.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // No layout here has a merge root, so no binding spans several views.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Zero is answered for every tag, so no layout is resolved by tag.
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
