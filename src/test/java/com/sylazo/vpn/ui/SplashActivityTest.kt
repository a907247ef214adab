package com.sylazo.vpn.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.sylazo.vpn.AngApplication
import com.sylazo.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun startShowsProgressAndAsksForVpnPermission() {
        assertTrue(RuntimeEnvironment.getApplication() is AngApplication)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val progressBar = splash.findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertTrue(splash.findViewById<TextView>(R.id.progressText).text.endsWith("%"))

        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<View>(R.id.okButton))
    }
}
