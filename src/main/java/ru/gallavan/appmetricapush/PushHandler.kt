/*
 * Routes incoming push intents to deep-link handling. handlePayload gets the payload extra key
 * through SIGNAL_YANDEX_PAYLOAD_GET and reads the action, data string and payload. When no
 * activity is given, it parks the intent in silentIntents so MetricaImpl.processPushIntents can
 * replay it later. With an activity, a silent push that has a payload takes priority over the data
 * string, and whichever applies goes to receiveDeepLink. All state lives in the companion object.
 */
package ru.gallavan.appmetricapush

import android.app.Activity
import android.content.Intent
import android.util.Log
import java.util.ArrayList
import ru.gallavan.app.AnyToken
import ru.gallavan.app.MyApp
import ru.gallavan.app.SIGNAL_YANDEX_PAYLOAD_GET
import ru.gallavan.app.api.pushcompany.PushCompanyAPI
import ru.gallavan.app.setValue

class PushHandler {
    companion object {
        private var silentIntents: ArrayList<Intent>  = arrayListOf()
        private var TAG: String = "CameraAR-mtrc"

        fun getPayloadKey(): String {
            // Sends a mutable token through the signal and returns whatever an observer wrote into
            // it; without an observer, the token's initial value comes back unchanged.
            val token = AnyToken("")
            setValue(SIGNAL_YANDEX_PAYLOAD_GET, token)
            return token.value.toString()
        }

        fun handlePayload(intent: Intent, context: Activity?) {
            val payloadKey = getPayloadKey()

            Log.w(getTAG(),
                    "PushHandler.handlePayload(\n" +
                    "$intent)\n" +
                    "action: ${intent.action ?: "\"\""}\n" +
                    "payload: ${intent.getStringExtra(payloadKey) ?: "\"\""}\n" +
                    "dataString: ${intent.dataString ?: "\"\""}\n" +
                    "extras: ${intent.extras ?: "\"\""}")

            val action = intent.action ?: ""
            val dataString: String = intent.dataString ?: ""
            val payload = intent.getStringExtra(payloadKey) ?: ""


            // The intent is queued before any routing, even if it has neither a payload nor a data
            // string.
            if (context == null) {
                getSilentIntents().add(intent)
                Log.w(getTAG(), "context is null wait for activity. silentIntents.add(intent)")
                return
            }

            val isSilentPush = action == "ru.gallavan.app.action.ymp.SILENT_PUSH_RECEIVE"

            // A silent push with an empty payload falls through to the data-string branch; a
            // payload of "invalidate.push.company" goes to receiveDeepLink and also triggers
            // invalidateDisc.
            if (isSilentPush && payload.isNotEmpty()) {
                MyApp.metrica?.receiveDeepLink(payload)
                if (payload == "invalidate.push.company") {
                    PushCompanyAPI.obj.invalidateDisc()
                }
            }
            else if (dataString.isNotEmpty()) {
                MyApp.metrica?.receiveDeepLink(dataString)
            }


        }


        /**
         * Returns the live list rather than a copy, so removals by callers change the queue
         * itself.
         */
        fun getSilentIntents(): ArrayList<Intent> {
            return silentIntents
        }

        fun setSilentIntents(list: ArrayList<Intent>) {
            silentIntents = list
        }

        fun getTAG(): String {
            return TAG
        }

        fun setTAG(tag: String) {
            TAG = tag
        }
    }

}
