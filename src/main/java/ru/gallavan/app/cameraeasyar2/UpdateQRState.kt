/*
 * A callable that makes the activity's qrStateController recompute its state through updateState.
 */
package ru.gallavan.app.cameraeasyar2

class UpdateQRState(val activity: CameraActivity): () -> Unit {
    override fun invoke() {
        activity.qrStateController.updateState()
    }
}
