/*
 * Static view helpers: one switches a view between VISIBLE and GONE, and the other loads a URL
 * into an ImageView with Coil while an optional shimmer placeholder runs. On each call, loadImage
 * builds a new ImageLoader with memory and disk caching and an SVG decoder. It then enqueues an
 * asynchronous request that targets the view. The shimmer is stopped and hidden only when the load
 * succeeds.
 */
package com.sylazo.vpn.util;

import coil.ComponentRegistry;
import coil.ImageLoader;

import coil.decode.SvgDecoder;

import kotlin.jvm.internal.Intrinsics;

import coil.request.CachePolicy;
import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

public final class ViewHelper {
    public static final ViewHelper INSTANCE = new ViewHelper();

    private ViewHelper() {
    }

    /**
     * false maps to GONE, not INVISIBLE, so a hidden view also gives up its layout space.
     */
    public static final void setViewVisible(View view, boolean visible) {
        int visibility;
        Intrinsics.checkNotNullParameter(view, "view");
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        view.setVisibility(visibility);
    }

    /**
     * Does nothing when the URL is null or empty. The shimmer placeholder may be null; the image
     * is loaded either way.
     */
    public static final void loadImage(ImageView imageView, String url, final ShimmerFrameLayout shimmerFrameLayout) {
        Intrinsics.checkNotNullParameter(imageView, "view");

        if (url != null && url.length() != 0) {
            // The shimmer is started and shown before the request, so it runs for the whole load.
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.startShimmer();
                shimmerFrameLayout.setVisibility(View.VISIBLE);
            }
            Context loaderContext = imageView.getContext();
            Intrinsics.checkNotNullExpressionValue(loaderContext, "getContext(...)");
            // The SVG decoder factory lets SVG URLs decode, which Coil's built-in decoders do not
            // handle.
            ImageLoader loader = new ImageLoader.Builder(loaderContext).memoryCachePolicy(CachePolicy.ENABLED).diskCachePolicy(CachePolicy.ENABLED).components(new ComponentRegistry.Builder().add(new SvgDecoder.Factory()).build()).build();
            Context context = imageView.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            // target(imageView) puts the decoded image into the view, and the listener only
            // manages the shimmer.
            loader.enqueue(new ImageRequest.Builder(context).data(url).target(imageView).listener(new ImageRequest.Listener() {
                // Error, start and cancel do nothing, so after a failed or cancelled load the
                // shimmer keeps running and stays visible.
                @Override
                public void onError(ImageRequest request, ErrorResult failure) {
                }

                @Override
                public void onStart(ImageRequest request) {
                }

                @Override
                public void onCancel(ImageRequest request) {
                }

                @Override
                public void onSuccess(ImageRequest request, SuccessResult success) {
                    if (shimmerFrameLayout != null) {
                        shimmerFrameLayout.stopShimmer();
                        shimmerFrameLayout.setVisibility(View.GONE);
                    }
                }
            }).build());
        }
    }
}
