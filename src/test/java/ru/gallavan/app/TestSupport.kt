package ru.gallavan.app

import android.os.Looper
import java.io.File
import java.net.Socket
import org.robolectric.Shadows.shadowOf

/** The backend's stand-in, stubs/backend served by Python's http.server at backend_url. */
object StandIn {
    private var process: Process? = null

    fun start() {
        if (process?.isAlive == true) return
        process = ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1", "--directory", "stubs/backend")
            .redirectErrorStream(true).redirectOutput(File("target/stand-in.log")).start()
        repeat(200) {
            if (runCatching { Socket("localhost", 8765).close() }.isSuccess) return
            Thread.sleep(50)
        }
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }
}

/** Runs the main looper until condition holds, while background threads work; fails after 10 s. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (true) {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
