/*
 * Checks that the rate and update prompts appear only on the resumes of home that reviews and
 * optionalUpdatePopups list. home() starts the backend with edited data and opens home through
 * startHomeThroughSplash, keeping the backend for tearDown; home's first resume has already run
 * when it returns. Each later resume is a pause and resume of the controller. prompt() then waits
 * 800 ms, past the prompts' 500 ms delay, and returns the last dialog still showing, or null.
 */
package com.sylazo.vpn.rows

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.sylazo.vpn.Host
import com.sylazo.vpn.R
import com.sylazo.vpn.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The configuration's `reviews` / `optionalUpdatePopups` name the resumes of home that show the rate / update prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class ResumePromptsTest {
    /**
     * Nullable because a test may fail before home() sets it; tearDown stops it only if it is set.
     */
    private var backend: BackendServer? = null

    @After
    fun tearDown() {
        backend?.stop()
    }

    /** Home after the splash, with the backend serving its data with the changes (old text to new); its first resume has run. */
    private fun home(vararg changes: Pair<String, String>): ActivityController<MainActivity> {
        val (server, controller) = startHomeThroughSplash(Host.dataWith(*changes))
        backend = server
        return controller
    }

    /** The dialog showing once the prompts' 500 ms delay has passed, if any. */
    private fun prompt(): Dialog? {
        // Looper time past the 500 ms delay, so a due prompt is already showing when the dialogs
        // are read.
        Host.run(800)
        return ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
    }

    private fun resume(home: ActivityController<MainActivity>): Dialog? {
        home.pause().resume()
        return prompt()
    }

    @Test
    fun ratePromptOnItsResumeOpensFeedback() {
        // With reviews [2], the opening resume shows nothing, the second shows the rate prompt,
        // and after feedback a third shows nothing.
        val home = home("\"reviews\": []" to "\"reviews\": [2]")
        assertNull(prompt())
        val rate = resume(home)!!
        // The rate prompt is told apart from the update prompt by having an OK button but no
        // titleText.
        assertTrue(rate.findViewById<View>(R.id.okButton) != null && rate.findViewById<View>(R.id.titleText) == null)
        rate.findViewById<View>(R.id.okButton).performClick()
        assertFalse(rate.isShowing)
        // OK on the rate prompt leads to the feedback dialog.
        val feedback = prompt()!!
        feedback.findViewById<View>(R.id.buttonPositive).performClick()
        assertFalse(feedback.isShowing)
        assertNull(resume(home))
    }

    @Test
    fun updatePromptOnItsResumeOpensItsLink() {
        // optionalUpdatePopups [3], together with optionalUpdate true and a changed link, makes
        // the opening resume and the second show nothing and the third show the update prompt.
        val home = home(
            "\"optionalUpdate\": false" to "\"optionalUpdate\": true",
            "\"optionalUpdateLink\": \"https://play.google.com/store/apps/details?id=com.sylazo.vpn\"" to
                "\"optionalUpdateLink\": \"https://example.com/sylazo-update\"",
            "\"optionalUpdatePopups\": []" to "\"optionalUpdatePopups\": [3]"
        )
        assertNull(prompt())
        assertNull(resume(home))
        val update = resume(home)!!
        assertEquals("New version available", update.findViewById<TextView>(R.id.titleText).text)
        update.findViewById<View>(R.id.okButton).performClick()
        assertFalse(update.isShowing)
        // OK opens the update link in an ACTION_VIEW intent.
        val opened = shadowOf(home.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/sylazo-update", opened.dataString)
        assertNull(resume(home))
    }
}
