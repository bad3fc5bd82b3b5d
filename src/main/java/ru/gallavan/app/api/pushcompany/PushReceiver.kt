/*
 * Runs a notification chain on alarms. On boot it counts the entries already written to the
 * progress file and schedules the item at that count. On any other broadcast it shows the
 * notification from the intent's extras, logs it to the progress file and schedules the next
 * cached item. The progress file is shared with PushService, which appends entries in the same
 * format.
 */
package ru.gallavan.app.api.pushcompany

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import ru.gallavan.app.countMatches
import ru.gallavan.app.fappend
import ru.gallavan.app.fread
import ru.gallavan.app.getFormattedForDeviceId
import java.util.Calendar
import java.util.Date

class PushReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context?, intent: Intent?) {

		Log.w(TAG, "PushReceiver.onReceive ${intent?.getStringExtra("text")} context: $context")

		val action = intent?.action
		// Each shown message appends exactly one `<message` entry here, so the count of entries
		// equals the number of items already shown.
		val file = PushCompanyAPI.DISC_DIR + "/progress.txt"

		if (action == Intent.ACTION_BOOT_COMPLETED) {
			// Resume the chain from the number of messages already shown
			val content = file.fread(context = context) ?: return
			// For example, three logged entries give index 3, so items[3] is scheduled next.
			val index = content.countMatches("<message")
			val sync = PushCompanyAPI.getCacheSync(false, context)
			val items = sync?.items ?: return
			// items[index] is the first one not shown yet; a count past the last index ends the chain.
			if (index in 0..items.size - 1) {
				scheduleNext(context, intent, index)
			}
		} else {
			// A missing text or link drops the broadcast: nothing is shown, logged or scheduled.
			val text = intent?.getStringExtra("text") ?: return
			val link = intent?.getStringExtra("link") ?: return
			NotificationUtility.fire(context, text, link)
			file.fappend("<message date=\"${getFormattedForDeviceId(Date())}\"> $text</message>\n")
			scheduleNext(context, intent)
		}
	}

	fun scheduleNext(context: Context?, intent: Intent?, index: Int) {
		val sync = PushCompanyAPI.getCacheSync(false, context)
		val items = sync?.items ?: return
		// An item without a delay ends the chain, because no alarm is set.
		val delay = items[index].delay?.toLong() ?: return
		// Delays are counted from the start; wait only the gap after the previous item (the first waits its delay)
		val timeOffset = (delay - (if (index == 0) 0L else items[index-1].delay?.toLong() ?: return))
		val calendar = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + timeOffset }
		val intentForService = Intent(context, PushReceiver::class.java)
		intentForService.putExtra("text", items[index].text)
		intentForService.putExtra("link", items[index].link)
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new alarm
		// replaces any pending one along with its extras.
		val serviceIntent = PendingIntent.getBroadcast(context, 0, intentForService, PendingIntent.FLAG_UPDATE_CURRENT)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			val alarmService = context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
			alarmService?.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, serviceIntent)
		}
	}

	fun scheduleNext(context: Context?, intent: Intent?) {
		val text = intent?.getStringExtra("text")
		val sync = PushCompanyAPI.getCacheSync(false, context)
		val items = sync?.items ?: return
		// The shown item is found by its text. With duplicate texts, the first match wins, and an
		// unknown text gives -1, which schedules nothing.
		val index = items.map{ it.text }.indexOf(text)
		// The upper bound size - 2 keeps index + 1 valid, so showing the last item ends the chain.
		if (index in 0..items.size - 2) {
			scheduleNext(context, intent, index + 1)
		}
	}

	companion object {

		const val TAG = "CameraAR-pr"
	}
}
