/*
 * Manages one Twilio Voice call per instance, either placed outbound through Voice.connect and
 * TelecomManager.placeCall, or accepted from an invite that CallInviteRepository passes to
 * acceptInvite. Both paths store the call in activeCall and share one Call.Listener. That listener
 * turns SDK callbacks into named events for the CallEventListener, starts or stops
 * OnGoingCallService, and updates the Telecom connection kept by HLCallConnectionService. The
 * getters, the mute and hold toggles, and disconnectCall all read activeCall and return null or
 * false when there is no call. The outgoing flag decides whether the ongoing-call service is
 * labelled with the call's "to" or its "from".
 */
package com.norvilin.twilio_voice.twilio_android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import android.util.Log
import com.twilio.voice.AcceptOptions
import com.twilio.voice.AudioCodec
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.ConnectOptions
import com.twilio.voice.OpusCodec
import com.twilio.voice.PcmuCodec
import com.twilio.voice.Voice
import f4.CallEventListener
import f4.CallInfoChannel
import h4.CallConnectedEvent
import h4.CallFailureEvent
import h4.CallInfo
import h4.CallQualityWarningsEvent
import i4.BaseCallConnection
import i4.CallIntentBuilder
import i4.CallSession
import k4.PhoneAccountHelpers
import repository.CallInviteRepository

class TwilioCallManager(private val context: Context, var listener : CallEventListener,private val outgoing: Boolean) {

    /**
     * Params from each placeCall are merged into this map and never cleared, so keys from an
     * earlier call are still sent unless a later call gives the same key a new value.
     */
    private val connectParams = HashMap<String,String>()

    private var activeCall: CallSession? = null


    /**
     * One listener instance serves both connect and accept, so every callback below applies to
     * outgoing and incoming calls alike.
     */
    private val callListener = createCallListener()
    private val telecomManager : TelecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    init {
        // Gives the repository a callback, so invites accepted through it become this instance's
        // active call.
        CallInviteRepository.getInstance(context).setCallInviteAcceptor { acceptInvite(it) }
    }


    fun getCall(): Call? = activeCall?.call

    /**
     * A missing from or sid becomes an empty string; the result is null only when there is no
     * call.
     */
    fun getCallInfo(): CallInfo? = activeCall?.call?.let { call ->
        CallInfo(call.from ?: "", call.sid ?: "", activeCall?.customParameters)
    }

    /**
     * The Telecom connection is looked up from the service each time, not held by this manager.
     */
    fun getConnection(): BaseCallConnection? = HLCallConnectionService.getActiveConnection()

    fun toggleHold(holdState : Boolean?): Boolean {
        // The event is sent before the hold change, and it is sent even when there is no call.
        listener.sendEvent("callActionsStatusChanges", emptyMap())
        return getCall()?.let { call ->
            val newHoldState = holdState ?: !call.isOnHold
            call.hold(newHoldState)
            call.isOnHold
        } ?: false
    }

    fun isOnHold(): Boolean =getCall()?.isOnHold ?: false

