package ru.gallavan.appmetricapush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.gallavan.app.MyApp

/** Hands a silent push to metrica, with the current activity, or null when there is none. */
class SilentPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        MyApp.metrica?.handlePayload(intent ?: return, MyApp.currentActivity?.get())
    }
}
