/*
 * Wraps the main list row layout by view binding. The layout is a FrameLayout root with eight
 * children: five text views, two LinearLayouts and a menu button. inflate always inflates the
 * layout detached and adds the root to the parent only when asked. bind then looks up each child
 * in a fixed order and builds the object only when every one is found. Nothing is bound to data;
 * callers fill and wire the views through the public fields.
 */
package com.sylazo.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylazo.vpn.R;

/**
 * View binding of {@code R.layout.item_main}, written as the view-binding generator would write it.
 */
public final class ItemMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView addressText;

  @NonNull
  public final LinearLayout cardLayout;

  @NonNull
  public final TextView delay;

  @NonNull
  public final Button menuButton;

  @NonNull
  public final TextView remarks;

  @NonNull
  public final LinearLayout selectButton;

  @NonNull
  public final TextView subRemark;

  @NonNull
  public final TextView typeText;

  /**
   * The constructor is private, so bind is the only way to get an instance, and every field then
   * holds a view that was actually found.
   */
  private ItemMainBinding(@NonNull FrameLayout rootView, @NonNull TextView addressText, @NonNull LinearLayout cardLayout, @NonNull TextView delay, @NonNull Button menuButton, @NonNull TextView remarks, @NonNull LinearLayout selectButton, @NonNull TextView subRemark, @NonNull TextView typeText) {
    this.rootView = rootView;
    this.addressText = addressText;
    this.cardLayout = cardLayout;
    this.delay = delay;
    this.menuButton = menuButton;
    this.remarks = remarks;
    this.selectButton = selectButton;
    this.subRemark = subRemark;
    this.typeText = typeText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the row's own root for bind; with attachToParent true and a
    // null parent, addView throws.
    View root = inflater.inflate(R.layout.item_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMainBinding bind(@NonNull View rootView) {
    // A missing view throws, naming the id that was not found.
    int id;
    missingId: {
      // id is updated before each lookup, so when one fails the break leaves id naming that view.
      // For example, if only remarks is missing, the first four lookups succeed and the message
      // names the remarks id.
      id = R.id.addressText;
      TextView addressText = ViewBindings.findChildViewById(rootView, id);
      if (addressText == null) {
        break missingId;
      }

      id = R.id.cardLayout;
      LinearLayout cardLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardLayout == null) {
        break missingId;
      }

      id = R.id.delay;
      TextView delay = ViewBindings.findChildViewById(rootView, id);
      if (delay == null) {
        break missingId;
      }

      id = R.id.menuButton;
      Button menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.remarks;
      TextView remarks = ViewBindings.findChildViewById(rootView, id);
      if (remarks == null) {
        break missingId;
      }

      id = R.id.selectButton;
      LinearLayout selectButton = ViewBindings.findChildViewById(rootView, id);
      if (selectButton == null) {
        break missingId;
      }

      id = R.id.subRemark;
      TextView subRemark = ViewBindings.findChildViewById(rootView, id);
      if (subRemark == null) {
        break missingId;
      }

      id = R.id.typeText;
      TextView typeText = ViewBindings.findChildViewById(rootView, id);
      if (typeText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new ItemMainBinding((FrameLayout) rootView, addressText, cardLayout, delay, menuButton, remarks, selectButton, subRemark, typeText);
    }
    // Only the first missing id in lookup order is reported, even when several views are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
