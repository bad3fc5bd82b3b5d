/*
 * Requests activations for a set of QR strings, then hands the set to a QRActivator and updates
 * the camera's QR state. invoke blocks its calling thread throughout. The first runBlocking waits
 * until both Default-dispatcher jobs have finished: one reads ConfigAPI.configWebOnly and the
 * other calls requestActivations. Only after that are the pending QRs stored and a main-thread
 * task posted.
 */
package ru.gallavan.app.cameraeasyar2

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ru.gallavan.app.QRActivator
import ru.gallavan.app.configapi.ConfigAPI
import ru.gallavan.app.cameraeasyar2.qrmaterial.QRState
import ru.gallavan.app.runOnMainThread

class TrackedMarkersLoader(val activity: CameraActivity, val listOfQrs: MutableSet<String>, val qrActivator: QRActivator): () -> Unit {
    override fun invoke() {
        Log.w(CameraActivity.TAG + "-th", "thread enter (Thread: ${Thread.currentThread().name})")
        // runBlocking returns only when both child launches complete, so they may run in parallel
        // with each other but never overlap the second phase.
        runBlocking {
        Log.w(CameraActivity.TAG + "-th", "runBlocking1 enter (Thread: ${Thread.currentThread().name})")
            launch (Dispatchers.Default) {
                Log.w(CameraActivity.TAG + "-th", "launch1 enter (Thread: ${Thread.currentThread().name})")

                // The value is discarded; only the property access itself happens here.
                ConfigAPI.configWebOnly  // From remote config
                Log.w(CameraActivity.TAG + "-th", "launch1 exit (Thread: ${Thread.currentThread().name})")
            }
            launch (Dispatchers.Default) {
                Log.w(CameraActivity.TAG + "-th", "launch2 enter (Thread: ${Thread.currentThread().name}) ")

                activity.requestActivations(listOfQrs)
                Log.w(CameraActivity.TAG + "-th", "launch2 exit (Thread: ${Thread.currentThread().name})")
            }
        }
        Log.w(CameraActivity.TAG + "-th", "runBlocking1 exit (Thread: ${Thread.currentThread().name})")

        runBlocking {
        Log.w(CameraActivity.TAG + "-th", "runBlocking2 enter (Thread: ${Thread.currentThread().name})")

        Log.w(CameraActivity.TAG, "onSetOfMarkersIsReady $listOfQrs ${this}")

            // Locks qrActivator so code synchronizing on it never sees setPendingQRs midway.
            synchronized(qrActivator) {
                qrActivator.setPendingQRs(listOfQrs)
            }
            runOnMainThread(0) {
                // An empty set selects SEND_MATERIAL directly, while a non-empty one lets
                // updateState decide the state.
                if (listOfQrs.isEmpty()) {
                    Log.w(CameraActivity.TAG, "listOfQrs.isEmpty() -> QRState.SEND_MATERIAL $listOfQrs ${this}")
                    activity.qrStateController.setState(QRState.SEND_MATERIAL)
                } else  activity.qrStateController.updateState()
                // This runs after the state change in the same main-thread block, and the pending
                // set was already stored by the synchronized call above.
                qrActivator.popPendingQR(null)
                activity.setLoadMarkersAtStartUndefinedState(false)
            }
        }
        Log.w(CameraActivity.TAG + "-th", "runBlocking2 exit (Thread: ${Thread.currentThread().name})")

        Log.w(CameraActivity.TAG + "-th", "thread exit (Thread: ${Thread.currentThread().name})")
    }
}
