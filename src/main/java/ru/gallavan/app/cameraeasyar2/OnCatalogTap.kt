/*
 * A callable that calls postValue on SIGNAL_ON_CATALOG_TAP each time it is invoked.
 */
package ru.gallavan.app.cameraeasyar2

import ru.gallavan.app.SIGNAL_ON_CATALOG_TAP
import ru.gallavan.app.postValue

class OnCatalogTap: () -> Unit {
    override fun invoke() {
        SIGNAL_ON_CATALOG_TAP.postValue()
    }
}
