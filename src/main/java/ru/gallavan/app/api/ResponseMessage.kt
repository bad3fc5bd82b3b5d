/*
 * Serializable reply carrying a success flag, message text and mess_id, each defaulted.
 */
package ru.gallavan.app.api

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding still succeeds when a field is absent.
 */
@Serializable
data class ResponseMessage(
    var success: Boolean = false,
    var message: String = "",
    var mess_id: Int = 0,
)
