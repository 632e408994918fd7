/*
 * Started service that handles the accept action for an incoming call. It reads the invite and
 * notification id from the start intent, removes the incoming-call notification, and hands the
 * invite to the acceptor kept in CallInviteRepository. onStartCommand must run first because it
 * sets notificationManager, which acceptInvite uses.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.twilio.voice.CallInvite
import repository.CallInviteRepository

class InboundCallAcceptanceService : Service() {
  var notificationManager: NotificationManager? = null

  /*
   * 'accept' the incoming call.
   */
  private fun acceptInvite(callInvite: CallInvite?, incomingCallNotificationId: Int) {
    notificationManager?.cancel(incomingCallNotificationId)

    val callInviteRepository = CallInviteRepository.getInstance(baseContext)
    val acceptor = callInviteRepository.getCallInviteAcceptor()

    // Accepting needs both an invite from the intent and an acceptor in the repository; if either
    // is missing the call is not accepted, yet the notification is still cancelled and the service
    // still stops.
    if (callInvite != null && acceptor != null) {
      acceptor.accept(callInvite)
    }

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

      if (action == "ACTION_ACCEPT") {
        acceptInvite(incomingCallInvite, incomingCallNotificationId)
      } else {
        stopSelf()
      }
    }
    // The system does not recreate the service after killing it unless new start intents are
    // pending.
    return START_NOT_STICKY
  }
}
