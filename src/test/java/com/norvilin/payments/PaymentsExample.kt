/*
 * Drives the payments host api through the messenger and prints each method's decoded reply. Each
 * send encodes its arguments as one list on the method's channel and decodes the reply, which is
 * [value] on success or [code, message, details] on failure. The run discovers simulated readers,
 * tries two reader ids, and completes one collection by presenting a card. It then cancels a
 * second collection, disconnects, and repeats discovery and connection over Bluetooth.
 */
package com.norvilin.payments

import R7.b_2
import android.content.pm.PackageManager.FEATURE_NFC
import app.payments.pigeon.StripeTerminalHostApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentsExample {
  @Test fun run() {
    val app = RuntimeEnvironment.getApplication()
    // With NFC on, isTapToPaySupported answers true, as PaymentsHostApiTest checks both ways.
    shadowOf(app.packageManager).setSystemFeature(FEATURE_NFC, true)
    val messenger = b_2()
    val api = PaymentsPlugin.onAttachedToEngine(app, messenger)
    val codec = StripeTerminalHostApi.codec
    fun send(method: String, vararg args: Any?) =
        messenger.send("dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.$method",
            codec.encodeMessage(args.toList())) { println("$method -> ${codec.decodeMessage(it)}") }
    send("isTapToPaySupported")
    send("discoverReaders", DiscoverConfig("TAP_TO_PAY", true))
    send("connectTapToPayReader", "SIM-TAP_TO_PAY-9", "loc_1", null)
    send("connectTapToPayReader", "SIM-TAP_TO_PAY-1", "loc_1", null)
    send("connectionStatus")
    send("fetchConnectedReader")
    send("collectPaymentMethod", "pi_3Abc_secret_xyz", CollectConfiguration(true))
    // Presenting a card makes the Terminal finish the pending collection, so its reply is printed
    // only after this call.
    api.terminal.presentCard()
    send("collectPaymentMethod", "pi_3Abd_secret_xyz", CollectConfiguration(true))
    send("cancelPaymentCollection")
    send("cancelReaderUpdateProcess")
    send("cancelReaderReconnect")
    send("clearCachedCredentials")
    send("disconnectFromReader")
    send("discoverReaders", DiscoverConfig("BLUETOOTH_SCAN", true))
    send("connectBluetoothReader", "SIM-BLUETOOTH_SCAN-1", "loc_2")
    send("stopDiscoveringReaders")
  }
}
