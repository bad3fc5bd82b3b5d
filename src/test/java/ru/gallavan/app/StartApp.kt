/*
 * Walks through the activities that the app opens by itself, starting from the launch intent. Each
 * one is built and resumed, the test waits for the next activity it starts, and then prints its
 * on-screen texts. The walk ends when nothing new is started or when an activity class comes round
 * again.
 */
package ru.gallavan.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric: launches the LAUNCHER activity as Android would (MyApp
 * first), follows each activity that it starts and prints each screen's visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val shown = mutableSetOf<String>()
        // shown.add returns false for a class already visited, so a loop between activities ends
        // the walk instead of running forever.
        while (intent != null && shown.add(intent.component!!.className)) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            var next: Intent? = null
            // Waits up to 60 × 50 ms, about 3 s, for a background thread to start the next
            // activity. The main looper is idled on each try so that posted work can run.
            // nextStartedActivity consumes what it returns.
            for (i in 0 until 60) {
                shadowOf(Looper.getMainLooper()).idle()
                next = shadowOf(app).nextStartedActivity ?: run { Thread.sleep(50); null }
                if (next != null) break
            }
            println("== ${activity.javaClass.name}")
            texts(activity.window.decorView).forEach { println("   $it") }
            intent = next
        }
    }

    /**
     * Depth-first over the view tree. A hidden view drops its whole subtree, and blank texts are
     * skipped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
