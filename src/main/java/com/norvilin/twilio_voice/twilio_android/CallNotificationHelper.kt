package com.norvilin.twilio_voice.twilio_android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object CallNotificationHelper {
    const val STATUS_NOTIFICATION_ID = 2

    /** The notification builder on the app's calls channel, creating the channel when needed. */
    fun builder(context: Context): Notification.Builder {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("calls", context.getString(R.string.call_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
        return Notification.Builder(context, "calls").setSmallIcon(R.drawable.ic_call)
    }

    /** Tells how a call ended: 1 failed, 2 hung up, 6 declined, any other status disconnected. */
    fun showCallStatusNotification(context: Context, status: Int) {
        val text = when (status) {
            1 -> R.string.call_failed
            2 -> R.string.call_ended
            6 -> R.string.call_declined
            else -> R.string.call_disconnected
        }
        context.getSystemService(NotificationManager::class.java)
            .notify(STATUS_NOTIFICATION_ID, builder(context).setContentTitle(context.getString(text)).build())
    }
}
