/*
 * Shows an alert dialog for each SIGNAL_ON_ALERT value, but only while the screen is resumed,
 * since the observer is added on resume and removed on pause.
 */
package ru.gallavan.app

import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Base of the module screens: shows each SIGNAL_ON_ALERT while the screen is shown. */
open class ModuleActivity : AppCompatActivity() {

    private val onAlert: (Any?) -> Unit = {
        val map = it as? Map<*, *>
        AlertDialog.Builder(this)
            .setTitle(map?.get(KEY_TITLE) as? String)
            .setMessage(map?.get(KEY_MESSAGE) as? String)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    open fun initObservers() {}

    override fun onResume() {
        super.onResume()
        observeForever(SIGNAL_ON_ALERT, onAlert)
    }

    override fun onPause() {
        super.onPause()
        // Removal matches by the same lambda instance, so onAlert must stay one field; without
        // this the process-long bus would keep calling a paused screen.
        removeObserver(SIGNAL_ON_ALERT, onAlert)
    }
}
