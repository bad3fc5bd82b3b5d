/*
 * A function object whose invoke has an empty body, so calling it does nothing.
 */
package ru.gallavan.app.cameraeasyar2

class CameraActivityInitObservers11OnClick1(): () -> Unit {
    override fun invoke() {
    }
}
