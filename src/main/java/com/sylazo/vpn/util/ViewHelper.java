package com.sylazo.vpn.util;

import imageload.ComponentSet;
import imageload.ImageClient;

import decoders.ImageFormatDecoder;

import runtime.Checks;

import imagerequest.CacheMode;
import imagerequest.LoadFailure;
import imagerequest.LoadRequest;
import imagerequest.LoadSuccess;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

public final class ViewHelper {
    public static final ViewHelper INSTANCE = new ViewHelper();

    private ViewHelper() {
    }

    /**
     * true maps to 0 (VISIBLE) and false to 8 (GONE), so a hidden view also gives up its layout
     * space.
     */
    public static final void setViewVisible(View view, boolean z) {
        int i;
        Checks.checkParameterNotNull(view, "view");
        if (z) {
            i = 0;
        } else {
            i = 8;
        }
        view.setVisibility(i);
    }

    /**
     * Does nothing when the URL is null or empty. It also does nothing when shimmerFrameLayout is
     * null, so an image is only loaded when a shimmer placeholder is supplied.
     */
    public static final void loadImage(ImageView imageView, String str, final ShimmerFrameLayout shimmerFrameLayout) {
        Checks.checkParameterNotNull(imageView, "view");

        if (str != null && str.length() != 0) {
            if (shimmerFrameLayout == null) {
                return;
            }
            // The placeholder is shown before the request is queued and hidden only in onSuccess.
            // After an error or a cancel it stays visible.
            shimmerFrameLayout.c();
            shimmerFrameLayout.setVisibility(0);
            Context loaderContext = imageView.getContext();
            Checks.checkValueNotNull(loaderContext, "getContext(...)");
            // A new loader is built on every call, with memory and disk caching both enabled.
            ImageClient loader = new ImageClient.Builder(loaderContext).memoryCachePolicy(CacheMode.ENABLED).diskCachePolicy(CacheMode.ENABLED).components(new ComponentSet.Builder().add(new ImageFormatDecoder.Factory(false, 1, null)).build()).build();
            Context context = imageView.getContext();
            Checks.checkValueNotNull(context, "getContext(...)");
            loader.enqueue(new LoadRequest.Builder(context).data(str).target(imageView).listener(new LoadRequest.Listener() {
                @Override
                public void onError(LoadRequest request, LoadFailure failure) {
                }

                @Override
                public void onStart(LoadRequest request) {
                }

                @Override
                public void onCancel(LoadRequest request) {
                }

                @Override
                public void onSuccess(LoadRequest request, LoadSuccess success) {
                    shimmerFrameLayout.d();
                    shimmerFrameLayout.setVisibility(8);
                }
            }).build());
        }
    }
}
