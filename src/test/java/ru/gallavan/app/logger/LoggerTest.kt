/*
 * Tests Logger's recording of the app's log into a file. record starts a recording, keeps logging
 * until the line appears in the file, stops, and keeps logging until the recording state reads 0,
 * because the reader notices the stop only on its next read. The tests check which lines the file
 * holds, sharing it through a chooser, and the dialogs that deleting or sharing shows.
 */
package ru.gallavan.app.logger

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.gallavan.app.getRootDirectory
import ru.gallavan.app.humanReadableByteCount
import ru.gallavan.app.onboarding.OnboardingActivity
import ru.gallavan.app.waitUntil

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val activity by lazy { Robolectric.buildActivity(OnboardingActivity::class.java).setup().get() }
    private val file get() = File("".getRootDirectory(), Logger.fileName)

    /** Records while the app logs "during"; returns the state read while recording. */
    private fun record(): Int {
        // Reading the lazy property builds the activity, so its setup is not logged during the
        // recording.
        activity // the shown screen, set up before the recording
        Log.i("LoggerTest", "before the start")
        Logger.startRecord()
        val state = Logger.loadRecordingState()
        // Each poll logs a new "during" line, so one of them lands in the file however long the
        // reader takes to start.
        waitUntil { Log.i("LoggerTest", "during"); file.exists() && "during" in file.readText() }
        Logger.stopRecord(activity)
        // the reader sees the stop after its next read: the app keeps logging
        waitUntil { Log.i("LoggerTest", "after the stop"); Logger.loadRecordingState() == 0 }
        return state
    }

    @Test
    fun aStopRightAfterTwoStartsEndsTheOneRecording() {
        activity
        Logger.startRecord()
        Logger.startRecord()
        Logger.stopRecord(activity)
        waitUntil { Log.i("LoggerTest", "stopping"); Logger.loadRecordingState() == 0 }
        // Two starts followed by one stop must leave no recording running, and a new recording
        // afterwards still reports state 1.
        assertEquals(1, record())
    }

    /** The alert that the app shows next, after its posted signals run. */
    private fun alert(call: () -> Unit): Pair<String, String> {
        call()
        // The dialog is shown from posted work, so the looper must idle before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        return dialog.title.toString() to dialog.message.toString()
    }

    @Test
    fun recordingHoldsTheLinesLoggedMeanwhileAndItsSize() {
        assertEquals(1, record())
        assertEquals(0, Logger.loadRecordingState())
        val text = file.readText()
        assertTrue(text, "I/LoggerTest: during" in text)
        assertFalse(text, "before the start" in text)
        assertFalse(text, "after the stop" in text)
        // fileSize is expected to match the file's current length, formatted by
        // humanReadableByteCount.
        assertEquals(file.length().humanReadableByteCount(), Logger.fileSize)
    }

    @Test
    fun shareOffersTheFileThroughAChooser() {
        record()
        Logger.shareFile()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI must resolve through the content resolver to the same bytes as the file.
        val shared = activity.contentResolver.openInputStream(uri)!!.reader().readText()
        assertEquals(file.readText(), shared)
    }

    @Test
    fun deleteRemovesTheFileThenDeleteOrShareSaysSorry() {
        record()
        val size = Logger.fileSize
        assertEquals("Success" to "The log file deleted ($size)", alert(Logger::deleteFile))
        assertFalse(file.exists())
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Sorry" to "The log file does not exist", alert(Logger::deleteFile))
        val second = ShadowAlertDialog.getLatestAlertDialog()
        // Each call must show a new dialog; otherwise the previous dialog could pass the text
        // checks.
        assertNotSame(first, second)
        assertEquals("Sorry" to "The log file does not exist", alert(Logger::shareFile))
        assertNotSame(second, ShadowAlertDialog.getLatestAlertDialog())
    }
}
