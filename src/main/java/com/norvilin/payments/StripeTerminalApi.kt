/*
 * Implements the payments host api on top of one Terminal instance, and registers it with the
 * messenger when the plugin attaches. Most methods go through answer, which runs the Terminal call
 * and hands its value, or the exception it threw, to the callback right away as a Result. Calls
 * with no useful return value answer true. collectPaymentMethod instead hands the callback to the
 * Terminal, which replies later. fetchConnectedReader and clearCachedCredentials return directly.
 */
package com.norvilin.payments

import R7.b_2
import android.content.Context
import app.payments.pigeon.StripeTerminalHostApi
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.models.DiscoveryMethod

/** The host api, answered by the Terminal. */
class StripeTerminalApi(context: Context) : StripeTerminalHostApi {
  /**
   * Public, so the tests can drive the Terminal directly with presentCard, startReaderUpdate and
   * loseConnection.
   */
  val terminal = Terminal(context)

  /**
   * runCatching turns an exception from block into Result.failure, so the callback runs once
   * whether block returns or throws.
   */
  private fun <T> answer(callback: (Result<T>) -> Unit, block: () -> T) = callback(runCatching(block))

  override fun isTapToPaySupported(callback: (Result<Boolean>) -> Unit) =
      answer(callback) { terminal.supportsTapToPay() }

  override fun discoverReaders(config: DiscoverConfig, callback: (Result<Unit>) -> Unit) =
      answer(callback) { terminal.discoverReaders(DiscoveryMethod.valueOf(config.discoveryMethod), config.simulated) }

  override fun stopDiscoveringReaders(callback: (Result<Boolean>) -> Unit) =
      answer(callback) { terminal.stopDiscovery() }

  override fun connectionStatus(callback: (Result<ReaderConnectionStatus>) -> Unit) =
      answer(callback) { ReaderConnectionStatus.valueOf(terminal.connectionStatus.name) }

  override fun connectTapToPayReader(
      readerId: String,
      locationId: String,
      isManualLocationId: Boolean?,
      callback: (Result<Boolean>) -> Unit
  ) = answer(callback) { terminal.connectReader(readerId, locationId, DiscoveryMethod.TAP_TO_PAY); true }

  override fun connectBluetoothReader(serialNumber: String, locationId: String, callback: (Result<Boolean>) -> Unit) =
      answer(callback) { terminal.connectReader(serialNumber, locationId, DiscoveryMethod.BLUETOOTH_SCAN); true }

  override fun disconnectFromReader(callback: (Result<Boolean>) -> Unit) =
      answer(callback) { terminal.disconnectReader(); true }

  override fun fetchConnectedReader() =
      terminal.connectedReader?.let { Reader(it.serialNumber, it.discoveryMethod.name, it.locationId) }

  override fun collectPaymentMethod(
      paymentIntentClientSecret: String,
      collectConfiguration: CollectConfiguration,
      callback: (Result<String>) -> Unit
  ) {
    // The Terminal calls the callback later with the payment method; only an exception thrown
    // while starting the collection is answered here.
    runCatching { terminal.collectPaymentMethod(paymentIntentClientSecret, callback) }
        .onFailure { callback(Result.failure(it)) }
  }

  override fun cancelPaymentCollection(callback: (Result<Boolean>) -> Unit) =
      answer(callback) { terminal.cancelCollectPaymentMethod(); true }

  override fun cancelReaderUpdateProcess(callback: (Result<Boolean>) -> Unit) =
      answer(callback) { terminal.cancelReaderUpdate(); true }

  override fun clearCachedCredentials() = terminal.clearCachedCredentials()

  override fun cancelReaderReconnect(callback: (Result<Boolean>) -> Unit) =
      answer(callback) { terminal.cancelReconnect(); true }
}

/** The start: what the plugin does when the engine attaches it. */
object PaymentsPlugin {
  fun onAttachedToEngine(context: Context, messenger: b_2) =
      StripeTerminalApi(context).also { StripeTerminalHostApi.setUp(messenger, it) }
}
