/*
 * Holds a CameraActivity and calls its onCreateStuff each time this callable is invoked.
 */
package ru.gallavan.app.cameraeasyar2

class DeferredOnCreate(val activity: CameraActivity): () -> Unit  {
    override fun invoke() {
        activity.onCreateStuff()
    }
}
