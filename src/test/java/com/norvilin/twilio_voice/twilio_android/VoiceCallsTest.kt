/*
 * Tests incoming and outgoing voice calls through Telecom, the incoming call screen, the
 * notification helpers and the event listener. The init block locks the keyguard and lets Telecom
 * accept every call request. It also sets HLCallConnectionService as Telecom's connection service,
 * so incoming and placed calls create connections that getActiveConnection returns. The listener
 * keeps each event as a pair of name and data, in order. idle runs the main looper forward, so
 * posted and delayed work happens before the assertions.
 */
package com.norvilin.twilio_voice.twilio_android

import android.Manifest.permission.*
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.telecom.Connection
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import f4.CallEventListener
import f4.CallInfoChannel
import h4.CallInfo
import k4.PhoneAccountHelpers
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import org.robolectric.util.ReflectionHelpers
import repository.CallInviteRepository
import unnamed.CallbackRegistry
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceCallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val listener = object : CallEventListener {
        override fun sendEvent(event: String, data: Map<String, Any?>, error: CallException?) { events += event to data }
    }
    /**
     * The caller +15550100 and sid CA1 reappear in the connection, the stored call info and the
     * events, and contactId c1 reaches the connected event.
     */
    private val invite = CallInvite("CA1", "+15550100", "client:me", mapOf("contactId" to "c1"))
    private val telecom = app.getSystemService(TelecomManager::class.java)!!
    private val notifications = app.getSystemService(NotificationManager::class.java)

    init {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        shadowOf(telecom).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        shadowOf(telecom).setConnectionService(Robolectric.setupService(HLCallConnectionService::class.java))
    }

    /**
     * Runs every main looper task due within the next ms milliseconds; idle() runs only what is
     * due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun audioMode() = app.getSystemService(AudioManager::class.java).mode
    /**
     * Reads the title of the status notification, or null when none is shown under that id.
     */
    private fun status() = shadowOf(notifications).getNotification(CallNotificationHelper.STATUS_NOTIFICATION_ID)
        ?.extras?.getString(Notification.EXTRA_TITLE)
    /**
     * Collects, depth first, the text of every TextView under v, so messages shown on screen can
     * be searched.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /** The push handler's part: store the invite and tell Telecom of the incoming call. */
    private fun incoming(): InboundCallConnection {
        CallInviteRepository.getInstance(app).setPendingInvite(invite)
        // The bundle names 5 as the incoming call's notification id; the answer test posts under 5
        // and expects it gone once the invite is accepted.
        telecom.addNewIncomingCall(PhoneAccountHelpers.PhoneAccountResolver.getPhoneAccountHandle(telecom, app),
            Bundle().apply { putInt("INCOMING_CALL_NOTIFICATION_ID", 5) })
        // The cast assumes the connection Telecom just created is an InboundCallConnection and is
        // the active one.
        return HLCallConnectionService.getActiveConnection() as InboundCallConnection
    }

    private fun placed(): TwilioCallManager {
        // Without MANAGE_OWN_CALLS, placeCall returns null and Telecom sees no outgoing call, as
        // noPermissionPlacesNoCall checks.
        shadowOf(app).grantPermissions(MANAGE_OWN_CALLS)
        // idle lets the posted call steps run, so the events already hold ringing and connected
        // when placed returns.
        return TwilioCallManager(app, listener, true).also { it.placeCall("token", hashMapOf("to" to "+15550123")); idle() }
    }

    @Test fun incomingCallRingsWithTheInvitesCaller() {
        val connection = incoming()
        assertEquals(Connection.STATE_RINGING, connection.state)
        // The address and display name both come from the invite's from field, as CallInviteInfo
        // builds them.
        assertEquals("+15550100", connection.address.schemeSpecificPart)
        assertEquals("+15550100", connection.callerDisplayName)
        assertEquals("CA1", connection.callSid)
        // Ringing switches audio to MODE_IN_COMMUNICATION, and onSilence puts it back to
        // MODE_NORMAL.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioMode())
        connection.onSilence()
        assertEquals(AudioManager.MODE_NORMAL, audioMode())
    }

    @Test fun answerAcceptsTheInviteAndClosesTheStartedScreen() {
        // The manager is built only for its effect on shared state. It must exist before the
        // invite is answered, because accepting with no acceptor does nothing.
        TwilioCallManager(app, listener, false)
        // The screen is started before the call so that answering can be seen to close it.
        val screen = Robolectric.buildActivity(InboundCallActivity::class.java).setup()
        val connection = incoming()
        // Posts a notification under the id given in the incoming bundle, so that its removal
        // after accepting can be checked.
        notifications.notify(5, CallNotificationHelper.builder(app).build())
        connection.onAnswer()
        // Answering starts an activity intent with action KILL_INBOUND_ACTIVITY, which is
        // delivered to the screen later, and also starts the acceptance service.
        val kill = shadowOf(app).nextStartedActivity
        assertEquals("KILL_INBOUND_ACTIVITY", kill.action)
        // Started services do not run on their own here, so the started intent is fed to a service
        // built by hand.
        Robolectric.buildService(InboundCallAcceptanceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
        assertNull(shadowOf(notifications).getNotification(5))
        // Accepting stores the invite's caller, sid and custom parameters in CallInfoChannel for
        // the call screen.
        assertEquals(CallInfo("+15550100", "CA1", invite.customParameters), CallInfoChannel.getInstance().getCallInfo())
        // The next activity is the launcher intent that CallIntentBuilder makes with ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).nextStartedActivity.action)
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        assertEquals(AudioManager.MODE_NORMAL, audioMode())
        // Exactly one event is sent, connected, and it carries the invite's contactId parameter.
        assertEquals("connected" to "c1", events.single().let { it.first to it.second["contactId"] })
        screen.newIntent(kill)
        // The looper runs 200 ms ahead before isFinishing is checked.
        idle(200)
        assertTrue(screen.get().isFinishing)
        screen.destroy()
    }

    @Test fun rejectDeclinesTheInviteWithoutOpeningAScreen() {
        incoming().onReject()
        // Rejecting opens no screen. It starts only the rejection service, which declines the
        // invite and shows Call declined.
        assertNull(shadowOf(app).nextStartedActivity)
        Robolectric.buildService(InboundCallRejectionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(invite.isRejected)
        assertEquals("Call declined", status())
    }

    @Test fun noInviteOrNoAcceptorAcceptsNothing() {
        // This acceptor fails the test if it is ever called. An accept intent with no invite must
        // not reach it.
        CallInviteRepository.getInstance(app).setCallInviteAcceptor { fail("no invite to accept") }
        val accept = Intent("ACTION_ACCEPT")
        Robolectric.buildService(InboundCallAcceptanceService::class.java, accept).create().startCommand(0, 1)
        // With an invite but no acceptor, accepting also does nothing, so no event is sent in
        // either case.
        CallInviteRepository.getInstance(app).setCallInviteAcceptor(null)
        Robolectric.buildService(InboundCallAcceptanceService::class.java, accept.putExtra("INCOMING_CALL_INVITE", invite))
            .create().startCommand(0, 1)
        idle()
        assertTrue(events.isEmpty())
    }

    @Test fun incomingScreenAsksForPermissionsAndFinishes() {
        val screen = Robolectric.buildActivity(InboundCallActivity::class.java).setup()
        val activity = screen.get()
        // getLifecycleState is static, so it reports the step of the screen that last changed
        // state.
        assertEquals(InboundCallActivityLifecycle.ON_RESUME, InboundCallActivity.getLifecycleState())
        assertSame(activity.binding.root, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // On current API levels the screen uses showWhenLocked and turnScreenOn; the SDK 26 test
        // checks window flags instead.
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        // Microphone and Bluetooth connect permissions are requested together in one request.
        assertArrayEquals(arrayOf(RECORD_AUDIO, BLUETOOTH_CONNECT), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The result arrays are empty, so the message shown depends on the permissions actually
        // granted. Without RECORD_AUDIO, the microphone message appears.
        activity.onRequestPermissionsResult(100, arrayOf(), intArrayOf())
        idle()
        assertTrue("Microphone permission needed. Please allow in your application settings." in texts(activity.window.decorView))
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        activity.onRequestPermissionsResult(100, arrayOf(), intArrayOf())
        // Once the microphone is granted, the same result call shows the Bluetooth message
        // instead, checked after running the looper a second ahead.
        idle(1000)
        assertTrue("Without bluetooth permission app will fail to use bluetooth." in texts(activity.window.decorView))
        // Back finishes the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        idle(200)
        assertTrue(activity.isFinishing)
        screen.destroy()
        // The static state keeps ON_DESTROY after the screen is gone.
        assertEquals(InboundCallActivityLifecycle.ON_DESTROY, InboundCallActivity.getLifecycleState())
        val second = Robolectric.buildActivity(InboundCallActivity::class.java).setup()
        // A new screen registers its finish callback in CallbackRegistry, and calling that
        // callback finishes the screen.
        CallbackRegistry.callback!!.onFinish()
        idle(200)
        assertTrue(second.get().isFinishing)
        second.destroy()
    }

    @Test fun incomingScreenShowsOverTheLockScreenBeforeApi27() {
        // SDK_INT is restored in finally, so later tests run at 35 even if create throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 26)
        val screen = try { Robolectric.buildActivity(InboundCallActivity::class.java).create() }
            finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        val flags = screen.get().window.attributes.flags
        screen.destroy()
        val wanted = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        // Only the two lock screen bits are compared, so other window flags do not affect the
        // result.
        assertEquals(wanted, flags and wanted)
    }

    @Test fun outgoingCallGoesThroughTelecomAndTheOngoingService() {
        val manager = placed()
        val connection = HLCallConnectionService.getActiveConnection()!!
        // The address is the tel: uri built from the to parameter.
        assertEquals("tel:+15550123", connection.address.toString())
        // The connection carries the sid of the manager's call.
        assertEquals(manager.getCall()!!.sid, connection.callSid)
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        assertEquals(listOf("ringing", "connected"), events.map { it.first })
        // The service started by placing the call is run by hand. Its foreground notification
        // title names the other party.
        val ongoing = Robolectric.buildService(OnGoingCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals("Call with +15550123", shadowOf(ongoing).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun noPermissionPlacesNoCall() {
        // Without MANAGE_OWN_CALLS, placeCall returns null and Telecom records no outgoing call.
        assertNull(TwilioCallManager(app, listener, true).placeCall("token", hashMapOf("to" to "+15550123")))
        assertTrue(shadowOf(telecom).allOutgoingCalls.isEmpty())
    }

    @Test fun inCallControls() {
        val manager = placed()
        // toggleHold(null) puts the call on hold and answers true, while toggleHold(false) answers
        // false.
        assertTrue(manager.toggleHold(null) && manager.isOnHold())
        assertFalse(manager.toggleHold(false))
        assertTrue(manager.toggleMute() && manager.isMuted())
        manager.sendDigits("12#")
        assertEquals("12#", manager.getCall()!!.sentDigits)
        val sid = manager.getCall()!!.sid
        // An outgoing call's info has an empty caller and no custom parameters.
        assertEquals(CallInfo("", sid, null), manager.getCallInfo())
        // disconnectCall returns the sid and shows Call ended. Afterwards there is no call, and
        // muted reads false.
        assertEquals(sid, manager.disconnectCall())
        assertEquals("Call ended", status())
        assertNull(manager.getCall())
        assertFalse(manager.isMuted())
    }

    @Test fun callEventsReachTheListener() {
        val call = placed().getCall()!!
        // The call's listener is invoked directly to play reconnecting, reconnected and quality
        // changes.
        call.listener.onReconnecting(call, CallException(53001, "lost"))
        call.listener.onReconnected(call)
        call.listener.onCallQualityWarningsChanged(call, mutableSetOf(), mutableSetOf(Call.CallQualityWarning.WARN_HIGH_RTT))
        // Clearing the warning sends no event: the event list below holds only one
        // callQualityUpdates entry.
        call.listener.onCallQualityWarningsChanged(call, mutableSetOf(Call.CallQualityWarning.WARN_HIGH_RTT), mutableSetOf())
        call.disconnect()
        idle()
        assertEquals(listOf("ringing", "connected", "reconnecting", "reconnected", "callQualityUpdates", "disconnected"), events.map { it.first })
        // events[4] is that callQualityUpdates event, and it carries the warning names.
        assertEquals(listOf("WARN_HIGH_RTT"), events[4].second["warnings"])
        assertEquals("Call disconnected", status())
        // Disconnecting also stops OnGoingCallService.
        assertEquals(OnGoingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun emptyAccessTokenFailsTheCall() {
        shadowOf(app).grantPermissions(MANAGE_OWN_CALLS)
        // An empty access token fails the call. The listener gets a single connectionFailed event
        // with the error text below, and the status shows Call failed.
        TwilioCallManager(app, listener, true).placeCall("", hashMapOf("to" to "+15550123"))
        idle()
        assertEquals("connectionFailed" to "Call Error:20101, Invalid Access Token", events.single().let { it.first to it.second["error"] })
        assertEquals("Call failed", status())
    }
}
