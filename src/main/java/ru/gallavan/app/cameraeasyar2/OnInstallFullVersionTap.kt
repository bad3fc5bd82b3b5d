/*
 * A callable that calls postValue on SIGNAL_ON_INSTALL_FULL_VERSION_TAP, with no arguments, every
 * time it runs.
 */
package ru.gallavan.app.cameraeasyar2

import ru.gallavan.app.SIGNAL_ON_INSTALL_FULL_VERSION_TAP
import ru.gallavan.app.postValue

class OnInstallFullVersionTap: () -> Unit {
    override fun invoke() {
        SIGNAL_ON_INSTALL_FULL_VERSION_TAP.postValue()
    }
}
