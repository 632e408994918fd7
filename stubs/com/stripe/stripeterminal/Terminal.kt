// Stands in for the payments Terminal SDK: the terminal, its simulated readers and the payment service.
package com.stripe.stripeterminal

import android.content.Context
import android.content.pm.PackageManager
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.DiscoveryMethod
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode

class Terminal(private val context: Context) {
  var connectionStatus = ConnectionStatus.NOT_CONNECTED
    private set
  var connectedReader: Reader? = null
    private set
  private var discovered = emptyList<Reader>()
  private var discovering = false
  private var credentials: String? = null
  private var collection: Pair<String, (Result<String>) -> Unit>? = null
  private var updating = false

  private fun fail(code: TerminalErrorCode, message: String): Nothing = throw TerminalException(code, message)

  private fun reader() = connectedReader ?: fail(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No connected reader")

  fun supportsTapToPay() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)

  /** Finds the simulated readers of the method's kind; real hardware is never found here. */
  fun discoverReaders(method: DiscoveryMethod, simulated: Boolean) {
    if (method == DiscoveryMethod.TAP_TO_PAY && !supportsTapToPay())
        fail(TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_DEVICE, "This device has no NFC")
    discovering = true
    val count = if (!simulated) 0 else if (method == DiscoveryMethod.TAP_TO_PAY) 1 else 2
    discovered = List(count) { Reader("SIM-$method-${it + 1}", method) }
  }

  fun stopDiscovery(): Boolean = discovering.also { discovering = false }

  fun connectReader(serialNumber: String, locationId: String, method: DiscoveryMethod) {
    val reader = discovered.find { it.serialNumber == serialNumber && it.discoveryMethod == method }
        ?: fail(TerminalErrorCode.UNKNOWN_READER, "No discovered reader $serialNumber")
    // The payment service issues a connection token for the location, cached until cleared.
    credentials = credentials ?: "pst_$locationId"
    reader.locationId = locationId
    discovering = false
    connectedReader = reader
    connectionStatus = ConnectionStatus.CONNECTED
  }

  fun disconnectReader() {
    reader()
    connectedReader = null
    collection = null
    updating = false
    connectionStatus = ConnectionStatus.NOT_CONNECTED
  }

  /** The collection stays pending until a card is presented to the reader or it is cancelled. */
  fun collectPaymentMethod(clientSecret: String, callback: (Result<String>) -> Unit) {
    reader()
    if (clientSecret.isEmpty()) fail(TerminalErrorCode.INVALID_CLIENT_SECRET, "Empty client secret")
    collection = clientSecret to callback
  }

  fun cancelCollectPaymentMethod() {
    val (_, callback) = collection ?: fail(TerminalErrorCode.NOTHING_TO_CANCEL, "No collection in progress")
    collection = null
    callback(Result.failure(TerminalException(TerminalErrorCode.CANCELED, "Collection cancelled")))
  }

  fun cancelReaderUpdate() {
    if (!updating) fail(TerminalErrorCode.NOTHING_TO_CANCEL, "No reader update in progress")
    updating = false
  }

  fun cancelReconnect() {
    if (connectionStatus != ConnectionStatus.CONNECTING) fail(TerminalErrorCode.NOTHING_TO_CANCEL, "No reconnect in progress")
    connectedReader = null
    connectionStatus = ConnectionStatus.NOT_CONNECTED
  }

  fun clearCachedCredentials() {
    credentials = null
  }

  // What the simulated reader does on its own: a card is presented, an update starts, the link drops.

  /** The card's payment method for the payment intent of the pending collection's client secret. */
  fun presentCard() {
    val (secret, callback) = collection ?: return
    collection = null
    callback(Result.success("pm_" + secret.substringBefore("_secret").removePrefix("pi_")))
  }

  fun startReaderUpdate() {
    reader()
    updating = true
  }

  fun loseConnection() {
    reader()
    connectionStatus = ConnectionStatus.CONNECTING
  }
}
