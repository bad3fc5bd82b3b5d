/*
 * Posts one notification per push campaign item. On Android O and later it first makes sure the
 * channel exists. It then builds a notification whose tap opens EntryPointActivity with the link
 * as ACTION_VIEW data.
 */
package ru.gallavan.app.api.pushcompany

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.gallavan.app.EntryPointActivity

class NotificationUtility {
    companion object {
        /**
         * The last id handed out; ids grow by at least one per call, even when two calls fall in
         * the same second.
         */
        private var lastId = 0

        /** A notification with text that opens link in the app. */
        fun fire(context: Context?, text: String, link: String) {
            context ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists is allowed, so this can run on every
                // call.
                val channel = NotificationChannel(PushService.CHANNEL_ID, PushService.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            }
            // A new id for each, so that no notification replaces an earlier one
            val id = maxOf(lastId + 1, (System.currentTimeMillis() / 1000).toInt()).also { lastId = it }
            val open = Intent(context, EntryPointActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(link))
            // The id doubles as the request code, so each notification keeps its own pending
            // intent and link rather than sharing one.
            val contentIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = NotificationCompat.Builder(context, PushService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(context).notify(id, notification)
        }
    }
}
