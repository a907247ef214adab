/*
 * Shows a non-cancelable feedback alert inflated from dialog_feedback, with gradient-styled like
 * and dislike buttons. show wires each button to a caller callback, styles the buttons, shows the
 * dialog and makes the window background transparent. Each click handler runs its callback and
 * then dismisses the dialog stored in the field. dismiss lets callers close that same dialog. A
 * second show replaces the stored reference, so later dismiss calls reach only the newest dialog.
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
import android.widget.Button;

import kotlin.jvm.functions.Function0;
import com.sylazo.vpn.R;

public final class FeedbackDialog {
    /**
     * Null until show is called; each show overwrites it.
     */
    private AlertDialog dialog;
    private final Context context;

    public FeedbackDialog(Context context) {
        this.context = context;
    }

    private final void styleSecondaryButton(Button button) {
        // Outer layer carrying four fixed gradient stops, with a transparent 6px stroke.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-16766854, -15898431, -6552872, -63539});
        gradientDrawable.setStroke(6, Color.TRANSPARENT);
        gradientDrawable.setCornerRadius(40.0f);
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setCornerRadius(36.0f);
        gradientDrawable2.setColor(Color.WHITE);
        LayerDrawable layerDrawable = new LayerDrawable(new GradientDrawable[]{gradientDrawable, gradientDrawable2});
        // Insetting the white layer 6px on every side leaves a 6px ring of gradient visible as a
        // border around it.
        layerDrawable.setLayerInset(1, 6, 6, 6, 6);
        // With a null mask, the ripple has no separate mask layer; the layered drawable is its
        // content.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(-2039584), layerDrawable, null));
        button.setTextColor(Color.BLACK);
    }

    private final void stylePrimaryButton(Button button) {
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-16766854, -15898431, -6552872, -63539});
        gradientDrawable.setCornerRadius(40.0f);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.WHITE), gradientDrawable, null));
        button.setTextColor(Color.WHITE);
    }

    private static final void onLikeClicked(Function0 onLikeClick, FeedbackDialog feedbackDialog, View view) {
        // The callback runs before dismiss, so it still sees the dialog open; if it dismisses the
        // dialog itself, the dismiss below repeats on a closed dialog.
        onLikeClick.invoke();
        Dialog dialog = feedbackDialog.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static final void onDislikeClicked(Function0 onDislikeClick, FeedbackDialog feedbackDialog, View view) {
        onDislikeClick.invoke();
        Dialog dialog = feedbackDialog.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Closes the dialog when it is showing; MainActivity calls this from the like callback.
     */
    public final void dismiss() {
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void show(Function0 onLikeClick, Function0 onDislikeClick) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_feedback, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(view);
        // The lambdas read the dialog field when clicked, and it is assigned by show below before
        // any click can arrive.
        view.findViewById(R.id.buttonPositive).setOnClickListener(clicked -> onLikeClicked(onLikeClick, this, clicked));
        view.findViewById(R.id.buttonNegative).setOnClickListener(clicked -> onDislikeClicked(onDislikeClick, this, clicked));
        stylePrimaryButton(view.findViewById(R.id.buttonPositive));
        styleSecondaryButton(view.findViewById(R.id.buttonNegative));
        // Not cancelable, so back presses and outside taps leave it open; only the buttons or
        // dismiss close it.
        this.dialog = builder.setCancelable(false).show();
        Window window = null;
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            window = alertDialog.getWindow();
        }
        if (window == null) {
            return;
        }
        // Clearing the window background leaves only the inflated layout drawn, not the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
