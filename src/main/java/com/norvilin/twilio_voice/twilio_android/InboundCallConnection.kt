/*
 * Drives one incoming call through Android Telecom: creating the connection marks it ringing, and
 * later state changes switch the shared AudioRouteController between its headset route and a
 * reset. Answering or rejecting reads the pending invite from CallInviteRepository and sends it,
 * with the notification id, to the acceptance or rejection service. Either path then closes
 * InboundCallActivity if it is running.
 */
package com.norvilin.twilio_voice.twilio_android

import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.Connection
import android.util.Log
import androidx.core.content.ContextCompat
import f4.AudioRouteController
import repository.CallInviteRepository
import i4.BaseCallConnection

class InboundCallConnection(
    private val context: Context,
    private val notificationId: Int,
    callSID: String,
) : BaseCallConnection(context, callSID) {

    /**
     * Marks the connection ringing as soon as it exists, so Telecom treats it as an incoming call
     * from the start.
     */
    init {
        setRinging()
    }

    override fun onStateChanged(state: Int) {
        // The base handling runs first; the audio route is changed only after it.
        super.onStateChanged(state)
        when (state) {
            Connection.STATE_RINGING -> {
                // The headset route is requested only while ringing; both ACTIVE and DISCONNECTED
                // reset it, and any other state leaves the route as it is.
                AudioRouteController.getInstance(context).headset()
            }

            Connection.STATE_ACTIVE -> {
                AudioRouteController.getInstance(context).reset()
            }

            Connection.STATE_DISCONNECTED -> {
                AudioRouteController.getInstance(context).reset()
            }

            else -> {
            }
        }
    }

    /**
     *  Silence the incoming call.
     *
     *  The audio route is always reset; the base handler is only called from API 29 on.
     */
    override fun onSilence() {
        AudioRouteController.getInstance(context).reset()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.onSilence()
        }
    }


    /**
     * Answer the incoming call through InboundCallAcceptanceService
     */
    override fun onAnswer() {
        super.onAnswer()
        Log.d("HLCallIncomingConnection", "onAnswer")
        val acceptIntent = Intent(context, InboundCallAcceptanceService::class.java)
        acceptIntent.apply {
            action = "ACTION_ACCEPT"
            // The invite is read at answer time, so the service gets whatever invite the
            // repository holds at that moment.
            putExtra(
                "INCOMING_CALL_INVITE",
                CallInviteRepository.getInstance(context).getPendingInvite()
            )
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            context.startService(this)
            // This runs after the service start, so the acceptance is sent before the ringing
            // screen is asked to close.
            killInboundActivity()
        }
    }

    /**
     *  Decline the incoming call through InboundCallRejectionService
     */
    override fun onReject() {
        super.onReject()
        Log.d("HLCallIncomingConnection", "onReject")
        val rejectIntent = Intent(context, InboundCallRejectionService::class.java)
        rejectIntent.apply {
            action = "ACTION_REJECT"
            putExtra(
                "INCOMING_CALL_INVITE",
                CallInviteRepository.getInstance(context).getPendingInvite()
            )
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            context.startService(this)
            killInboundActivity()
        }
    }

    private fun killInboundActivity() {
        // The close request is sent only while the activity is between being started and being
        // destroyed; if it never started or is already gone, nothing is sent.
        if (InboundCallActivity.getLifecycleState() !in setOf(InboundCallActivityLifecycle.NOT_STARTED, InboundCallActivityLifecycle.ON_DESTROY)) {
            val killInboundActivityIntent = Intent(context, InboundCallActivity::class.java)
            killInboundActivityIntent.action = "KILL_INBOUND_ACTIVITY"
            // Create new Task For InboundCallScreen
            killInboundActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Android rejects starting an activity from a non-activity context unless
            // FLAG_ACTIVITY_NEW_TASK is set, so the flag must be added before this call.
            ContextCompat.startActivity(context, killInboundActivityIntent, null)
        }
    }
}
