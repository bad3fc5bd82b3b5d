/*
 * Checks with Robolectric which screen EntryPointActivity opens. On the first launch it opens
 * onboarding, whose next button walks through the titles and labels and finally starts the camera;
 * later launches open the camera. A second test starts StandIn and expects an onboarding title
 * that differs from the bundled strings.
 */
package ru.gallavan.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.gallavan.app.onboarding.OnboardingActivity

@RunWith(RobolectricTestRunner::class)
class EntryPointActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Launches the app and gives the class name of the screen that it opens. */
    private fun launch(): String {
        Robolectric.buildActivity(EntryPointActivity::class.java).setup()
        var next: Intent? = null
        // The start may come after setup returns, so the test waits for a started activity and
        // keeps the first one it sees.
        waitUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!.component!!.className
    }

    private fun OnboardingActivity.title() = findViewById<TextView>(R.id.order_button_label).text.toString()
    private fun OnboardingActivity.button() = findViewById<TextView>(R.id.onboardingNextButtonText).text.toString()

    @Test
    fun firstLaunchWalksOnboardingToTheCameraAndLaterLaunchesOpenTheCamera() {
        StandIn.stop()
        assertEquals(MODULE_ONBOARDING_CLASS, launch())
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.onboarding_page1_title3_1) to "Next", onboarding.title() to onboarding.button())

        val next = onboarding.findViewById<View>(R.id.onboardingNextButton)
        // Three clicks move to pages 2 to 4; the fourth page reuses the first title and labels its
        // button Start.
        val pages = (2..4).map {
            next.performClick()
            onboarding.title() to onboarding.button()
        }
        assertEquals(listOf(app.getString(R.string.onboarding_page1_title3_2) to "Next",
            app.getString(R.string.onboarding_page1_title3_3) to "Next",
            app.getString(R.string.onboarding_page1_title3_1) to "Start"), pages)
        next.performClick()
        assertEquals(MODULE_ARCAMERA_CLASS, shadowOf(onboarding).nextStartedActivity.component!!.className)

        // Onboarding was finished above, so a second launch goes straight to the camera.
        assertEquals(MODULE_ARCAMERA_CLASS, launch())
    }

    @Test
    fun backendTextsReplaceTheBundledOnes() {
        StandIn.start()
        try {
            launch()
            val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
            assertEquals("Point your camera at any picture", onboarding.title())
        } finally {
            StandIn.stop()
        }
    }
}
