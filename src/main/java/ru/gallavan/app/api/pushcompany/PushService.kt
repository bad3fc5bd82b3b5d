/*
 * Handles queued work the same way as PushReceiver's non-boot path: it shows a notification and
 * appends a progress entry. A missing extra falls back to a default instead of aborting, and no
 * next item is scheduled here.
 */
package ru.gallavan.app.api.pushcompany

import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import ru.gallavan.app.fappend
import ru.gallavan.app.getFormattedForDeviceId
import java.util.Date

class PushService : JobIntentService() {

	override fun onHandleWork(intent: Intent) {

		Log.w(PushReceiver.TAG, "PushService.onHandleWork ${intent.getStringExtra("text")}")

		val text = intent.getStringExtra("text") ?: ""
		val link = intent.getStringExtra("link") ?: ""
		NotificationUtility.fire(applicationContext, text, link)
		(PushCompanyAPI.DISC_DIR + "/progress.txt").fappend("<message date=\"${getFormattedForDeviceId(Date())}\"> $text</message>\n")
	}

	companion object {

		const val CHANNEL_ID = "ru.gallavan.app.api.pushcompany"
		const val CHANNEL_NAME = "miscellaneous"
	}
}
