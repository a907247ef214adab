/*
 * Shows the connected-state screen. It inflates the data-binding layout and hands it the view
 * model, a formatted status text and a country object built from intent extras. It then paints
 * both buttons and the status label with one four-colour gradient and plays a slide-in animation.
 * The view model drives navigation through two observed events: goBackEvent leads to the animated
 * back exit, and shareEvent sends the stored configuration's updateLink. Because onPause finishes
 * the activity, any departure closes this screen instead of leaving it in the back stack,
 * including opening the share target.
 */
package com.sylazo.vpn.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import androidx.activity.viewModels

import dagger.hilt.android.AndroidEntryPoint

import com.sylazo.vpn.R
import app.main.ConnectedViewModel
import com.sylazo.vpn.databinding.ConnectedBinding

import com.google.gson.Gson
import com.sylazo.vpn.dto.ConfigurationResponse
import com.sylazo.vpn.dto.VpnConfig
import com.sylazo.vpn.util.StatusFormatter

@AndroidEntryPoint
class ConnectedActivity : BaseActivity() {

    /**
     * Provided by the viewModels delegate under Hilt; shareConfig also reads its prefs store.
     */
    private val viewModel: ConnectedViewModel by viewModels()
    private lateinit var binding: ConnectedBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ConnectedBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.viewModel = viewModel

        // styling
        styleFilledButton(binding.buttonPositive)
        styleOutlinedButton(binding.buttonNegative)
        applyGradientText(binding.status)

        // متن وضعیت
        binding.statusText = StatusFormatter.format(binding.status.text.toString())

        // آبجکت کشور
        binding.country = VpnConfig.Country(
            intent.getStringExtra("location"),
            intent.getStringExtra("persianLocation"),
            "",
            intent.getStringExtra("flagLink")
        )

        // شنودگرها
        viewModel.goBackEvent.observe(this, ::goBack)
        viewModel.shareEvent.observe(this, ::shareConfig)

        startEntryAnimation()


    }

    override fun onPause() {
        super.onPause()
        // Finishing on every pause means leaving the app or opening the share sheet both end this
        // screen.
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the default transition after back navigation: no enter animation for the
        // revealed screen, pull_out_to_bottom for this one.
        overridePendingTransition(
            0,
            com.sylazo.vpn.R.anim.pull_out_to_bottom
        )
    }

    /**
     * The event's boolean payload is ignored; any emission navigates back.
     */
    private fun goBack(aBoolean: Boolean) = onBackPressed()

    private fun shareConfig(aBoolean: Boolean) {
        // The stored configuration JSON is parsed again on each share, and its updateLink becomes
        // the shared text (none while no configuration is stored).
        val json = viewModel.prefs.getString("pref_configuration", "")
        val update = Gson().fromJson(json, ConfigurationResponse::class.java)

        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareMessage))
            putExtra(Intent.EXTRA_TEXT, update?.updateLink)
            type = "text/plain"
        }
        // Started without a chooser; the pause this causes finishes the activity.
        startActivity(intent)
    }

    // --------------------
    // Styling / Animation
    // --------------------

    private fun applyGradientText(textView: TextView) {
        val colors = intArrayOf(
            0xFF00287A.toInt(),
            0xFF0D68C1.toInt(),
            0xFF9C02D8.toInt(),
            0xFFFF07CD.toInt()
        )
        // The shader runs diagonally from (0, 0) to (measured text width, text size). For example,
        // a 200px-wide label at 48px size spreads the four colours over a 200×48 box, and CLAMP
        // holds the end colours beyond it. The width is measured only once, here.
        val gradient = LinearGradient(
            0f,
            0f,
            textView.paint.measureText(textView.text.toString()),
            textView.textSize,
            colors,
            null,
            Shader.TileMode.CLAMP
        )
        // Putting the shader on the paint colours the glyphs themselves; invalidate redraws them
        // with it.
        textView.paint.shader = gradient
        textView.invalidate()
    }

    private fun styleOutlinedButton(button: Button) {
        val colors = intArrayOf(
            0xFF00287A.toInt(), // آبی تیره
            0xFF0D68C1.toInt(), // آبی
            0xFF9C02D8.toInt(), // بنفش
            0xFFFF07CD.toInt()  // صورتی
        )

        // حاشیه گرادینتی
        val gradientBorder = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            colors
        ).apply {
            setStroke(6, Color.TRANSPARENT)
            cornerRadius = 40f
        }

        // داخل سفید
        val innerFill = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 36f
        }

        // Layer 1, the white fill, is inset 6px on every side of the gradient in layer 0, so a 6px
        // gradient ring shows around it.
        val layerDrawable = LayerDrawable(arrayOf(gradientBorder, innerFill)).apply {
            setLayerInset(1, 6, 6, 6, 6)
        }

        // With a null mask, the grey ripple is bounded by the layered shape itself.
        val ripple = RippleDrawable(
            ColorStateList.valueOf(0xFFE0E0E0.toInt()), // دایره طوسی موقع کلیک
            layerDrawable,
            null
        )

        button.background = ripple
        button.setTextColor(Color.BLACK)
    }

    /**
     * Solid variant: a top-left to bottom-right gradient fills the whole button, with a white
     * ripple and white text.
     */
    private fun styleFilledButton(button: Button) {
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                0xFF00287A.toInt(), // آبی تیره
                0xFF0D68C1.toInt(), // آبی
                0xFF9C02D8.toInt(), // بنفش
                0xFFFF07CD.toInt()  // صورتی
            )
        ).apply {
            cornerRadius = 40f
        }

        val ripple = RippleDrawable(
            ColorStateList.valueOf(Color.WHITE), // دایره سفید موقع کلیک
            gradient,
            null
        )

        button.background = ripple
        button.setTextColor(Color.WHITE)
    }


    private fun startEntryAnimation() {
        val slideInFade = AnimationUtils.loadAnimation(this, com.sylazo.vpn.R.anim.slide_in_fade)
        binding.root.startAnimation(slideInFade)
    }
}
