/*
 * A callable that does nothing when invoked and simply returns Unit.
 */
package ru.gallavan.app.cameraeasyar2

class CameraActivityInitObservers34: () -> Unit {
    override fun invoke() {
    }
}
