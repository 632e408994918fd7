/*
 * Started service that handles the reject action for an incoming call. It posts a call-status
 * notification, cancels the incoming-call notification, rejects the invite carried in the start
 * intent and stops itself. Unlike the acceptance service it needs nothing from
 * CallInviteRepository, because the invite is rejected directly.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.twilio.voice.CallInvite

class InboundCallRejectionService : Service() {
  var notificationManager: NotificationManager? = null

  /*
   * 'reject' the incoming call.
   */
  private fun rejectInvite(callInvite: CallInvite?, incomingCallNotificationId: Int) {
    // The status notification is posted before the invite is checked, so it appears even when the
    // intent held no invite.
    CallNotificationHelper.showCallStatusNotification(applicationContext, 6)

    notificationManager?.cancel(incomingCallNotificationId)
    // A missing invite skips the reject call, but the service still stops.
    callInvite?.reject(applicationContext)
    stopSelf()
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
    notificationManager = baseContext
      .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val action = intent.action

    if (action != null) {
      val incomingCallInvite = intent.getParcelableExtra<CallInvite?>("INCOMING_CALL_INVITE")
      // A missing id defaults to 0, so notification id 0 is the one cancelled.
      val incomingCallNotificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0)

      if (action == "ACTION_REJECT") {
        rejectInvite(incomingCallInvite, incomingCallNotificationId)
      } else {
        // Any other non-null action stops the service without touching the notification.
        stopSelf()
      }
    }
    return START_NOT_STICKY
  }
}
