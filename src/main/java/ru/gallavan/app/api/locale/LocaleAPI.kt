package ru.gallavan.app.api.locale

import android.content.Context
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.gallavan.app.fetchBackend
import ru.gallavan.app.runOnMainThread

/** The backend's texts for the device's language, kept on disk once fetched. */
class LocaleAPI {
    companion object {
        @Volatile
        private var texts: Map<String, String> = emptyMap()

        private val language: String get() = Locale.getDefault().language

        /** The backend's text for key, null when it has none. */
        fun value(key: String): String? = texts[key]

        /** Fetches the texts when none are kept, then runs block on the main thread. */
        fun updateCacheIfNeed(context: Context, block: () -> Unit) {
            val file = File(context.filesDir, "locale/$language.json")
            thread {
                if (!file.exists()) {
                    fetchBackend("locale/$language.json")?.let { file.apply { parentFile?.mkdirs() }.writeText(it) }
                }
                texts = try {
                    (Json.parseToJsonElement(file.readText()) as JsonObject)
                        .mapValues { (it.value as JsonPrimitive).content }
                } catch (e: Exception) {
                    emptyMap()
                }
                runOnMainThread(0, block)
            }
        }
    }
}
