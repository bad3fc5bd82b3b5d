package ru.gallavan.app.cameraeasyar2.qrmaterial

import android.view.View
import android.view.ViewGroup
import ru.gallavan.app.R
import ru.gallavan.app.cameraeasyar2.CameraActivity
import ru.gallavan.app.cameraeasyar2.scananimation.ScanAnimator

enum class QRState {
    /** No material yet: asks for a QR code. */
    SEND_MATERIAL,
    /** Markers are activated: the scan animation shows how to scan them. */
    SCAN
}

/** Shows the views of the camera's QR state. */
class QRStateController(val activity: CameraActivity) {
    var state: QRState? = null
        private set

    fun setState(state: QRState) {
        this.state = state
        val scanGroup: ViewGroup = activity.findViewById(R.id.scanGroup)
        activity.findViewById<View>(R.id.sendMaterial).visibility = if (state == QRState.SEND_MATERIAL) View.VISIBLE else View.GONE
        scanGroup.visibility = if (state == QRState.SCAN) View.VISIBLE else View.GONE
        if (state == QRState.SCAN)
            ScanAnimator.play(scanGroup, intArrayOf(R.id.hand, R.id.bigQR, R.id.smalQR, R.id.shadow))
        else
            ScanAnimator.animator?.cancel()
    }

    fun updateState() = setState(if (activity.activatedQRs().isNotEmpty()) QRState.SCAN else QRState.SEND_MATERIAL)
}
