/*
 * Launcher activity that starts the class named by MODULE_ONBOARDING_CLASS on first entry and the
 * class named by MODULE_ARCAMERA_CLASS otherwise. onCreate first hands any launch intent to
 * MyApp.metrica. It then waits for afterSoDownload and then LocaleAPI.updateCacheIfNeed to call
 * back, and uses readFirstEnterFlag to choose between firstEnter and defaultEnter. The choice
 * lives in the private preferences file "label": once firstEnter has tried to launch, it stores
 * "complete" under "firstEnter", so later starts take defaultEnter. A launch that throws is
 * reported through postValue and shown in a dialog.
 */
package ru.gallavan.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import ru.gallavan.app.api.locale.LocaleAPI

class EntryPointActivity : AppCompatActivity() {

    companion object {
        val TAG = "CameraAR-epac"
    }

    // forwards the payload of a new intent to metrica
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.w(TAG, "EntryPointActivity onNewIntent() $intent modules: " + SplitInstallManagerFactory.create(this).installedModules + " $this")
        // A null intent is dropped, and a null MyApp.metrica also forwards nothing.
        if (intent == null) return
        MyApp.metrica?.handlePayload(intent, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w(TAG, "EntryPointActivity onCreate() savedInstanceState: $savedInstanceState modules: " + SplitInstallManagerFactory.create(this).installedModules + " $this ")
        setContentView(R.layout.activity_entry_point)
        // The launch intent reaches metrica before routing begins, because routing waits on the
        // two callbacks below.
        intent?.let {
            MyApp.metrica?.handlePayload(it,this)
        }
        // Nothing is started until both nested callbacks have run, first afterSoDownload, then
        // LocaleAPI.updateCacheIfNeed.
        afterSoDownload(this) {
            Log.w(TAG, "EntryPointActivity onCreate() afterSoDownload")
            LocaleAPI.updateCacheIfNeed(this) {
                // True while "firstEnter" is absent or empty, that is, before firstEnter has
                // written "complete".
                if (readFirstEnterFlag())
                    firstEnter()
                else
                    defaultEnter()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Log.w(TAG, "EntryPointActivity onStop() $this modules: " + SplitInstallManagerFactory.create(this).installedModules + " $this")
    }

    override fun onPause() {
        super.onPause()
        Log.w(TAG, "EntryPointActivity onPause() $this modules: " + SplitInstallManagerFactory.create(this).installedModules + " $this")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "EntryPointActivity onDestroy() $this modules: " + SplitInstallManagerFactory.create(this).installedModules + " $this")
    }

    /**
     * Starts the camera activity by class name only, so a class that can't be resolved surfaces as
     * an exception from startActivity, which the catch turns into a report and a dialog.
     */
    fun defaultEnter() {
        Log.w(TAG, "defaultEnter() startActivity() $MODULE_ARCAMERA_CLASS installed modules: " + SplitInstallManagerFactory.create(this).installedModules + " $this"); this.apply {
            val mainIntent = Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                setClassName(this@EntryPointActivity, MODULE_ARCAMERA_CLASS)
            }
            try {
                startActivity(mainIntent)
            } catch (e: Exception) {
                Log.e(TAG, "defaultEnter() startActivity exception: ${e.stackTraceToString()}")
                // The postValue payload pairs the version string with a nested map: OS label, then
                // manufacturer plus model, then stack trace.
                postValue("ERROR", getVersionAndBuildNumber(this@EntryPointActivity) to mapOf("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" to mapOf(Build.MANUFACTURER + Build.MODEL to e.stackTraceToString())))
                (LocaleAPI.value("error") ?: this@apply.resources.getString(R.string.error)).let { title -> AlertDialog.Builder(this@apply)
                    .setTitle(title)
                    .setMessage("${Build.MANUFACTURER}${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n${getVersionAndBuildNumber(this@EntryPointActivity)} ${if(isInstantApp(this)) "instant" else ""}\n\n${e.localizedMessage}")
                    .setNegativeButton(LocaleAPI.value("ok") ?: this@apply.resources.getString(R.string.ok)) { _, _ ->
                        if (!isInstantApp(this))
                            // Outside an instant app, dismissing retries through firstEnter. An
                            // instant app exits instead, because firstEnter would send it straight
                            // back to defaultEnter.
                            firstEnter()
                        else
                            MyApp.self?.exit()
                    }
                    .setCancelable(true)
                    .show()
                        .apply {
                            // The AlertDialog's buttons exist only after show(), which is why the
                            // text colouring follows it.
                            this.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourcesCompat.getColor(this@EntryPointActivity.resources, R.color.text_color, null));
                            this.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourcesCompat.getColor(this@EntryPointActivity.resources, R.color.text_color, null));
                        }
                }
            }
        }
    }

    /**
     * Instant apps skip onboarding, go to defaultEnter and never get the first-enter flag written.
     */
    fun firstEnter() {
        Log.w(TAG, "firstEnter() $this modules: ${SplitInstallManagerFactory.create(this).installedModules} $this")
        if (isInstantApp(this)) {
            defaultEnter()
        } else {
            val mainIntent = Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                setClassName(this@EntryPointActivity, MODULE_ONBOARDING_CLASS)
            }
            try {
                startActivity(mainIntent)
            } catch (e: Exception) {
                Log.e(TAG, "firstEnter() startActivity exception: ${e.stackTraceToString()}")
                // Same report layout as in defaultEnter, but here dismissing the dialog exits
                // instead of retrying.
                postValue("ERROR", getVersionAndBuildNumber(this@EntryPointActivity) to mapOf("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" to mapOf(Build.MANUFACTURER + Build.MODEL to e.stackTraceToString())))
                (LocaleAPI.value("error") ?: this@EntryPointActivity.resources.getString(R.string.error)).apply { AlertDialog.Builder(this@EntryPointActivity)
                    .setTitle(this)
                    .setMessage("${Build.MANUFACTURER}${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) ${getVersionAndBuildNumber(this@EntryPointActivity)} ${if(isInstantApp(this@EntryPointActivity)) "instant" else ""}\n\n${e.localizedMessage}")
                    .setNegativeButton(LocaleAPI.value("ok") ?: this@EntryPointActivity.resources.getString(R.string.ok)) { _, _ ->
                        MyApp.self?.exit()
                    }
                    .setCancelable(true)
                    .show()
                        .apply {
                            this.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourcesCompat.getColor(this@EntryPointActivity.resources, R.color.text_color, null));
                            this.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourcesCompat.getColor(this@EntryPointActivity.resources, R.color.text_color, null));
                        }
                }
            }
            // Written whether or not the onboarding launch succeeded, so a failed onboarding is
            // not tried again on the next start.
            writeFirstEnterFlag(false)
        }
    }

    /**
     * The default "" makes a missing key count as first entry; after writeFirstEnterFlag(false)
     * the stored "complete" makes this false.
     */
    fun readFirstEnterFlag() = getSharedPreferences("label", MODE_PRIVATE)
        .getString("firstEnter", "").equals("")

    /**
     * true removes the key, so readFirstEnterFlag returns true again; false stores "complete".
     * commit() writes synchronously before returning.
     */
    fun writeFirstEnterFlag(value: Boolean){
        with (getSharedPreferences("label", MODE_PRIVATE).edit()) {
            if(value)
                this.remove("firstEnter").commit()
            else
                this.putString("firstEnter", "complete").commit()
        }
    }
}
