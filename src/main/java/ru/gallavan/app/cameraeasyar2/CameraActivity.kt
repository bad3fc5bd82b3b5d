/*
 * Runs the camera screen's QR flow without the AR engine. onCreate sets the layout and defers the
 * rest through afterSoDownload, which wires the buttons and starts loading markers. Markers are
 * the QRs kept as activated plus those received from outside; a background loader asks the backend
 * to activate them, then the state controller shows the scan animation or the send-material view.
 * Activated QRs live in the "label" preferences under one string-set key.
 */
package ru.gallavan.app.cameraeasyar2

import android.os.Bundle
import android.util.Log
import android.view.View
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import ru.gallavan.app.ModuleActivity
import ru.gallavan.app.QRActivator
import ru.gallavan.app.afterSoDownload
import ru.gallavan.app.api.ResponseMessage
import ru.gallavan.app.cameraeasyar2.qrmaterial.QRStateController
import ru.gallavan.app.fetchBackend
import ru.gallavan.app.readCompanyIdFromQR

/** The camera screen. The AR engine is not part of this build: the screen shows its own views. */
class CameraActivity : ModuleActivity(), QRActivator.IGetQRActivator {

    companion object {
        val TAG = "CameraAR-ca"
        private const val KEY_ACTIVATED = "activatedQRs"
        private val json = Json { ignoreUnknownKeys = true }
    }

    val qrActivator = QRActivator(this)
    val qrStateController = QRStateController(this)
    /**
     * False at start and during each requestActivations run, true once a run ends; it is written
     * off the main thread.
     */
    @Volatile
    private var completeActivation = false
    var loadMarkersAtStartUndefinedState = false
        private set

    override fun GetQRActivator() = qrActivator

    override fun isCompleteActivation() = completeActivation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        afterSoDownload(this, DeferredOnCreate(this))
    }

    fun onCreateStuff() {
        initObservers()
        loadTrackedMarkers()
    }

    override fun initObservers() {
        super.initObservers()
        findViewById<View>(R.id.restartButton).setOnClickListener { OnRestartTap()() }
        findViewById<View>(R.id.installFullVersionButton).setOnClickListener { OnInstallFullVersionTap()() }
        findViewById<View>(R.id.catalogButton).setOnClickListener { OnCatalogTap()() }
    }

    /** Loads the QRs activated before and those received from outside, off the main thread. */
    fun loadTrackedMarkers() {
        setLoadMarkersAtStartUndefinedState(true)
        // The set drops duplicates between the two sources, and remoteQRs is copied under its lock
        // so the loader's thread gets a snapshot.
        val qrs = (activatedQRs() + synchronized(QRActivator.remoteQRs) { QRActivator.remoteQRs.toList() }).toMutableSet()
        thread { TrackedMarkersLoader(this, qrs, qrActivator)() }
    }

    fun setLoadMarkersAtStartUndefinedState(value: Boolean) {
        loadMarkersAtStartUndefinedState = value
    }

    /** The QRs activated before, kept on disk. */
    fun activatedQRs(): Set<String> = getSharedPreferences("label", MODE_PRIVATE).getStringSet(KEY_ACTIVATED, null)?.toSet() ?: emptySet()

    /** Asks the backend to activate each QR; those that it activates are kept. Call off the main thread. */
    fun requestActivations(qrs: Set<String>) {
        completeActivation = false
        for (qr in qrs) {
            val answer = fetchBackend("activation/${readCompanyIdFromQR(qr)}.json")?.let {
                try {
                    json.decodeFromString(ResponseMessage.serializer(), it)
                } catch (e: Exception) {
                    null
                }
            }
            Log.w(TAG, "requestActivations $qr -> $answer")
            // This read-modify-write of the stored set is locked on the key string, so two runs
            // cannot drop each other's QR; commit writes before the next read.
            if (answer?.success == true) synchronized(KEY_ACTIVATED) {
                getSharedPreferences("label", MODE_PRIVATE).edit().putStringSet(KEY_ACTIVATED, activatedQRs() + qr).commit()
            }
        }
        completeActivation = true
    }
}
