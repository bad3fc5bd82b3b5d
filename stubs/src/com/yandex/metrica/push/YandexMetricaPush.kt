// Stand-in for the AppMetrica Push SDK (com.yandex.android:mobmetricapushlib), which no registry here
// serves. No push server stands behind it: init does the registration on this machine, issuing this
// install a token of its own (a random UUID made at the first init and kept for the process), which
// getTokens gives under "firebase" once init has run, and null before.
package com.yandex.metrica.push

import android.content.Context
import java.util.UUID

object YandexMetricaPush {
    private var token: String? = null

    fun init(context: Context) {
        if (token == null) token = UUID.randomUUID().toString()
    }

    fun getTokens(): Map<String, String>? = token?.let { mapOf("firebase" to it) }
}
