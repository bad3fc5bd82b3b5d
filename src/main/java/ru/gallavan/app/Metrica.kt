/*
 * Open base implementation whose hooks mostly only log, for subclasses to override. handlePayload
 * logs the intent and passes its data string to receiveDeepLink. receiveDeepLink accepts a link
 * only when readCompanyIdFromQR is positive and queues it in both QRActivator.remoteQRs and
 * intentQRs. It then asks the current activity's QRActivator to pop a pending QR, but only when
 * that activator is idle and activation is complete.
 */
package ru.gallavan.app

import android.app.Activity
import android.content.Intent
import android.util.Log

open class Metrica {
    companion object {
        val TAG = "CameraAR-mtrc"
    }

    open fun processPushIntents() {
        Log.w(TAG, "Metrica.processPushIntents() default stub")
    }

    open fun initOnce() {
        Log.w(TAG, "Metrica.initOnce() default stub")
    }

    /**
     * The base implementation saves nothing and returns null.
     */
    open fun saveTokenToDisc(): Map<String, String>? = null

    open fun handlePayload(intent: Intent, context: Activity?) {
        Log.w(TAG, buildString {
            append("MetricaDefault.handlePayload() (\n$intent)\n")
            append("action: ${intent.action ?: "\"\""}\ndataString: ${intent.dataString ?: "\"\""}\nextras: ${intent.extras ?: "\"\""}")
        })
        // An intent without a data string returns without calling receiveDeepLink.
        intent.dataString?.let{ receiveDeepLink(it) } ?: return
    }

    open fun receiveDeepLink(value: String) {
        Log.w(TAG, "receiveDeepLink (\"${value}\") CompanyIdFromQR: ${readCompanyIdFromQR(value)}")
        if (readCompanyIdFromQR(value) > 0) {
            // remoteQRs is locked before intentQRs here, and both lists get the same value.
            synchronized(QRActivator.remoteQRs) {
                QRActivator.remoteQRs.add(value)
                synchronized(QRActivator.intentQRs) { QRActivator.intentQRs.add(value) }
            }
            val activatorHolder = MyApp.currentActivity?.get() as? QRActivator.IGetQRActivator
            val qrActivator = activatorHolder?.GetQRActivator()
            // Both checks must be true. A null holder or activator fails them, which leaves the
            // link only in the queues.
            if (qrActivator?.qrProcessing == false &&
                    activatorHolder?.isCompleteActivation() == true) {
                Log.w(TAG, "opening $value")
                qrActivator?.popPendingQR(null)
            } else
                Log.w(TAG, "opening \"${value}\" wait until (qrProcessing == false), now qrActivator: " +
                        "$qrActivator, qrProcessing: ${qrActivator?.qrProcessing}")
        }
    }

    open fun isAbstract(): Boolean = true
}
