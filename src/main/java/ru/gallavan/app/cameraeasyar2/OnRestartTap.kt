/*
 * Asks MyApp.self to restart with 1000 and CameraActivity; the call is skipped when self is null.
 */
package ru.gallavan.app.cameraeasyar2

import ru.gallavan.app.MyApp

class OnRestartTap: () -> Unit {
    override fun invoke() {
        MyApp.self?.restart(1000, CameraActivity::class.java)
    }
}
