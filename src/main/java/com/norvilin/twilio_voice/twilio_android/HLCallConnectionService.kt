/*
 * Telecom connection service that builds the Connection object for each incoming or outgoing call
 * and keeps the most recently created one in a process-wide slot. Incoming calls take their caller
 * details from the pending invite in CallInviteRepository, while outgoing calls take the call SID
 * and number from the request extras. Other code reads or tears down that shared connection
 * through the companion object.
 */
package com.norvilin.twilio_voice.twilio_android

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import i4.BaseCallConnection
import call.CallInviteInfo
import logging.Logger
import repository.CallInviteRepository

class HLCallConnectionService : ConnectionService() {
  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?
  ): Connection {
    super.onCreateIncomingConnection(connectionManagerPhoneAccount, request)
    Logger.log(TAG, "onCreateIncomingConnection")

    // request is forced non-null, so a null request throws; a missing notification-id extra reads
    // as 0 from the Bundle.
    val extras = request!!.extras
    val incomingCallNotificationId = extras.getInt("INCOMING_CALL_NOTIFICATION_ID")

    val callInviteRepository = CallInviteRepository.getInstance(applicationContext)
    // Only the repository's pending invite supplies caller details, not the request; if none is
    // pending the SID becomes an empty string and CallInviteInfo receives null.
    val callInvite = callInviteRepository.getPendingInvite()

    val inboundCallConnection =
      InboundCallConnection(
        applicationContext,
        incomingCallNotificationId,
        callInvite?.callSid ?: ""
      )
    inboundCallConnection.setAddress(CallInviteInfo.getAddress(callInvite), TelecomManager.PRESENTATION_ALLOWED)
    inboundCallConnection.setCallerDisplayName(CallInviteInfo.getDisplayName(callInvite), TelecomManager.PRESENTATION_ALLOWED)

    // Overwrites any earlier connection without destroying it, so destroyActiveConnection acts
    // only on the latest one.
    activeConnection = inboundCallConnection
    return inboundCallConnection
  }

  override fun onCreateOutgoingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?
  ): Connection? {
    super.onCreateOutgoingConnection(connectionManagerPhoneAccount, request)

    val extras = request?.extras
    // Unlike the incoming path, a null request is tolerated here and yields an empty call SID.
    val callSid = extras?.getString("CALL_SID")

    val callConnection = BaseCallConnection(
      applicationContext,
        callSid ?: ""
    )

    callConnection.setAddress(
      Uri.parse("tel:${extras?.getString("EXTRA_OUTGOING_CALL_NUMBER")}"),
      TelecomManager.PRESENTATION_ALLOWED
    )

    activeConnection = callConnection

    return callConnection
  }

  companion object {
    /**
     * Holds whichever connection either create method made last; its base-class type lets the
     * InboundCallConnection subtype be stored too.
     */
    private var activeConnection: BaseCallConnection? = null
    private const val TAG = "HLCallConnectionService"

    fun getActiveConnection(): BaseCallConnection? {
      return activeConnection
    }

    fun destroyActiveConnection() {
      // Destroys and clears the slot, and does nothing when it is already empty, so a second call
      // destroys nothing.
      val connection = getActiveConnection()
      if (connection != null) {
        connection.destroy()
        activeConnection = null
      }
    }
  }
}