    fun placeCall(accessToken: String,params: HashMap<String, String>?): String? {
        val permission = Manifest.permission.MANAGE_OWN_CALLS
        val permissionCheckResult =  context.checkSelfPermission(permission)
        // Without MANAGE_OWN_CALLS nothing is connected or placed, and the method returns null.
        if (permissionCheckResult != PackageManager.PERMISSION_GRANTED){
            return null
        }

        params?.forEach {
            this.connectParams[it.key] = it.value
        }

        val connectOptions = ConnectOptions.Builder(accessToken)
                .params(this.connectParams)
                .preferAudioCodecs(createAudioCodecs())
                .build()

        // connect returns the Call at once; progress arrives later through callListener.
        val call = Voice.connect(context, connectOptions, callListener)
        this.activeCall = CallSession(call)

        getCall()?.let {
            val extra = Bundle()
            extra.putString("EXTRA_OUTGOING_CALL_NUMBER", it.to)
            extra.putParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                PhoneAccountHelpers.PhoneAccountResolver.getPhoneAccountHandle(telecomManager,context)
            )
            extra.putString("CALL_SID",it.sid)
            // The same bundle is passed as the top-level extras and, as a copy, nested under
            // EXTRA_OUTGOING_CALL_EXTRAS, so the number, phone account and CALL_SID reach the
            // connection service's request.
            telecomManager.placeCall(Uri.parse("tel:${getCall()?.to}"), Bundle(extra).apply { putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extra) })
        }

        return getCall()?.sid
    }

    private fun buildCallSidMap(call: Call): Map<String, String> {
        return mapOf("callSid" to (call.sid ?: ""))
    }

    private fun createCallListener() : Call.Listener {
        return object : Call.Listener {
            override fun onCallQualityWarningsChanged(
                call: Call,
                currentWarnings: MutableSet<Call.CallQualityWarning>,
                previousWarnings: MutableSet<Call.CallQualityWarning>
            ) {
                // An empty set sends no event, so receivers never get an update when all warnings
                // clear.
                if (currentWarnings.isEmpty()) {
                    return
                }

                val mediaSessionId = call.sid ?: ""
                val event = CallQualityWarningsEvent(mediaSessionId, currentWarnings).toMap()
                listener.sendEvent("callQualityUpdates", event, null)
            }

            override fun onConnectFailure(call: Call, callException: CallException) {
                // Failure, remote disconnect and local disconnect pass the codes 1, 3 and 2 to
                // showCallStatusNotification.
                CallNotificationHelper.showCallStatusNotification(context, 1)
                removeOngoingCall()
                // For example, errorCode 31005 with message "Connection error" gives "Call
                // Error:31005, Connection error".
                val errorMsg = String.format(
                    "Call Error:%d, %s",
                    callException.errorCode,
                    callException.message
                )

                val mediaSessionId = call.sid ?: ""
                val event =
                    CallFailureEvent(mediaSessionId, errorMsg, callException.errorCode.toString())
                listener.sendEvent("connectionFailed", event.toMap(), callException)
            }

            override fun onConnected(call: Call) {
                showOngoingCall()
                getConnection()?.setActive()
                val from = call.from ?: ""
                val mediaSessionCallSid = call.sid ?: ""
                // mediaSessionId carries the caller's from value, while the SID goes in callSid;
                // the other fields come from the invite's custom parameters and are null when the
                // session has none.
                val event = CallConnectedEvent(
                    mediaSessionId = from,
                    contactId = activeCall?.customParameters?.get("contactId"),
                    phoneCallId = activeCall?.customParameters?.get("phoneCallId"),
                    callSid = mediaSessionCallSid,
                    parentCallSid = activeCall?.customParameters?.get("parentCallSid"),
                    locationId = activeCall?.customParameters?.get("locationId"),
                    to = activeCall?.customParameters?.get("to")
                )
                listener.sendEvent("connected", event.toMap(), null)
            }

            override fun onDisconnected(call: Call, callException: CallException?) {
                CallNotificationHelper.showCallStatusNotification(context, 3)
                // activeCall is not cleared here, so removeOngoingCall can still read the call's
                // to or from for its label.
                removeOngoingCall()

                listener.sendEvent("disconnected",buildCallSidMap(call),callException)
            }

            override fun onReconnected(call: Call) {
                listener.sendEvent("reconnected",buildCallSidMap(call),null)
            }

            override fun onReconnecting(call: Call, callException: CallException) {
                // The exception is not passed on; receivers get only the call SID.
                listener.sendEvent("reconnecting",buildCallSidMap(call),null)
            }

            override fun onRinging(call: Call) {
                // If the ongoing-call service cannot start, showOngoingCall disconnects the call
                // before the ringing state is set.
                showOngoingCall()
                getConnection()?.setRinging()
                listener.sendEvent("ringing",buildCallSidMap(call),null)
            }
        }
    }

    fun toggleMute(): Boolean {
        listener.sendEvent("callActionsStatusChanges", emptyMap())
        return getCall()?.let { call ->
            val muteState = !call.isMuted
            call.mute(muteState)
            // The return value is read from the call after mute, and it is false when there is no
            // call.
            call.isMuted
        } ?: false
    }

    fun isMuted(): Boolean {
        return getCall()?.isMuted ?: false
    }

    fun sendDigits(digit: String) {
        getCall()?.sendDigits(digit)
    }

    /**
     * Disconnects the active call and returns its SID, or null when there is no call.
     */
    fun disconnectCall() : String? {
        var mediaSessionId: String? = null
        getCall()?.let { call ->
            mediaSessionId = call.sid
            call.disconnect()
            activeCall = null
            CallNotificationHelper.showCallStatusNotification(context, 2)
        }
        return mediaSessionId
    }

    fun acceptInvite(callInvite: CallInvite) {
        try {
            // The invite's custom parameters are stored with the call, and onConnected later reads
            // contactId and the other fields from them.
            this.activeCall = CallSession(
                callInvite.accept(
                    context,
                    AcceptOptions.Builder()
                        .preferAudioCodecs(createAudioCodecs())
                        .build(),
                    callListener
                ), callInvite.customParameters
            )
            launchCallScreen(
                CallInfo(
                    getCall()?.from ?: "",
                    getCall()?.sid ?: "",
                    activeCall?.customParameters
                )
            )
            // The call screen is launched before the Telecom connection is marked active.
            getConnection()?.setActive()
        } catch (e: Exception) {
            Log.d(this.javaClass.name, "Fail to accept")
        }
    }

    /// CallUI Launch

    private fun launchCallScreen(callInfo: CallInfo) {
        val intent = CallIntentBuilder(context).build()
        // The call info is stored before startActivity, so it is already set when the screen
        // starts.
        CallInfoChannel.getInstance().setCallInfo(callInfo)
        context.startActivity(intent)
    }

    private fun showOngoingCall(){
        try {
            // The call is dropped when the ongoing call service could not be started
            if (!OnGoingCallService.start(
                    context,
                    if (outgoing) getCall()?.to ?: "" else getCall()?.from ?: "",
                    outgoing = outgoing
                )
            ) {
                // A false return and a thrown exception both end in disconnectCall.
                disconnectCall()
            }
        }catch (e : Exception){
            disconnectCall()
        }
    }

    private fun createAudioCodecs(): ArrayList<AudioCodec> {
        // Opus is listed before PCMU, and the SDK treats this order as the preference when
        // choosing a codec.
        return arrayListOf<AudioCodec>().apply {
            add(OpusCodec())
            add(PcmuCodec())
        }
    }

    private fun removeOngoingCall(){
        // The label is chosen by the same rule as in showOngoingCall, so stop refers to the same
        // call that start was given.
        OnGoingCallService.stop(
            context,
            if (outgoing) getCall()?.to ?: "" else getCall()?.from ?: "",
            outgoing = outgoing
        )
    }

}
