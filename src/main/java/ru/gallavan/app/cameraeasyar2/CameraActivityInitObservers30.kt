/*
 * A no-argument callable whose invoke body is empty, so running it has no effect.
 */
package ru.gallavan.app.cameraeasyar2

class CameraActivityInitObservers30: () -> Unit {
    override fun invoke() {
    }
}
