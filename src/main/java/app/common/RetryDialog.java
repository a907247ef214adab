/*
 * Shows a non-cancelable retry alert from dialog_retry with one gradient-styled button. A click
 * runs the caller's callback and then dismisses the dialog. After showing, the window background
 * is cleared and the width is set to 85% of the screen.
 */
package app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import kotlin.jvm.functions.Function0;
import com.sylazo.vpn.R;

public final class RetryDialog {
    private AlertDialog dialog;
    private final Context context;

    public RetryDialog(Context context) {
        this.context = context;
    }

    private final void styleButton(Button button) {
        // Same four-stop diagonal gradient and 40px corners as the primary button in
        // FeedbackDialog.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-16766854, -15898431, -6552872, -63539});
        gradientDrawable.setCornerRadius(40.0f);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.WHITE), gradientDrawable, null));
        button.setTextColor(Color.WHITE);
    }

    private static final void onRetryClicked(Function0 onRetryClick, RetryDialog retryDialog, View view) {
        // The callback runs first, so a retry it starts begins while the dialog is still showing.
        onRetryClick.invoke();
        Dialog dialog = retryDialog.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void show(Function0 onRetryClick) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_retry, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(view);
        view.findViewById(R.id.buttonPositive).setOnClickListener(clicked -> onRetryClicked(onRetryClick, this, clicked));
        styleButton(view.findViewById(R.id.buttonPositive));
        // The dialog stays open until the button is pressed, because cancelling is disabled.
        this.dialog = builder.setCancelable(false).show();
        Window window = null;
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null && (window = alertDialog.getWindow()) != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Dialog dialog = this.dialog;
        WindowManager.LayoutParams attributes = (dialog == null || (window = dialog.getWindow()) == null) ? null : window.getAttributes();
        if (attributes != null) {
            // Truncates to whole pixels; a 1080px-wide display gives (int) 918.0 = 918.
            attributes.width = (int) (this.context.getResources().getDisplayMetrics().widthPixels * 0.85d);
        }
        Dialog dialog2 = this.dialog;
        if (dialog2 != null && (window = dialog2.getWindow()) != null) {
            // Width edits reach the window only through setAttributes; when the window is null,
            // attributes is null and this is skipped.
            window.setAttributes(attributes);
        }
    }
}
