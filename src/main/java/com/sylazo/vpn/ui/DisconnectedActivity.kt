/*
 * Shows the disconnected-state screen, following the same pattern as the connected screen but
 * built on SecondaryBaseActivity. It binds the view model, paints the two buttons with the shared
 * four-colour gradient, plays the slide-in animation and then subscribes to the view model's back
 * and share events. goBackEvent ends in the animated back exit, and shareEvent sends the stored
 * updateLink as plain text. onPause finishes the activity, so leaving it for any reason closes it,
 * the share target included.
 */
package com.sylazo.vpn.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.Button

import androidx.activity.viewModels

import dagger.hilt.android.AndroidEntryPoint

import com.sylazo.vpn.R
import app.main.DisconnectedViewModel
import com.sylazo.vpn.databinding.DisconnectedBinding

import com.google.gson.Gson
import com.sylazo.vpn.dto.ConfigurationResponse

@AndroidEntryPoint
class DisconnectedActivity : SecondaryBaseActivity() {

    /**
     * Provided by the viewModels delegate under Hilt; shareConfig reads its prefs.
     */
    private val viewModel: DisconnectedViewModel by viewModels()
    private lateinit var binding: DisconnectedBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DisconnectedBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.viewModel = viewModel
        styleOutlinedButton(binding.buttonNegative)
        // استایل دکمهٔ گرادیانی (مطابق اکتیویتی اتصال)
        styleFilledButton(binding.buttonPositive)

        // انیمیشن والد
        startEntryAnimation()
        // Subscribes last, after the views are bound and styled, so the handlers find binding
        // ready.
        observeState()
    }

    override fun onPause() {
        super.onPause()
        // Finishing on every pause keeps this screen out of the back stack.
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // On exit, pull_out_to_bottom plays for this screen, with no enter animation for the
        // screen underneath.
        overridePendingTransition(
            0,
            com.sylazo.vpn.R.anim.pull_out_to_bottom
        )
    }

    private fun styleOutlinedButton(button: Button) {
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                0xFF00287A.toInt(), // آبی تیره
                0xFF0D68C1.toInt(), // آبی
                0xFF9C02D8.toInt(), // بنفش
                0xFFFF07CD.toInt()  // صورتی
            )
        ).apply {
            setStroke(6, Color.TRANSPARENT)
            cornerRadius = 40f
        }
        val inner = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 36f
        }
        // The white layer sits 6px inside the gradient on every side, leaving a 6px gradient
        // border. The grey ripple has no mask, so it is bounded by this layered shape.
        val layer = LayerDrawable(arrayOf(gradient, inner)).apply {
            setLayerInset(1, 6, 6, 6, 6)
        }
        val ripple = RippleDrawable(ColorStateList.valueOf(0xFFE0E0E0.toInt()), layer, null)
        button.background = ripple
        button.setTextColor(Color.BLACK)
    }

    private fun styleFilledButton(button: Button) {
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                0xFF00287A.toInt(), // آبی تیره
                0xFF0D68C1.toInt(), // آبی
                0xFF9C02D8.toInt(), // بنفش
                0xFFFF07CD.toInt()  // صورتی
            )
        ).apply { cornerRadius = 40f }
        val ripple = RippleDrawable(ColorStateList.valueOf(Color.WHITE), gradient, null)
        button.background = ripple
        button.setTextColor(Color.WHITE)
    }

    private fun observeState() {
        // رویدادهای Back/Share
        viewModel.goBackEvent.observe(this, ::goBack)
        viewModel.shareEvent.observe(this, ::shareConfig)
    }

    /**
     * Ignores the event's value; every emission goes back.
     */
    private fun goBack(aBoolean: Boolean) = onBackPressed()

    private fun shareConfig(aBoolean: Boolean) {
        val json = viewModel.prefs.getString("pref_configuration", "")
        // The stored configuration's updateLink, if one is stored, is what gets shared as plain text.
        val update = Gson().fromJson(json, ConfigurationResponse::class.java)
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareMessage))
            putExtra(Intent.EXTRA_TEXT, update?.updateLink)
            type = "text/plain"
        }
        // Launched without a chooser; the pause this causes finishes this screen.
        startActivity(intent)
    }

    private fun startEntryAnimation() {
        val slideInFade = AnimationUtils.loadAnimation(this, com.sylazo.vpn.R.anim.slide_in_fade)
        binding.root.startAnimation(slideInFade)
    }
}
