package ru.gallavan.app.configapi

import kotlinx.serialization.json.Json
import ru.gallavan.app.fetchBackend

class ConfigAPI {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** The backend's config, fetched on each read; null when it can't be had. */
        val configWebOnly: ConfigAPIResponse?
            get() = fetchBackend("config.json")?.let {
                try {
                    json.decodeFromString(ConfigAPIResponse.serializer(), it)
                } catch (e: Exception) {
                    null
                }
            }
    }
}
