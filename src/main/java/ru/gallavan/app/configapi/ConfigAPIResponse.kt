/*
 * A kotlinx-serializable wrapper that holds a nullable list of ConfigAPIEffect entries.
 */
package ru.gallavan.app.configapi

@kotlinx.serialization.Serializable
data class ConfigAPIResponse(
    var effects: List<ConfigAPIEffect>?
)
