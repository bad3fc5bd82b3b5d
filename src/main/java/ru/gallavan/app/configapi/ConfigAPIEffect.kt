/*
 * A kotlinx-serializable record for one effect, with nullable file, size and bg fields.
 */
package ru.gallavan.app.configapi

@kotlinx.serialization.Serializable
data class ConfigAPIEffect (
    var file: String?,
    var size: Int?,
    var bg: String?
)
