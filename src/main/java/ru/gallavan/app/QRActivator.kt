package ru.gallavan.app

import kotlin.concurrent.thread
import ru.gallavan.app.cameraeasyar2.CameraActivity
import ru.gallavan.app.cameraeasyar2.UpdateQRState

/** Opens QR links on the camera, one at a time: the given one, else links from intents, then the pending ones. */
class QRActivator(val activity: CameraActivity) {

    interface IGetQRActivator {
        fun GetQRActivator(): QRActivator
        fun isCompleteActivation(): Boolean
    }

    companion object {
        /** Links received from outside, loaded with the markers. */
        val remoteQRs = mutableSetOf<String>()
        /** Links received from outside and not opened yet. */
        val intentQRs = mutableSetOf<String>()
    }

    @Volatile
    var qrProcessing = false
    private val pendingQRs = mutableSetOf<String>()

    fun setPendingQRs(qrs: Set<String>) {
        synchronized(pendingQRs) {
            pendingQRs.clear()
            pendingQRs.addAll(qrs)
        }
    }

    fun popPendingQR(qr: String?) {
        val next = qr
            ?: synchronized(intentQRs) { intentQRs.firstOrNull()?.also { intentQRs.remove(it) } }
            ?: synchronized(pendingQRs) { pendingQRs.firstOrNull()?.also { pendingQRs.remove(it) } }
            ?: return
        qrProcessing = true
        thread {
            activity.requestActivations(setOf(next))
            runOnMainThread(0) {
                UpdateQRState(activity)()
                qrProcessing = false
            }
        }
    }
}
