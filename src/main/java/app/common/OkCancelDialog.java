/*
 * Shows a fixed dialog_ok_cancel layout as a non-cancelable dialog with two styled buttons. Each
 * button runs the caller's callback and then dismisses the dialog that show() stored. After
 * showing, the window background is cleared and the width is set to 85% of the display. Because
 * the dialog field is assigned only in show(), a handler that runs before show() has nothing to
 * dismiss.
 */
package app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.sylazo.vpn.R;

import kotlin.jvm.functions.Function0;

public final class OkCancelDialog {
    private final Context context;
    /**
     * Assigned by show() and read by both click handlers to dismiss the dialog.
     */
    private AlertDialog dialog;

    public OkCancelDialog(Context context) {
	this.context = context;
    }

    /**
     * Outlined style: a white rounded layer inset 6 pixels over a gradient layer, which leaves a
     * thin gradient border.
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
     * Filled style: a diagonal gradient with radius 40 and white text.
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
     * The callback runs first; an exception from it skips the dismiss.
     */
    private static final void onOkButtonClick(Function0 onOkClick, OkCancelDialog owner, View it) {
	onOkClick.invoke();
	Dialog current = owner.dialog;
	if (current != null) {
	    current.dismiss();
	}

    }

    private static final void onCancelButtonClick(Function0 onCancelClick, OkCancelDialog owner, View it) {
	onCancelClick.invoke();
	Dialog current = owner.dialog;
	if (current != null) {
	    current.dismiss();
	}
    }

    /**
     * Labels and texts come entirely from the layout; only the listeners and the styling are
     * applied here.
     */
    public final void show(Function0 onOkClick, Function0 onCancelClick) {
	View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_ok_cancel, null);
	AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
	builder.setView(view);
	view.findViewById(R.id.okButton).setOnClickListener((clicked) -> {
	    onOkButtonClick(onOkClick, this, clicked);
	});
	view.findViewById(R.id.cancelButton).setOnClickListener((clicked) -> {
	    onCancelButtonClick(onCancelClick, this, clicked);
	});
	Button button = view.findViewById(R.id.okButton);
	this.styleOkButton(button);
	button = view.findViewById(R.id.cancelButton);
	this.styleCancelButton(button);
	// setCancelable(false) ignores back presses and outside taps, so the buttons are the way to
	// close it.
	this.dialog = builder.setCancelable(false).show();
	AlertDialog shown = this.dialog;
	Window window;
	if (shown != null && (window = shown.getWindow()) != null) {
	    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	WindowManager.LayoutParams params = null;
	Dialog current = this.dialog;
	if (current != null) {
	    window = current.getWindow();
	    if (window != null) {
		params = window.getAttributes();
	    }
	}

	// For example, a 720-pixel-wide display gives (int)612.0 = 612 pixels.
	if (params != null) {
	    params.width = (int)(this.context.getResources().getDisplayMetrics().widthPixels * 0.85);
	}

	current = this.dialog;
	if (current != null) {
	    window = current.getWindow();
	    if (window != null) {
		window.setAttributes(params);
	    }

	}
    }
}
