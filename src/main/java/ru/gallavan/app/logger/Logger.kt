/*
 * Records the device's logcat output into a file under the app root directory on a background
 * thread, and lets the user delete that file or share it. startRecord optionally clears logcat,
 * launches a logcat process and copies its output to the file until continueReading turns false,
 * the stream ends or about 5,000,000 bytes are copied, then persists recording state 1.
 * stopRecord, accepted only from an Activity, waits on another thread for the process to be
 * assigned, ends the reading, waits for exit on API 26+, then clears logcat and persists state 0.
 * The volatile logcat and continueReading fields are the state shared by the reader thread, the
 * stop thread and the synchronized start and stop calls.
 */
package ru.gallavan.app.logger

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import ru.gallavan.app.KEY_MESSAGE
import ru.gallavan.app.KEY_TITLE
import ru.gallavan.app.MyApp
import ru.gallavan.app.SIGNAL_ON_ALERT
import ru.gallavan.app.getRootDirectory
import ru.gallavan.app.humanReadableByteCount
import ru.gallavan.app.loadIntVar
import ru.gallavan.app.postValue
import ru.gallavan.app.saveIntVar
import ru.gallavan.app.share

class Logger {
    companion object {
        val TAG = "CameraAR-lg"
        var fileName = "app_log.txt"
        @Volatile var text: String = ""

        /**
         * True from the moment startRecord begins until a stop ends the reading; the reader loop
         * checks it before every 16-byte read.
         */
        @Volatile var continueReading = false

        /**
         * The running logcat process, set by the reader thread and cleared by the stop thread;
         * together with continueReading it marks a recording as starting or running.
         */
        @Volatile var logcat: Process? = null

        /**
         * Preference key under which 1 (recording) or 0 (stopped) is persisted.
         */
        val KEY = "logcatrecording"

        fun deleteFile() {
            val f = File("".getRootDirectory(), fileName)
            if (f.exists()){
                // The size is read before deletion so the alert can report how much was removed,
                // with "0" when formatting yields null.
                val sz = f.length().humanReadableByteCount() ?: "0"
                f.delete()

                SIGNAL_ON_ALERT.postValue(mapOf(KEY_TITLE to "Success", KEY_MESSAGE to "The log file deleted ($sz)"))
            } else {
                SIGNAL_ON_ALERT.postValue(mapOf(KEY_TITLE to "Sorry", KEY_MESSAGE to "The log file does not exist"))
            }
        }

        val fileSize: String
            get() {
            // A missing file has length 0, and a null formatting result becomes an empty string.
            return File("".getRootDirectory(), fileName).length().humanReadableByteCount() ?: ""
        }

        fun loadRecordingState(): Int {
            return loadIntVar(KEY, 0)
        }

        fun saveRecordingState(value: Int) {
            // Reading the value before and after the write shows in logcat whether the save took
            // effect.
            Log.w(TAG, "saveRecordingState was: ${loadRecordingState()}, willbe: $value")
            saveIntVar(KEY, value)
            Log.w(TAG, "saveRecordingState now is: ${loadRecordingState()}, should be: $value")
        }

        fun shareFile() {

            val f = File("".getRootDirectory(), fileName)
            if(f.exists()){
                // Without a live activity the share is skipped silently.
                val activity = MyApp.currentActivity?.get() ?: return

                // The share UI is started on the main thread.
                activity.runOnUiThread {
                    f.share("log.txt", "text/plain", activity)
                }

            } else {
                SIGNAL_ON_ALERT.postValue(mapOf(KEY_TITLE to "Sorry", KEY_MESSAGE to "The log file does not exist"))
            }

        }

        @Synchronized fun startRecord(clear: Boolean = true){

            // A second start is ignored while one is starting or a process is held.
            if(logcat != null || continueReading){
                return
            }
            // Below Lollipop the call returns before any state is changed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return
            }
            val f = File("".getRootDirectory(), fileName)
            f.parentFile?.mkdirs()
            Log.w(TAG, "startRecord ${f.path}")
            try {
                // Set before the thread starts, so a concurrent start or a stop sees a recording
                // in progress even before logcat is assigned.
                continueReading = true
                thread(start = true){
                    if(clear) {
                        Runtime.getRuntime().exec("logcat -c ")
                    }
                    val process = Runtime.getRuntime().exec("logcat d main")
                    logcat = process
                    text = ""
                    // Each read fills only the first 16 bytes, so the array size acts as a cap on
                    // the total copied: after 312,499 full chunks bufferlen is 4,999,984, one more
                    // read fits, and then 5,000,000 + 16 exceeds the cap.
                    val buffer = ByteArray(5000000)
                    var bufferlen = 0
                    val fos = FileOutputStream(f)
                    var len = 0
                    var iter = 0
                    // copy logcat output to the file in 16-byte chunks, capped at the buffer size
                    while(continueReading && bufferlen + 16 <= buffer.size ){
                        len = process.inputStream.read(buffer, 0, 16)
                        // A result of -1 means logcat has closed its output.
                        if(len == -1){
                            break
                        }
                        fos.write(buffer,0, len)
                        bufferlen += len
                        // iter counts reads, not lines.
                        iter++
                    }
                    process.inputStream.close()

                    process.destroy()
                    fos.close()

                    Log.w(TAG, "startRecord total rows readed: $iter")
                }
                // This is persisted as soon as the thread is launched, before the process
                // necessarily exists.
                saveRecordingState(1)
            } catch(e: Exception){
                // Only failures while launching the thread reach here; exceptions inside the
                // thread are not caught by this block.
                Log.w(TAG, "startRecord ${f.path} $e")
            }
        }
        @Synchronized fun stopRecord(ct: Context){

            // Any context that is not an Activity returns with no effect.
            if(ct !is Activity){
                return
            }

            // Nothing to stop when no recording is starting or running.
            if (logcat == null && !continueReading) return

            // Before the reader thread assigns the process, continueReading stays true, so no
            // second start slips in, and the thread below ends the reading once it is assigned.
            if (logcat != null) continueReading = false

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return
            }

            // Runs off the caller's thread because it may sleep until the reader thread assigns
            // the process and until that process exits.
            thread {
                // Waits for the reader thread to assign the process.
                while (logcat == null) {
                    Thread.sleep(10)
                }
                val process = logcat!!
                continueReading = false

                // Process.isAlive exists from API 26 on, so older devices skip waiting for exit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    while(process.isAlive){
                        Thread.sleep(100)
                    }
                }

                val f = File("".getRootDirectory(), fileName)

                // Polls text at most three times, 100 ms apart, which adds up to about 300 ms.
                for(i in 0..2){
                    if(text.isNotEmpty()){
                        break
                    }
                    Thread.sleep(100)
                }
                // Clearing logcat only after the waits keeps a new startRecord blocked until this
                // stop finishes.
                logcat = null
                text = ""
                try {
                    Log.w(TAG, "${f.path} size: ${f.length()}")
                } catch(e: Exception){
                    Log.w(TAG, "stopRecord ${f.path} log fail: $e")
                }

                saveRecordingState(0)
            }
        }

    }
}
