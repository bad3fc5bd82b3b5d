/*
 * Holds process-wide state: the application instance, the metrica object and a weak reference to
 * the resumed activity, which lifecycle callbacks keep current. On start it checks, off the main
 * thread, whether the push campaign is being fetched for the first time and, if so, schedules its
 * notifications. exit closes the current task, and restart then relaunches a given screen in a
 * fresh task after a delay.
 */
package ru.gallavan.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import java.io.File
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import ru.gallavan.app.api.pushcompany.PushCompanyAPI
import ru.gallavan.app.api.pushcompany.PushReceiver
import ru.gallavan.appmetricapush.MetricaImpl

class MyApp : Application() {

    companion object {
        val TAG = "CameraAR-app"
        var self: MyApp? = null
        var metrica: Metrica? = null
        /** The resumed activity, null while none is. */
        var currentActivity: WeakReference<Activity>? = null
    }

    override fun onCreate() {
        super.onCreate()
        self = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = WeakReference(activity)
                // Metrica is asked to process push intents on every resume, so a push received
                // while no screen is shown is handled once one is.
                metrica?.processPushIntents()
            }

            override fun onActivityPaused(activity: Activity) {
                // Cleared only when the paused activity is the one held, so a newer resume that
                // was recorded first is not undone.
                if (currentActivity?.get() == activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        metrica = MetricaImpl().apply { initOnce() }
        thread { startPushCompany() }
    }

    /** Starts the push campaign when one is fetched for the first time. */
    fun startPushCompany() {
        // The campaign counts as new only while its file is absent; getCacheSync then fetches and
        // writes it, and a null result (no answer or unreadable JSON) stops here with nothing
        // scheduled.
        val isNew = !File(PushCompanyAPI.DISC_DIR, PushCompanyAPI.FILE_NAME).exists()
        if (!isNew || PushCompanyAPI.getCacheSync(false, this) == null) return
        File(PushCompanyAPI.DISC_DIR, "progress.txt").createNewFile()
        PushReceiver().scheduleNext(this, null, 0)
    }

    fun exit() {
        currentActivity?.get()?.finishAffinity()
    }

    fun restart(delayMs: Long, activityClass: Class<*>) {
        exit()
        runOnMainThread(delayMs) {
            startActivity(Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}
