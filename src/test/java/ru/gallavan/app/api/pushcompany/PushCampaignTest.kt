/*
 * Tests the push campaign served by StandIn from a fresh install. Every test starts from the first
 * alarm that app startup sets. It then drives PushReceiver or PushService by hand and reads
 * Robolectric's AlarmManager and NotificationManager shadows together with progress.txt.
 * assertAlarm checks the single pending alarm's intent and trigger time, and assertShown checks
 * the single notification, its channel and the single progress line. Expected waits are written as
 * differences, for example 3,660,000 − 60,000 = 3,600,000 ms.
 */
package ru.gallavan.app.api.pushcompany

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.io.File
import kotlin.math.abs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.gallavan.app.EntryPointActivity
import ru.gallavan.app.StandIn
import ru.gallavan.app.waitUntil

/** The stand-in's three-item campaign as a new user meets it. */
@RunWith(RobolectricTestRunner::class)
class PushCampaignTest {
    companion object {
        // Up before the app starts
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(AlarmManager::class.java)
    private val nm = app.getSystemService(NotificationManager::class.java)
    /**
     * single() fails when no alarm, or more than one, is pending, so every read also checks that
     * exactly one alarm is pending.
     */
    private val alarm get() = shadowOf(am).scheduledAlarms.single()
    private val lines get() = File(PushCompanyAPI.DISC_DIR, "progress.txt").readLines()
    private lateinit var items: List<PushCompanyItem>

    // MyApp's start fetches the campaign and sets the first alarm on a thread
    @Before fun started() {
        // Startup sets the first alarm from another thread. Without this wait, alarm would find no
        // scheduled alarm.
        waitUntil { shadowOf(am).peekNextScheduledAlarm() != null }
        items = PushCompanyAPI.getCacheSync(false, app)!!.items!!
    }

    /**
     * An intent carrying item i's text and link as extras, so PushReceiver or PushService can be
     * fed any item without an alarm.
     */
    private fun work(i: Int) = Intent().putExtra("text", items[i].text).putExtra("link", items[i].link)

    /**
     * Delivers the intent held in the pending alarm's PendingIntent to a new PushReceiver, which
     * is what happens when the alarm goes off.
     */
    private fun fireAlarm() = PushReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)

    private fun assertAlarm(item: Int, wait: Long) {
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(PushReceiver::class.java.name, intent.component!!.className)
        assertEquals(items[item].text, intent.getStringExtra("text"))
        assertEquals(items[item].link, intent.getStringExtra("link"))
        // The trigger must fall within 5,000 ms of now plus wait, leaving room for the time the
        // test itself takes.
        assertTrue(abs(alarm.triggerAtMs - System.currentTimeMillis() - wait) < 5000)
    }

    private fun assertShown(item: Int) {
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(items[item].text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(PushService.CHANNEL_NAME, nm.getNotificationChannel(n.channelId).name)
        assertEquals(PushService.CHANNEL_ID, n.channelId)
        // The one progress line must be a message element that ends with the item's text.
        assertTrue(lines.single().let { it.startsWith("<message") && it.endsWith(items[item].text + "</message>") })
    }

    @Test fun startSetsFirstAlarm() {
        assertAlarm(0, 60000)
        assertEquals(emptyList<String>(), lines)
    }

    @Test fun alarmNotifiesWritesLineAndSchedulesNextAtGap() {
        fireAlarm()
        assertShown(0)
        assertAlarm(1, 3660000 - 60000)
    }

    @Test fun lastItemSchedulesNothing() {
        val first = alarm
        // Item 2 is the last of the three. After it, the pending alarm must be the very same
        // object, so no new alarm was set.
        PushReceiver().onReceive(app, work(2))
        assertSame(first, alarm)
    }

    private fun boot() {
        // Cancelling leaves no alarm, so anything pending after the boot broadcast was set by the
        // boot.
        am.cancel(alarm.operation) // a reboot drops the alarms
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
        PushReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    /**
     * After a boot, the next alarm follows the number of lines in progress.txt: no lines gives
     * item 0, one line gives item 1, two lines give item 2.
     */
    @Test fun bootResumesWithTheFirstItemNotShown() {
        boot()
        assertAlarm(0, 60000)
        fireAlarm() // one line
        boot()
        assertAlarm(1, 3660000 - 60000)
        fireAlarm() // two lines
        boot()
        // 90,060,000 − 3,660,000 = 86,400,000 ms, which is 24 hours.
        assertAlarm(2, 90060000 - 3660000)
    }

    @Test fun serviceNotifiesAndWritesLineButSchedulesNothing() {
        val first = alarm
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // protected: on SDK 26+ only JobScheduler's binding calls it
        PushService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, work(1))
        // The service writes the progress line and shows the notification, but leaves the alarm
        // untouched.
        assertShown(1)
        assertSame(first, alarm)
    }

    @Test fun tapOpensLinkInEntryPoint() {
        fireAlarm()
        // Sending the notification's content intent starts EntryPointActivity with the item's link
        // as its data.
        shadowOf(nm).allNotifications.single().contentIntent!!.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(EntryPointActivity::class.java.name, opened.component!!.className)
        assertEquals(items[0].link, opened.dataString)
    }
}
