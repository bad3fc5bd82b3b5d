// Stand-in for the AppMetrica Push SDK (com.yandex.android:mobmetricapushlib), which no registry here
// serves. No push server stands behind it, so it holds no token.
package com.yandex.metrica.push

import android.content.Context

object YandexMetricaPush {
    fun init(context: Context) {}

    fun getTokens(): Map<String, String>? = null
}
