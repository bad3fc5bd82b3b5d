package ru.gallavan.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun runOnMainThread(delayMs: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, delayMs)
}

/** This build downloads no native libraries: the block runs on the main thread. */
fun afterSoDownload(activity: Activity, block: () -> Unit) = runOnMainThread(0, block)

fun isInstantApp(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.packageManager.isInstantApp

fun getVersionAndBuildNumber(context: Context): String {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    @Suppress("DEPRECATION")
    return "${info.versionName} (${info.versionCode})"
}

fun getMemoryInfo(): String = Runtime.getRuntime().run {
    "used ${(totalMemory() - freeMemory()) shr 20} MB of ${maxMemory() shr 20} MB"
}

/** The company id that a QR link carries as its last path segment, -1 when it has none. */
fun getIntPartOfQR(text: String): Int =
    Regex("/(\\d+)/?$").find(text.trim())?.groupValues?.get(1)?.toIntOrNull() ?: -1

fun readCompanyIdFromQR(link: String): Int = getIntPartOfQR(link)

// The app's preferences
private fun preferences() = MyApp.self?.getSharedPreferences("label", Context.MODE_PRIVATE)

fun saveStringVar(key: String, value: String) {
    preferences()?.edit()?.putString(key, value)?.apply()
}

fun loadIntVar(key: String, default: Int): Int = preferences()?.getInt(key, default) ?: default

fun saveIntVar(key: String, value: Int) {
    preferences()?.edit()?.putInt(key, value)?.apply()
}

/** The app's own folder for its files, with this as the path below it. */
fun String.getRootDirectory(): String = File(MyApp.self?.filesDir, this).path

/** Text of the file at this path, null when there is none; a relative path is taken below the context's files. */
fun String.fread(context: Context? = null): String? {
    val file = File(this).let { if (it.isAbsolute || context == null) it else File(context.filesDir, this) }
    return if (file.isFile) file.readText() else null
}

fun String.fappend(text: String) {
    File(this).apply { parentFile?.mkdirs() }.appendText(text)
}

fun String.countMatches(sub: String): Int = windowed(sub.length).count { it == sub }

fun getFormattedForDeviceId(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)

fun Long.humanReadableByteCount(): String? {
    if (this <= 0) return null
    if (this < 1024) return "$this B"
    var value = this.toDouble()
    var unit = -1
    while (value >= 1024 && unit < 5) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %sB", value, "KMGTPE"[unit])
}

fun Int.msToText(): String = String.format(Locale.US, "%02d:%02d", this / 60000, this / 1000 % 60)

/** Offers a copy of this file, named name, to other apps through a chooser. */
fun File.share(name: String, mime: String, activity: Activity) {
    val copy = copyTo(File(activity.cacheDir, name), overwrite = true)
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", copy)
    val intent = Intent(Intent.ACTION_SEND)
        .setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivity(Intent.createChooser(intent, name))
}

/**
 * Body of the backend's answer to path, null when it can't be had. The base URL is the
 * backend_url setting; call off the main thread.
 */
fun fetchBackend(path: String): String? {
    val base = MyApp.self?.getString(R.string.backend_url) ?: return null
    return try {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        try {
            if (connection.responseCode == 200) connection.inputStream.bufferedReader().readText() else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
