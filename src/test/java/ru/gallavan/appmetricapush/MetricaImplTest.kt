/*
 * Tests that one app process starts AppMetrica once and reports each event once. The test counts
 * "Event received" lines in the AppMetrica log tag after onboarding opens and its next button is
 * clicked, after a second initOnce call and after a direct reportEvent. It also checks that the
 * push token in preferences matches YandexMetricaPush's token.
 */
package ru.gallavan.appmetricapush

import android.os.Looper
import android.view.View
import com.yandex.metrica.push.YandexMetricaPush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.gallavan.app.MyApp
import ru.gallavan.app.R
import ru.gallavan.app.onboarding.OnboardingActivity
import ru.gallavan.app.reportEvent

@RunWith(RobolectricTestRunner::class)
class MetricaImplTest {
    /**
     * Counts the log lines for an event. The trailing dot means a name that is only a prefix of
     * another name is not counted.
     */
    private fun received(event: String) = ShadowLog.getLogsForTag("AppMetrica").count { it.msg.contains("Event received: $event.") }

    // One test: the app starts AppMetrica once per process
    @Test
    fun startsAppMetricaAndReportsEachEventOnce() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        onboarding.findViewById<View>(R.id.onboardingNextButton).performClick()
        // A second init must not report open_application again.
        MyApp.metrica!!.initOnce()
        reportEvent("scan", mapOf("k" to "v"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, received("open_application"))
        assertEquals(1, received("onboarding_next_page"))
        assertEquals(1, received("scan"))
        // A value passed to reportEvent is logged with the event in map form.
        assertEquals(1, ShadowLog.getLogsForTag("AppMetrica").count { it.msg.contains("Event received: scan. With value: {k=v}") })

        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("label", 0)
        val token = preferences.getString("push_token", null)
        // YandexMetricaPush makes its token at the first init and gives it under "firebase". The
        // app must have stored that same token as push_token.
        assertEquals(YandexMetricaPush.getTokens()?.get("firebase"), token)
        assertTrue(!token.isNullOrEmpty())
        assertEquals(".extra.payload", PushHandler.getPayloadKey())
    }
}
