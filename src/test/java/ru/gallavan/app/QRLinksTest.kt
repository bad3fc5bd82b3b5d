/*
 * Checks with Robolectric how QR links reach the camera: a link opened while the camera is shown,
 * a silent push that arrives with no activity shown, and links read from the clipboard. StandIn
 * runs for the whole class. The shared companion sets are cleared before each test.
 */
package ru.gallavan.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.gallavan.app.cameraeasyar2.CameraActivity
import ru.gallavan.app.cameraeasyar2.qrmaterial.QRState
import ru.gallavan.appmetricapush.PushHandler

@RunWith(RobolectricTestRunner::class)
class QRLinksTest {
    companion object {
        const val LINK = "https://qr.gallavan.ru/1"

        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    // The process's state outlives a test's activities: each test starts with none shown
    @Before
    fun noActivityShown() {
        // With no current activity, SilentPushReceiver hands metrica a null activity until a
        // screen resumes.
        MyApp.currentActivity = null
        QRActivator.remoteQRs.clear()
        QRActivator.intentQRs.clear()
    }

    /**
     * requestActivations clears isCompleteActivation while it runs, so this waits out the loader's
     * run; qrProcessing being false means no popPendingQR work is still running.
     */
    private fun openCamera() = Robolectric.buildActivity(CameraActivity::class.java).setup().get().also { camera ->
        waitUntil { camera.isCompleteActivation() && camera.qrStateController.state != null && !camera.qrActivator.qrProcessing }
    }

    private fun CameraActivity.activates(link: String) = waitUntil { qrStateController.state == QRState.SCAN && link in activatedQRs() }

    @Test
    fun aLinkOpenedWhileTheCameraShowsIsActivatedThereAndCompanyZeroIsIgnored() {
        val camera = openCamera()
        assertEquals(QRState.SEND_MATERIAL, camera.qrStateController.state)

        Robolectric.buildActivity(EntryPointActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.gallavan.ru/0"))).create()
        // A link whose company id is 0 must leave both sets empty, so it never reaches the camera.
        assertTrue(QRActivator.remoteQRs.isEmpty() && QRActivator.intentQRs.isEmpty())

        Robolectric.buildActivity(EntryPointActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).create()
        camera.activates(LINK)
    }

    @Test
    fun aSilentPushWithNoActivityWaitsUntilTheCameraResumes() {
        app.sendBroadcast(Intent("ru.gallavan.app.action.ymp.SILENT_PUSH_RECEIVE").setPackage(app.packageName).putExtra(".extra.payload", LINK))
        // Runs the queued broadcast delivery on the main looper, so the receiver has run before
        // the count.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, PushHandler.getSilentIntents().size)

        val camera = openCamera()
        // Resuming the camera makes MyApp call processPushIntents, which is expected to deliver
        // the kept link and empty the list.
        camera.activates(LINK)
        assertTrue(PushHandler.getSilentIntents().isEmpty())
    }

    @Test
    fun theClipboardGivesTheClipsWithALinkAndACompanyIdWhileMetricaRuns() {
        val clip = ClipData(ClipDescription("clips", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN)), ClipData.Item("https://qr.gallavan.ru/5"))
        clip.addItem(ClipData.Item("https://gallavan.page.link/0"))
        clip.addItem(ClipData.Item("just text 7"))
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        // Only the two clips with a QR host are expected, company 0 included; plain text ending in
        // a number is not.
        assertEquals(listOf("https://qr.gallavan.ru/5", "https://gallavan.page.link/0"), Clipboard.receiveFirebaseLinks(app))

        MyApp.metrica = null
        assertEquals(emptyList<String>(), Clipboard.receiveFirebaseLinks(app))
    }
}
