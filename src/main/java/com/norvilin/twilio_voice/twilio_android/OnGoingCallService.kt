package com.norvilin.twilio_voice.twilio_android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Keeps the app in the foreground during a call, with an ongoing notification naming the other party. */
class OnGoingCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra("NAME") ?: ""
        startForeground(
            ONGOING_NOTIFICATION_ID,
            CallNotificationHelper.builder(this).setContentTitle(getString(R.string.ongoing_call, name)).setOngoing(true).build()
        )
        return START_NOT_STICKY
    }

    companion object {
        const val ONGOING_NOTIFICATION_ID = 3

        /** False when the service cannot be started. */
        fun start(context: Context, name: String, outgoing: Boolean): Boolean = try {
            context.startForegroundService(Intent(context, OnGoingCallService::class.java).putExtra("NAME", name)) != null
        } catch (e: Exception) {
            false
        }

        fun stop(context: Context, name: String, outgoing: Boolean) {
            context.stopService(Intent(context, OnGoingCallService::class.java))
        }
    }
}
