/*
 * Shows a fixed-layout dialog whose OK path decides at click time between calling back directly
 * and launching the consent screen through a one-off registry launcher. The launcher is registered
 * just before launch and unregistered in its own result handler, so each consent request leaves
 * nothing registered behind.
 */
package components

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.VpnService
import android.view.LayoutInflater
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.sylazo.vpn.R

/**
 * Explains why the VPN permission is needed. OK opens the system VPN consent and runs the callback
 * once the user has answered it (at once when the permission is already held), so the caller can
 * check the permission again there. Cancel only closes the dialog.
 */
class VpnPermissionDialog(private val activity: ComponentActivity) {

    fun show(callback: () -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ok_cancel, null)
        // Not cancelable, so back presses and outside taps do nothing; only the two buttons close
        // it.
        val dialog = AlertDialog.Builder(activity).setView(view).setCancelable(false).create()
        view.findViewById<View>(R.id.okButton).setOnClickListener {
            dialog.dismiss()
            // Checked at the click rather than at show, so a grant made in the meantime skips the
            // system screen.
            val consent = VpnService.prepare(activity)
            if (consent == null) callback() else requestConsent(consent, callback)
        }
        view.findViewById<View>(R.id.cancelButton).setOnClickListener { dialog.dismiss() }
        dialog.show()
        // A transparent window background lets the layout's own shape show, as in the other dialogs.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun requestConsent(consent: Intent, callback: () -> Unit) {
        // The dialog opens after the activity has started, too late for registerForActivityResult,
        // so the launcher is registered on the registry directly and removes itself on the result.
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = activity.activityResultRegistry.register(
            "vpn_permission_dialog",
            ActivityResultContracts.StartActivityForResult()
        ) {
            launcher.unregister()
            // The result code is not read, so declining the prompt runs the callback too.
            callback()
        }
        launcher.launch(consent)
    }
}
