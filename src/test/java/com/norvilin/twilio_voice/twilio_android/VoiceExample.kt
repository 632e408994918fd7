/*
 * Runs an incoming call (rejected, then answered and hung up) and an outgoing call under
 * Robolectric, and prints the results instead of asserting them. The shadow TelecomManager hands
 * call requests to a HLCallConnectionService that Robolectric builds. The services the app starts
 * after a reject or an answer are run by hand. The stub calls post their listener events to the
 * main looper, so idle() follows each step whose result arrives through the listener.
 */
package com.norvilin.twilio_voice.twilio_android

import android.Manifest.permission.MANAGE_OWN_CALLS
import android.app.KeyguardManager
import android.os.Bundle
import android.os.Looper
import android.telecom.TelecomManager
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import f4.CallEventListener
import f4.CallInfoChannel
import k4.PhoneAccountHelpers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import repository.CallInviteRepository

/** Calls as the app and Telecom drive them. Run: mvn -Dtest='*Example' test */
@RunWith(RobolectricTestRunner::class)
class VoiceExample {
    private val app = RuntimeEnvironment.getApplication()
    private val telecom = app.getSystemService(TelecomManager::class.java)!!
    private val listener = object : CallEventListener {
        override fun sendEvent(event: String, data: Map<String, Any?>, error: CallException?) = println("  event $event $data")
    }

    /**
     * Runs every task waiting on the paused main looper, which is the only way the stub calls
     * deliver their listener events.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Stores the invite first, then asks Telecom to ring on the app's phone account. It returns
     * the service's active connection, and the cast throws ClassCastException if that connection
     * is not inbound.
     */
    private fun ring(sid: String): InboundCallConnection {
        CallInviteRepository.getInstance(app).setPendingInvite(CallInvite(sid, "+15550100", "client:me", mapOf("contactId" to "c1")))
        telecom.addNewIncomingCall(PhoneAccountHelpers.PhoneAccountResolver.getPhoneAccountHandle(telecom, app), Bundle())
        return (HLCallConnectionService.getActiveConnection() as InboundCallConnection).also {
            println("incoming ${it.callSid} from ${it.callerDisplayName}, state ${it.state}")
        }
    }

    @Test fun run() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Makes the shadow accept call requests and pass them to the connection service set up on
        // the next line.
        shadowOf(telecom).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        shadowOf(telecom).setConnectionService(Robolectric.setupService(HLCallConnectionService::class.java))
        shadowOf(app).grantPermissions(MANAGE_OWN_CALLS)
        val incoming = TwilioCallManager(app, listener, false)
        val rejected = ring("CA-rejected")
        rejected.onReject()
        // Takes the intent the app started after the reject and runs it in
        // InboundCallRejectionService, with flags 0 and start id 1.
        Robolectric.buildService(InboundCallRejectionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        println("rejected: ${CallInviteRepository.getInstance(app).getPendingInvite()!!.isRejected}")
        val answered = ring("CA-answered")
        answered.onAnswer()
        Robolectric.buildService(InboundCallAcceptanceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Delivers the events posted while answering, before the state and call info are printed.
        idle()
        println("answered: state ${answered.state}, call info ${CallInfoChannel.getInstance().getCallInfo()}")
        println("hung up ${incoming.disconnectCall()}")
        idle()

        val outgoing = TwilioCallManager(app, listener, true)
        println("placed ${outgoing.placeCall("token", hashMapOf("to" to "+15550123"))}")
        idle()
        println("connection to ${HLCallConnectionService.getActiveConnection()!!.address}")
        println("muted ${outgoing.toggleMute()}, on hold ${outgoing.toggleHold(null)}")
        outgoing.sendDigits("42#")
        // The stub Call appends each sendDigits string, so this prints 42#.
        println("digits sent ${outgoing.getCall()!!.sentDigits}, info ${outgoing.getCallInfo()}")
        println("hung up ${outgoing.disconnectCall()}")
        idle()
        println("mistake, empty access token:")
        // With an empty token the stub Voice posts onConnectFailure with error 20101 instead of
        // ringing, and idle() below delivers it.
        outgoing.placeCall("", hashMapOf("to" to "+15550123"))
        idle()
    }
}
