/*
 * Connects the app's Metrica abstraction to AppMetrica analytics and push. initOnce activates the
 * SDK with the API key from resources, turns on activity auto-tracking and push, stores the push
 * token, and registers two signal observers: one that answers PushHandler's payload-key query, and
 * one that forwards reported events to AppMetrica. processPushIntents needs a current activity; it
 * handles that activity's own intent, then replays the intents PushHandler queued while no
 * activity was available. The companion fields isInited and instantPrefix are shared across the
 * process.
 */
package ru.gallavan.appmetricapush

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.push.YandexMetricaPush
import ru.gallavan.app.AnyToken
import ru.gallavan.app.KEY_NAME
import ru.gallavan.app.KEY_PARAMS
import ru.gallavan.app.Metrica
import ru.gallavan.app.MyApp
import ru.gallavan.app.R
import ru.gallavan.app.SIGNAL_ON_REPORT_EVENT
import ru.gallavan.app.SIGNAL_YANDEX_PAYLOAD_GET
import ru.gallavan.app.STAT_EVENT_OPEN_APPLICATION
import ru.gallavan.app.isInstantApp
import ru.gallavan.app.observeForever
import ru.gallavan.app.reportEvent
import ru.gallavan.app.saveStringVar

class MetricaImpl: Metrica() {

    override fun isAbstract() = false

    override fun processPushIntents() {
        // With no current activity, the queue is not drained; queued intents wait for a later call
        // that has one.
        val ctx = MyApp.currentActivity?.get() ?: return
        // The elvis return fires only when the activity's intent is null, and in that case the
        // queued intents are not replayed either.
        ctx.intent?.let {
            PushHandler.handlePayload(it, ctx)
        } ?: return
        // Each handled intent is removed from the head of the queue; the loop ends because
        // handlePayload with a non-null activity never queues again.
        while (PushHandler.getSilentIntents().isNotEmpty()) {
            val intent = PushHandler.getSilentIntents()[0]
            PushHandler.handlePayload(intent, ctx)
            PushHandler.getSilentIntents().removeAt(0)
        }
    }

    override fun handlePayload(intent: Intent, context: Activity?) {
        Log.w(TAG, "Metrica.handlePayload(intent: $intent, context: $context)")
        PushHandler.handlePayload(intent, context)
    }

    override fun saveTokenToDisc(): Map<String, String>? {
        val tokens: Map<String, String>? = YandexMetricaPush.getTokens()
        // Stores the "firebase" token, or an empty value when the map or that entry is missing.
        saveStringVar("push_token", tokens?.get("firebase") ?: "")
        Log.w(MyApp.TAG, "MetricaImpl push-tokens: $tokens")
        return tokens
    }

    companion object {
        var isInited: Boolean = false
        var instantPrefix: String = ""
    }
    override fun initOnce() {
        // The flag is set before the checks below, so if MyApp.self or the context is missing,
        // later calls still stop here.
        if (isInited) return
        isInited = true
        Log.w(TAG, "MetricaImpl initOnce()")

        val myApp = MyApp.self ?: return
        // Prefers the visible activity and falls back to the application context.
        val ctx: Context? = MyApp.currentActivity?.get() ?: myApp.applicationContext

        if (ctx == null)
            return

        val config: YandexMetricaConfig =
            YandexMetricaConfig.newConfigBuilder(ctx.getString(R.string.appmetrica_api_key))
                .withLogs()
                .build()
        YandexMetrica.activate(ctx, config)


        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(myApp)
        YandexMetricaPush.init(ctx)
        saveTokenToDisc()


        // Supplies the extra key under which push intents carry their payload;
        // PushHandler.getPayloadKey reads it back through this signal.
        observeForever(SIGNAL_YANDEX_PAYLOAD_GET) {
            val token = it as? AnyToken ?: return@observeForever
            token.value = ".extra.payload"
        }


        observeForever(SIGNAL_ON_REPORT_EVENT) {
            val map = it as? Map<*, *> ?: return@observeForever
            val eventName = map[KEY_NAME] as? String ?: return@observeForever
            // A missing or non-map params entry becomes null, and the event is then reported
            // without parameters.
            val eventParams = map[KEY_PARAMS] as? Map<String, Any>

            Log.w(TAG, "SIGNAL_ON_REPORT_EVENT eventName: \"$eventName\" params: ${eventParams?.let {"Some"} ?: "null"}")

            // In an instant app, an event named "open" is reported as "instant_open".
            YandexMetrica.reportEvent("$instantPrefix$eventName", eventParams)
        }

        // The observer reads instantPrefix when each event arrives, not when it is registered, so
        // assigning it here still applies to every later event.
        instantPrefix = if (isInstantApp(myApp)) "instant_" else ""

        reportEvent(STAT_EVENT_OPEN_APPLICATION)


    }

    }
