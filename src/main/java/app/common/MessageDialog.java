/*
 * Builds and shows a non-cancelable dialog from the dialog_message layout, with a title, a
 * description and two buttons whose labels can be replaced. show() inflates the view, wires each
 * button to the caller's callback followed by dismissal, styles the buttons, then shows the dialog
 * and widens its window. The dialog field is written by show() and read by both click handlers, so
 * show() must run before a click can dismiss anything.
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
import android.widget.TextView;

import com.sylazo.vpn.R;

import kotlin.jvm.functions.Function0;

public final class MessageDialog {
    private final Context context;
    private final String title;
    private final String okText;
    private final String cancelText;
    private final String description;
    /**
     * Null until show() runs; each show() replaces it, so the handlers dismiss the most recently
     * shown dialog.
     */
    private AlertDialog dialog;

    public MessageDialog(Context context, String title, String description, String okText, String cancelText) {
	this.context = context;
	this.title = title;
	this.description = description;
	this.okText = okText;
	this.cancelText = cancelText;
    }

    /**
     * Gives the outlined look: a gradient rounded rectangle (radius 40) sits under a white one
     * (radius 36) that is inset 6 pixels on every side, so only a 6-pixel gradient ring shows
     * around a white face with black text.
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
     * Gives the filled look: the same gradient stops run diagonally from top-left to bottom-right,
     * with white text and a white ripple.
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
     * The callback runs before dismissal, so if it throws, the dialog stays open.
     */
    private static final void onOkButtonClick(Function0 onOkClick, MessageDialog owner, View it) {
	onOkClick.invoke();
	Dialog current = owner.dialog;
	if (current != null) {
	    current.dismiss();
	}

    }

    private static final void onCancelButtonClick(Function0 onCancelClick, MessageDialog owner, View it) {
	onCancelClick.invoke();
	Dialog current = owner.dialog;
	if (current != null) {
	    current.dismiss();
	}

    }

    /**
     * Both callbacks are Kotlin Function0 values invoked with no arguments; every call inflates a
     * fresh view and builds a new dialog.
     */
    public final void show(Function0 onOkClick, Function0 onCancelClick) {
	View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_message, null);
	AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
	builder.setView(view);
	((TextView)view.findViewById(R.id.titleText)).setText(this.title);
	((TextView)view.findViewById(R.id.descriptionText)).setText(this.description);
	// Button labels are only replaced when custom texts were given
	String label = this.okText;
	// Null and "" both count as not given, so passing "" keeps the label from the layout.
	if (label != null && label.length() != 0) {
	    ((Button)view.findViewById(R.id.okButton)).setText(this.okText);
	}

	label = this.cancelText;
	if (label != null && label.length() != 0) {
	    ((Button)view.findViewById(R.id.cancelButton)).setText(this.cancelText);
	}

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
	// Back presses and outside taps do not close the dialog; the two buttons are how the user
	// leaves it.
	this.dialog = builder.setCancelable(false).show();
	AlertDialog shown = this.dialog;
	Window window;
	if (shown != null && (window = shown.getWindow()) != null) {
	    // Clearing the default window background leaves only the inflated view drawn.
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

	// Width becomes 85% of the display width in pixels, truncated: a 1080-pixel-wide display gives
	// (int)918.0 = 918.
	if (params != null) {
	    params.width = (int)(this.context.getResources().getDisplayMetrics().widthPixels * 0.85);
	}

	current = this.dialog;
	if (current != null) {
	    window = current.getWindow();
	    if (window != null) {
		// The changed params take effect only once they are written back to the window.
		window.setAttributes(params);
	    }

	}
    }
}
