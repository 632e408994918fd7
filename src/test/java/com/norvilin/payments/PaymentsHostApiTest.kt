/*
 * Tests the payments host api end to end through the messenger and the codec, checking each reply
 * list. call clears the replies, sends one method with its arguments as a list, and returns the
 * last reply. It returns null when nothing has replied yet, which is how a collection that answers
 * later shows up. Success replies are [value], so methods returning Unit answer [null]. Failure
 * replies put the error code first.
 */
package com.norvilin.payments

import R7.b_2
import android.content.pm.PackageManager.FEATURE_NFC
import app.payments.pigeon.StripeTerminalHostApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentsHostApiTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nfc = shadowOf(app.packageManager)
  private val messenger = b_2()
  private val api = PaymentsPlugin.onAttachedToEngine(app, messenger)
  /**
   * Collects every reply that arrives after the last call, including late ones such as a
   * collection finished by presentCard.
   */
  private val replies = mutableListOf<List<Any?>?>()
  /**
   * Lists the methods that take no arguments, so channel registration can be checked without
   * building arguments.
   */
  private val noArgs = listOf("isTapToPaySupported", "stopDiscoveringReaders", "connectionStatus",
      "disconnectFromReader", "fetchConnectedReader", "cancelPaymentCollection",
      "cancelReaderUpdateProcess", "clearCachedCredentials", "cancelReaderReconnect")

  @Suppress("UNCHECKED_CAST")
  private fun call(method: String, vararg args: Any?): List<Any?>? {
    replies.clear()
    val codec = StripeTerminalHostApi.codec
    messenger.send("dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.$method",
        codec.encodeMessage(args.toList())) { replies += codec.decodeMessage(it) as List<Any?>? }
    return replies.lastOrNull()
  }

  /**
   * Discovers simulated Bluetooth readers first, then expects [true] for connecting to the
   * simulated id. An unknown id fails instead, as failuresAnswerWithErrorList shows.
   */
  private fun connectBluetooth() {
    call("discoverReaders", DiscoverConfig("BLUETOOTH_SCAN", true))
    assertEquals(listOf(true), call("connectBluetoothReader", "SIM-BLUETOOTH_SCAN-2", "loc_1"))
  }

  @Test fun tapToPaySupportFollowsNfc() {
    nfc.setSystemFeature(FEATURE_NFC, true)
    assertEquals(listOf(true), call("isTapToPaySupported"))
    nfc.setSystemFeature(FEATURE_NFC, false)
    assertEquals(listOf(false), call("isTapToPaySupported"))
  }

  @Test fun discoversAndStops() {
    // discoverReaders returns Unit, which the reply carries as null.
    assertEquals(listOf(null), call("discoverReaders", DiscoverConfig("BLUETOOTH_SCAN", true)))
    assertEquals(listOf(true), call("stopDiscoveringReaders"))
    // A second stop answers false, since discovery is already stopped.
    assertEquals(listOf(false), call("stopDiscoveringReaders"))
  }

  @Test fun connectsReportsAndDisconnects() {
    nfc.setSystemFeature(FEATURE_NFC, true)
    call("discoverReaders", DiscoverConfig("TAP_TO_PAY", true))
    assertEquals(listOf(true), call("connectTapToPayReader", "SIM-TAP_TO_PAY-1", "loc_1", null))
    assertEquals(listOf(ReaderConnectionStatus.CONNECTED), call("connectionStatus"))
    assertEquals(listOf(Reader("SIM-TAP_TO_PAY-1", "TAP_TO_PAY", "loc_1")), call("fetchConnectedReader"))
    assertEquals(listOf(true), call("disconnectFromReader"))
    assertEquals(listOf(null), call("fetchConnectedReader"))
  }

  @Test fun collectsAndCancels() {
    connectBluetooth()
    // The collection sends no immediate reply, so call returns null. presentCard then produces the
    // single reply, the payment method id pm_42.
    assertEquals(null, call("collectPaymentMethod", "pi_42_secret_x", CollectConfiguration(false)))
    api.terminal.presentCard()
    assertEquals(listOf(listOf("pm_42")), replies)
    call("collectPaymentMethod", "pi_43_secret_y", CollectConfiguration(true))
    assertEquals(listOf(true), call("cancelPaymentCollection"))
    // Cancelling answers the pending collection's callback with a CANCELED failure. That reply
    // arrives before the cancel's own [true], so it is replies[0] while call returns the last one.
    assertEquals("CANCELED", replies[0]!![0])
  }

  @Test fun cancelsUpdateAndReconnectAndClearsCredentials() {
    // With no update running, the reply is a failure whose first element is NOTHING_TO_CANCEL.
    assertEquals("NOTHING_TO_CANCEL", call("cancelReaderUpdateProcess")!![0])
    connectBluetooth()
    api.terminal.startReaderUpdate()
    assertEquals(listOf(true), call("cancelReaderUpdateProcess"))
    api.terminal.loseConnection()
    assertEquals(listOf(true), call("cancelReaderReconnect"))
    assertEquals(listOf(ReaderConnectionStatus.NOT_CONNECTED), call("connectionStatus"))
    // clearCachedCredentials returns Unit, so its reply is [null].
    assertEquals(listOf(null), call("clearCachedCredentials"))
  }

  @Test fun failuresAnswerWithErrorList() {
    // A failure reply is [code, message, details]; details is null here because the error has no
    // cause.
    assertEquals(listOf("UNKNOWN_READER", "No discovered reader X", null), call("connectBluetoothReader", "X", "loc"))
    connectBluetooth()
    // An empty client secret is rejected with INVALID_CLIENT_SECRET.
    assertEquals("INVALID_CLIENT_SECRET", call("collectPaymentMethod", "", CollectConfiguration(true))!![0])
  }

  @Test fun nullApiLeavesNoHandler() {
    // Setting up with a null api leaves every channel without a handler, so each method gets a
    // single null reply instead of a list.
    StripeTerminalHostApi.setUp(messenger, null)
    (noArgs + listOf("discoverReaders", "connectTapToPayReader", "connectBluetoothReader", "collectPaymentMethod"))
        .forEach { call(it); assertEquals(listOf(null), replies) }
  }

  /**
   * A suffix appends .main to each channel name. After the null setup the plain names stay
   * unhandled, while the suffixed names answer.
   */
  @Test fun suffixRenamesChannels() {
    StripeTerminalHostApi.setUp(messenger, null)
    StripeTerminalHostApi.setUp(messenger, api, "main")
    noArgs.forEach {
      call(it)
      assertEquals(listOf(null), replies)
      assertNotNull(call("$it.main"))
    }
  }
}
