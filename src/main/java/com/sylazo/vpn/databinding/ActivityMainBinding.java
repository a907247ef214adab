/*
 * Gives typed access to the twenty-nine views of the activity_main layout under a FrameLayout
 * root. inflate builds the tree without attaching it, optionally adds it to a parent, and hands it
 * to bind. bind looks up every id below the root in a fixed order, then either builds the binding
 * in one constructor call or throws, naming the first id it could not find. All fields are final
 * and set once, so a binding stays tied to the tree it was bound to and must be recreated for a
 * new one.
 */
package com.sylazo.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.sylazo.vpn.R;

/**
 * View binding of {@code R.layout.activity_main}, written as the view-binding generator would write it.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, typed as FrameLayout rather than View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout bannerLayout;

  @NonNull
  public final ImageView circleCountry;

  @NonNull
  public final Button connectButton;

  /**
   * connectedLayout and disconnectedLayout are separate views; the binding shows or hides neither
   * of them.
   */
  @NonNull
  public final LinearLayout connectedLayout;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final Button disconnectButton;

  @NonNull
  public final LinearLayout disconnectedLayout;

  @NonNull
  public final ShimmerFrameLayout flagLoader;

  @NonNull
  public final Button infoButton;

  @NonNull
  public final ImageView ivArrow;

  @NonNull
  public final ImageView ivPower;

  @NonNull
  public final ImageView ivRingInner;

  @NonNull
  public final ImageView ivRingOuter;

  @NonNull
  public final ImageView ivStatus;

  /**
   * This binding sets no adapter or layout manager on the list; it only holds the reference.
   */
  @NonNull
  public final RecyclerView rvServers;

  @NonNull
  public final LinearLayout serverCard;

  @NonNull
  public final FrameLayout serverDetailContainer;

  @NonNull
  public final ImageView serverIcon;

  @NonNull
  public final Button serversButton;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final TextView tvConnectState;

  @NonNull
  public final TextView tvCountryName;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvServerHint;

  @NonNull
  public final TextView tvServerTitle;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTapToConnect;

  /**
   * The binding never writes text here; this and the other TextViews hold whatever the layout set
   * until callers change them.
   */
  @NonNull
  public final TextView tvTimer;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind; it stores the references and checks nothing,
   * relying on bind to pass only non-null views.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout bannerLayout, @NonNull ImageView circleCountry, @NonNull Button connectButton, @NonNull LinearLayout connectedLayout, @NonNull FrameLayout container, @NonNull Button disconnectButton, @NonNull LinearLayout disconnectedLayout, @NonNull ShimmerFrameLayout flagLoader, @NonNull Button infoButton, @NonNull ImageView ivArrow, @NonNull ImageView ivPower, @NonNull ImageView ivRingInner, @NonNull ImageView ivRingOuter, @NonNull ImageView ivStatus, @NonNull RecyclerView rvServers, @NonNull LinearLayout serverCard, @NonNull FrameLayout serverDetailContainer, @NonNull ImageView serverIcon, @NonNull Button serversButton, @NonNull Button shareButton, @NonNull TextView tvConnectState, @NonNull TextView tvCountryName, @NonNull TextView tvDescription, @NonNull TextView tvServerHint, @NonNull TextView tvServerTitle, @NonNull TextView tvStatus, @NonNull TextView tvTapToConnect, @NonNull TextView tvTimer, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bannerLayout = bannerLayout;
    this.circleCountry = circleCountry;
    this.connectButton = connectButton;
    this.connectedLayout = connectedLayout;
    this.container = container;
    this.disconnectButton = disconnectButton;
    this.disconnectedLayout = disconnectedLayout;
    this.flagLoader = flagLoader;
    this.infoButton = infoButton;
    this.ivArrow = ivArrow;
    this.ivPower = ivPower;
    this.ivRingInner = ivRingInner;
    this.ivRingOuter = ivRingOuter;
    this.ivStatus = ivStatus;
    this.rvServers = rvServers;
    this.serverCard = serverCard;
    this.serverDetailContainer = serverDetailContainer;
    this.serverIcon = serverIcon;
    this.serversButton = serversButton;
    this.shareButton = shareButton;
    this.tvConnectState = tvConnectState;
    this.tvCountryName = tvCountryName;
    this.tvDescription = tvDescription;
    this.tvServerHint = tvServerHint;
    this.tvServerTitle = tvServerTitle;
    this.tvStatus = tvStatus;
    this.tvTapToConnect = tvTapToConnect;
    this.tvTimer = tvTimer;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not resolved against a container, and the
    // tree stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below: with true, inflate would
    // return the parent, and bind would search the parent's children instead of the layout's.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view throws, naming the id that was not found.
    int id;
    // Each step assigns id before its lookup, so when a break leaves the block, id still holds the
    // one that failed; for example, if ivPower is absent, the ten lookups before it succeed and
    // the exception names ivPower.
    missingId: {
      id = R.id.bannerLayout;
      // findChildViewById searches only the descendants of rootView, never rootView itself, and
      // returns null when rootView is not a ViewGroup; for a duplicate id it returns the match in
      // the earliest child subtree.
      FrameLayout bannerLayout = ViewBindings.findChildViewById(rootView, id);
      if (bannerLayout == null) {
        break missingId;
      }

      id = R.id.circleCountry;
      ImageView circleCountry = ViewBindings.findChildViewById(rootView, id);
      if (circleCountry == null) {
        break missingId;
      }

      id = R.id.connectButton;
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.connectedLayout;
      LinearLayout connectedLayout = ViewBindings.findChildViewById(rootView, id);
      if (connectedLayout == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.disconnectButton;
      Button disconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (disconnectButton == null) {
        break missingId;
      }

      id = R.id.disconnectedLayout;
      LinearLayout disconnectedLayout = ViewBindings.findChildViewById(rootView, id);
      if (disconnectedLayout == null) {
        break missingId;
      }

      // The result is cast to the declared type, so a view with this id that is not a
      // ShimmerFrameLayout throws ClassCastException here instead of reaching the missing-view
      // error.
      id = R.id.flagLoader;
      ShimmerFrameLayout flagLoader = ViewBindings.findChildViewById(rootView, id);
      if (flagLoader == null) {
        break missingId;
      }

      id = R.id.infoButton;
      Button infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.ivArrow;
      ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivArrow == null) {
        break missingId;
      }

      id = R.id.ivPower;
      ImageView ivPower = ViewBindings.findChildViewById(rootView, id);
      if (ivPower == null) {
        break missingId;
      }

      id = R.id.ivRingInner;
      ImageView ivRingInner = ViewBindings.findChildViewById(rootView, id);
      if (ivRingInner == null) {
        break missingId;
      }

      id = R.id.ivRingOuter;
      ImageView ivRingOuter = ViewBindings.findChildViewById(rootView, id);
      if (ivRingOuter == null) {
        break missingId;
      }

      id = R.id.ivStatus;
      ImageView ivStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivStatus == null) {
        break missingId;
      }

      // Lookups reach any depth, so moving a view deeper in the layout leaves this code unchanged
      // as long as its id stays the same.
      id = R.id.rvServers;
      RecyclerView rvServers = ViewBindings.findChildViewById(rootView, id);
      if (rvServers == null) {
        break missingId;
      }

      id = R.id.serverCard;
      LinearLayout serverCard = ViewBindings.findChildViewById(rootView, id);
      if (serverCard == null) {
        break missingId;
      }

      id = R.id.serverDetailContainer;
      FrameLayout serverDetailContainer = ViewBindings.findChildViewById(rootView, id);
      if (serverDetailContainer == null) {
        break missingId;
      }

      id = R.id.serverIcon;
      ImageView serverIcon = ViewBindings.findChildViewById(rootView, id);
      if (serverIcon == null) {
        break missingId;
      }

      id = R.id.serversButton;
      Button serversButton = ViewBindings.findChildViewById(rootView, id);
      if (serversButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.tvConnectState;
      TextView tvConnectState = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectState == null) {
        break missingId;
      }

      id = R.id.tvCountryName;
      TextView tvCountryName = ViewBindings.findChildViewById(rootView, id);
      if (tvCountryName == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvServerHint;
      TextView tvServerHint = ViewBindings.findChildViewById(rootView, id);
      if (tvServerHint == null) {
        break missingId;
      }

      id = R.id.tvServerTitle;
      TextView tvServerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvServerTitle == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTapToConnect;
      TextView tvTapToConnect = ViewBindings.findChildViewById(rootView, id);
      if (tvTapToConnect == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      // This is the last lookup; passing it means all twenty-nine views were found.
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here even though every lookup succeeded.
      return new ActivityMainBinding((FrameLayout) rootView, bannerLayout, circleCountry, connectButton, connectedLayout, container, disconnectButton, disconnectedLayout, flagLoader, infoButton, ivArrow, ivPower, ivRingInner, ivRingOuter, ivStatus, rvServers, serverCard, serverDetailContainer, serverIcon, serversButton, shareButton, tvConnectState, tvCountryName, tvDescription, tvServerHint, tvServerTitle, tvStatus, tvTapToConnect, tvTimer, tvTitle);
    }
    // Reached only through a break; getResourceName gives the qualified package:id/name form of
    // the failed id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a missing view surfaces at bind time rather than later, when a field is
    // used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
