package ru.gallavan.app.api.pushcompany

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.gallavan.app.fetchBackend
import ru.gallavan.app.fread
import ru.gallavan.app.getRootDirectory

/** One notification of the campaign; delay is in ms from the campaign's start. */
@Serializable
data class PushCompanyItem(val delay: Long? = null, val text: String? = null, val link: String? = null)

@Serializable
data class PushCompany(val items: List<PushCompanyItem>? = null)

/** The push campaign, fetched from the backend and kept on disk in DISC_DIR. */
class PushCompanyAPI {

    /** Drops the kept campaign and its progress. */
    fun invalidateDisc() {
        File(DISC_DIR).deleteRecursively()
    }

    companion object {
        const val TAG = "CameraAR-pca"
        const val FILE_NAME = "company.json"
        val obj = PushCompanyAPI()
        val DISC_DIR: String get() = "pushcompany".getRootDirectory()
        private val json = Json { ignoreUnknownKeys = true }

        /** The kept campaign, fetched first when none is kept or update is true; null when none is to be had. */
        fun getCacheSync(update: Boolean, context: Context?): PushCompany? {
            val path = "$DISC_DIR/$FILE_NAME"
            var text = if (update) null else path.fread(context)
            if (text == null) {
                text = fetchBackend("pushcompany.json") ?: return path.fread(context)?.let { decode(it) }
                File(path).apply { parentFile?.mkdirs() }.writeText(text)
            }
            return decode(text)
        }

        private fun decode(text: String): PushCompany? = try {
            json.decodeFromString(PushCompany.serializer(), text)
        } catch (e: Exception) {
            Log.w(TAG, "getCacheSync() can't read the campaign: $e")
            null
        }
    }
}
