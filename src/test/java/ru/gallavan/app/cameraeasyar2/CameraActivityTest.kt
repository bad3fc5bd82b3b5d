/*
 * Tests CameraActivity against the backend served by StandIn. open stores which QRs count as
 * activated and builds the activity, then waits until its state is set, its markers have loaded
 * and no QR is being processed. The tests then check the shown view group for each QRState, the
 * scan animation's pause and resume, QR activation and refusal, and the buttons' signals and
 * restart.
 */
package ru.gallavan.app.cameraeasyar2

import android.view.View
import java.time.Duration
import android.os.Looper
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.gallavan.app.SIGNAL_ON_CATALOG_TAP
import ru.gallavan.app.SIGNAL_ON_INSTALL_FULL_VERSION_TAP
import ru.gallavan.app.StandIn
import ru.gallavan.app.configapi.ConfigAPI
import ru.gallavan.app.cameraeasyar2.qrmaterial.QRState
import ru.gallavan.app.cameraeasyar2.scananimation.ScanAnimator
import ru.gallavan.app.observeForever
import ru.gallavan.app.waitUntil

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    companion object {
        /**
         * The tests expect the backend to activate ACTIVATED and refuse REFUSED.
         */
        const val ACTIVATED = "https://qr.gallavan.ru/1"
        const val REFUSED = "https://qr.gallavan.ru/2"

        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Opens the camera with the QRs activated before and waits until its markers are loaded. */
    private fun open(vararg activated: String): CameraActivity {
        // commit writes the preferences synchronously, so the activity built next reads the set.
        // An empty vararg stores an empty set.
        app.getSharedPreferences("label", 0).edit().putStringSet("activatedQRs", activated.toSet()).commit()
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // All three flags change on background work, so asserting before they settle would read a
        // state still in progress.
        waitUntil { camera.qrStateController.state != null && !camera.loadMarkersAtStartUndefinedState && !camera.qrActivator.qrProcessing }
        return camera
    }

    private fun CameraActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aQrActivatedBeforeShowsTheScanAnimation() {
        val camera = open(ACTIVATED)
        assertEquals(QRState.SCAN, camera.qrStateController.state)
        assertTrue(camera.shows(R.id.scanGroup) && !camera.shows(R.id.sendMaterial))
        // The animation ran on the scan views: the hand has moved
        assertArrayEquals(intArrayOf(R.id.hand, R.id.bigQR, R.id.smalQR, R.id.shadow), ScanAnimator.ids)
        assertTrue(camera.findViewById<View>(R.id.hand).translationX != 0f)
        // Shown again after a pause, the animation goes on
        camera.qrStateController.updateState()
        ScanAnimator.pause()
        camera.qrStateController.updateState()
        assertEquals(false, ScanAnimator.animator?.isPaused)
        // The config that the markers' loading reads
        assertEquals("effects/snow.mp4", ConfigAPI.configWebOnly!!.effects!!.single().file)
    }

    @Test
    fun withoutQrsTheCameraAsksForMaterialAndARefusedQrStaysInactive() {
        val camera = open()
        assertEquals(QRState.SEND_MATERIAL, camera.qrStateController.state)
        assertTrue(camera.shows(R.id.sendMaterial) && !camera.shows(R.id.scanGroup))

        // A refused QR leaves the state at SEND_MATERIAL and adds nothing to the activated set.
        // Activating a good QR afterwards still moves the state to SCAN.
        camera.qrActivator.popPendingQR(REFUSED)
        waitUntil { !camera.qrActivator.qrProcessing }
        assertEquals(QRState.SEND_MATERIAL, camera.qrStateController.state)
        assertEquals(emptySet<String>(), camera.activatedQRs())

        camera.qrActivator.popPendingQR(ACTIVATED)
        waitUntil { !camera.qrActivator.qrProcessing }
        assertEquals(QRState.SCAN, camera.qrStateController.state)
    }

    @Test
    fun buttonsRestartTheCameraAndPostTheirSignals() {
        val camera = open()
        val posted = mutableListOf<String>()
        observeForever(SIGNAL_ON_INSTALL_FULL_VERSION_TAP) { posted += "install" }
        observeForever(SIGNAL_ON_CATALOG_TAP) { posted += "catalog" }
        camera.findViewById<View>(R.id.installFullVersionButton).performClick()
        camera.findViewById<View>(R.id.catalogButton).performClick()
        // The signals are delivered through the main looper, so observers see nothing until it
        // idles. The list also checks the order of the clicks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("install", "catalog"), posted)

        // The restart finishes the activity at once but starts it again only later. Nothing is
        // started at 900 ms and the new activity appears by 1,000 ms, so the delay lies between
        // the two.
        camera.findViewById<View>(R.id.restartButton).performClick()
        assertTrue(camera.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals(null, shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(CameraActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
