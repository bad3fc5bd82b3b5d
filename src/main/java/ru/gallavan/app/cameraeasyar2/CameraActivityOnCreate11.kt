package ru.gallavan.app.cameraeasyar2

class CameraActivityOnCreate11(val activity: CameraActivity): () -> Unit  {
    override fun invoke() {
        // Defers onCreateStuff until this callback is invoked.
        activity.onCreateStuff()
    }
}
