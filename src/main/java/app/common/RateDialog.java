/*
 * Shows a non-cancelable rating prompt from the dialog_rate layout and can open this app's store
 * listing. show() wires the positive and negative buttons to the caller's callbacks, each followed
 * by dismissal of the stored dialog, and styles them like the other dialogs. openStore() is
 * separate from show(), and callers decide when to use it. Unlike the other two dialogs, show()
 * leaves the window width at its default and only clears the background.
 */
package app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.sylazo.vpn.R;

import kotlin.jvm.functions.Function0;

public final class RateDialog {
    private final Context context;
    /**
     * Written by show(); both button handlers read it to dismiss, and before show() it is null, so
     * they skip dismissal.
     */
    private AlertDialog dialog;

    public RateDialog(Context context) {
	this.context = context;
    }

    /**
     * Outlined style: a 6-pixel inset white layer over a gradient rounded rectangle, with black
     * text and a ripple.
     */
    private final void styleCancelButton(Button btn) {
	GradientDrawable outer = new GradientDrawable(
	    GradientDrawable.Orientation.LEFT_RIGHT,
	    new int[]{-16766854, -15898431, -6552872, -63539}
	);
	outer.setStroke(6, Color.TRANSPARENT);
	outer.setCornerRadius(40.0f);
	GradientDrawable inner = new GradientDrawable();
	inner.setCornerRadius(36.0f);
	inner.setColor(Color.WHITE);

	LayerDrawable finalDrawable = new LayerDrawable(new GradientDrawable[]{outer, inner});
	finalDrawable.setLayerInset(1, 6, 6, 6, 6);
	btn.setBackground(
	    new RippleDrawable(ColorStateList.valueOf(-2039584), finalDrawable, null)
	);
	btn.setTextColor(Color.BLACK);
    }

    /**
     * Filled style: a diagonal gradient with radius 40, white text and a white ripple.
     */
    private final void styleOkButton(Button btn) {
	GradientDrawable grad = new GradientDrawable(
	    GradientDrawable.Orientation.TL_BR,
	    new int[]{-16766854, -15898431, -6552872, -63539}
	);
	grad.setCornerRadius(40.0f);
	btn.setBackground(
	    new RippleDrawable(ColorStateList.valueOf(Color.WHITE), grad, null)
	);
	btn.setTextColor(Color.WHITE);
    }

    /**
     * Runs the positive callback, then dismisses; a throwing callback leaves the dialog showing.
     */
    private static final void onPositiveButtonClick(Function0 onPositiveClick, RateDialog owner, View it) {
	onPositiveClick.invoke();
	Dialog current = owner.dialog;
	if (current != null) {
	    current.dismiss();
	}

    }

    private static final void onNegativeButtonClick(Function0 onNegativeClick, RateDialog owner, View it) {
	onNegativeClick.invoke();
	Dialog current = owner.dialog;
	if (current != null) {
	    current.dismiss();
	}

    }

    public final void openStore() {
	String packageName = this.context.getPackageName();
	Uri uri = Uri.parse("market://details?id=" + packageName);
	Intent intent = new Intent(Intent.ACTION_VIEW, uri);

	// resolveActivity returns null when no installed activity accepts the market: link; only then
	// is the fallback tried.
	if (intent.resolveActivity(this.context.getPackageManager()) != null) {
	    this.context.startActivity(intent);
	    return;
	}

	// No store app can handle the market link, so open the web page instead
	uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
	intent = new Intent(Intent.ACTION_VIEW, uri);
	this.context.startActivity(intent);
    }

    /**
     * The positive callback is bound to okButton and the negative one to cancelButton.
     */
    public final void show(Function0 onPositiveClick, Function0 onNegativeClick) {
	View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_rate, null);
	AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
	builder.setView(view);
	view.findViewById(R.id.okButton).setOnClickListener((clicked) -> {
	    onPositiveButtonClick(onPositiveClick, this, clicked);
	});
	view.findViewById(R.id.cancelButton).setOnClickListener((clicked) -> {
	    onNegativeButtonClick(onNegativeClick, this, clicked);
	});
	Button button = view.findViewById(R.id.okButton);
	this.styleOkButton(button);
	button = view.findViewById(R.id.cancelButton);
	this.styleCancelButton(button);
	// Back presses and outside taps are ignored, so the user leaves through one of the two
	// buttons.
	this.dialog = builder.setCancelable(false).show();
	AlertDialog shown = this.dialog;
	Window window;
	if (shown != null && (window = shown.getWindow()) != null) {
	    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

    }
}
