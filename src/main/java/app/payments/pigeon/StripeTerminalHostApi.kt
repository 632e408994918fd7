/*
 * Declares the host-side Stripe Terminal API that Flutter calls, and binds each of its methods to
 * its own message channel. setUp takes an implementation and, for each method, builds a channel
 * named after that method plus an optional suffix. Each handler decodes the positional argument
 * list from Flutter, calls the implementation and sends back either the wrapped result or the
 * wrapped error. Most methods answer later through a Result callback. fetchConnectedReader and
 * clearCachedCredentials run synchronously and build their reply in place. Passing a null api
 * gives every channel null in place of a handler lambda.
 */
package app.payments.pigeon

import R7.b_2
import R7.g_2
import com.norvilin.payments.CollectConfiguration
import com.norvilin.payments.DiscoverConfig
import com.norvilin.payments.PaymentsPigeonCodec
import com.norvilin.payments.Reader
import com.norvilin.payments.ReaderConnectionStatus
import com.stripe.stripeterminal.external.models.TerminalException

/** Interface that handles the Stripe Terminal messages sent from Flutter. */
interface StripeTerminalHostApi {
  /**
   * Calls made through setUp send their reply from inside this callback, so an implementation that
   * never invokes it leaves the Flutter call unanswered; the same holds for every callback-based
   * method below.
   */
  fun isTapToPaySupported(callback: (Result<Boolean>) -> Unit)

  /**
   * The callback carries only success or failure: on success the handler replies with a wrapped
   * null, since Unit has no value to send.
   */
  fun discoverReaders(config: DiscoverConfig, callback: (Result<Unit>) -> Unit)

  fun stopDiscoveringReaders(callback: (Result<Boolean>) -> Unit)

  fun connectionStatus(callback: (Result<ReaderConnectionStatus>) -> Unit)

  /**
   * isManualLocationId is nullable because the handler casts the third argument with as Boolean?,
   * so Flutter may send null for it.
   */
  fun connectTapToPayReader(
      readerId: String,
      locationId: String,
      isManualLocationId: Boolean?,
      callback: (Result<Boolean>) -> Unit
  )

  /**
   * Arguments arrive in the order serialNumber, locationId; the handler reads them by position, so
   * the Flutter side must send them in that order.
   */
  fun connectBluetoothReader(
      serialNumber: String,
      locationId: String,
      callback: (Result<Boolean>) -> Unit
  )

  fun disconnectFromReader(callback: (Result<Boolean>) -> Unit)

  /**
   * Synchronous, unlike its neighbours: the handler calls it directly and sends a one-element list
   * holding the returned Reader, or null when the implementation returns none.
   */
  fun fetchConnectedReader(): Reader?

  fun collectPaymentMethod(
      paymentIntentClientSecret: String,
      collectConfiguration: CollectConfiguration,
      callback: (Result<String>) -> Unit
  )

  @Throws(TerminalException::class)
  fun cancelPaymentCollection(callback: (Result<Boolean>) -> Unit)

  @Throws(TerminalException::class)
  fun cancelReaderUpdateProcess(callback: (Result<Boolean>) -> Unit)

  /**
   * Synchronous and returns nothing; on success the handler replies with a one-element list
   * holding null.
   */
  fun clearCachedCredentials()

  fun cancelReaderReconnect(callback: (Result<Boolean>) -> Unit)

  /**
   * The codec is created lazily on first use and is then shared by every channel that setUp
   * creates.
   */
  companion object {
    /** The codec used by StripeTerminalHostApi. */
    val codec: g_2<Any?> by lazy { PaymentsPigeonCodec() }

    /**
     * Sets up an instance of `StripeTerminalHostApi` to handle messages through the `binaryMessenger`.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmOverloads
    fun setUp(
        binaryMessenger: b_2,
        api: StripeTerminalHostApi?,
        messageChannelSuffix: String = ""
    ) {
      // in case the messageChannelSuffix is passed as empty string, we make it empty for the
      // channel.
      val channelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Each run block holds one channel's local val, so the same name, channel, can be reused in
      // every block without clashing.
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.isTapToPaySupported$channelSuffix",
                codec)
        if (api != null) {
          // The incoming message is ignored because isTapToPaySupported takes no arguments.
          channel.e { _, reply ->
            api.isTapToPaySupported { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                // A failed Result is checked first, so the value is read only when there is no
                // error.
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.discoverReaders$channelSuffix",
                codec)
        if (api != null) {
          channel.e { message, reply ->
            val args = message as List<Any?>
            // A message that is not a list, or whose first element is not a DiscoverConfig, fails
            // the cast and throws here, before the implementation is called.
            val configArg = args[0] as DiscoverConfig
            api.discoverReaders(configArg) { result: Result<Unit> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                // discoverReaders yields Unit, so null is sent as the payload instead of reading
                // the Result's value.
                reply.a(PigeonUtils.wrapResult(null))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.stopDiscoveringReaders$channelSuffix",
                codec)
        if (api != null) {
          // The message is ignored because stopDiscoveringReaders takes no arguments.
          channel.e { _, reply ->
            api.stopDiscoveringReaders { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.connectionStatus$channelSuffix",
                codec)
        if (api != null) {
          // The ReaderConnectionStatus value is passed to wrapResult as it is; its encoding for
          // the reply is left to the shared codec.
          channel.e { _, reply ->
            api.connectionStatus { result: Result<ReaderConnectionStatus> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.connectTapToPayReader$channelSuffix",
                codec)
        if (api != null) {
          channel.e { message, reply ->
            val args = message as List<Any?>
            // Arguments are read by position: reader id at index 0, location id at 1 and the
            // nullable manual-location flag at 2.
            val idArg = args[0] as String
            val locationIdArg = args[1] as String
            // Unlike the two String casts above, this cast accepts null, so a missing flag reaches
            // the implementation as null.
            val isManualArg = args[2] as Boolean?
            api.connectTapToPayReader(idArg, locationIdArg, isManualArg) { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.connectBluetoothReader$channelSuffix",
                codec)
        if (api != null) {
          channel.e { message, reply ->
            val args = message as List<Any?>
            // The serial number is at index 0 and the location id at 1; a swapped order on the
            // Flutter side would reach the implementation with the values exchanged.
            val serialNumberArg = args[0] as String
            val locationIdArg = args[1] as String
            api.connectBluetoothReader(serialNumberArg, locationIdArg) { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.disconnectFromReader$channelSuffix",
                codec)
        // Takes no arguments; whatever Boolean the implementation delivers is wrapped and sent
        // back.
        if (api != null) {
          channel.e { _, reply ->
            api.disconnectFromReader { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.fetchConnectedReader$channelSuffix",
                codec)
        if (api != null) {
          // No callback is involved, so the reply is sent before the handler returns.
          channel.e { _, reply ->
            val wrapped: List<Any?> =
                try {
                  // The Reader is wrapped directly in a one-element list here rather than through
                  // wrapResult.
                  listOf(api.fetchConnectedReader())
                } catch (exception: Throwable) {
                  PigeonUtils.wrapError(exception)
                }

            reply.a(wrapped)
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.collectPaymentMethod$channelSuffix",
                codec)
        if (api != null) {
          channel.e { message, reply ->
            val args = message as List<Any?>
            // The client secret is at index 0 and the CollectConfiguration at index 1; the String
            // result from the callback is sent back on success.
            val paymentIntentClientSecretArg = args[0] as String
            val collectConfigurationArg = args[1] as CollectConfiguration
            api.collectPaymentMethod(paymentIntentClientSecretArg, collectConfigurationArg) {
                result: Result<String> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.cancelPaymentCollection$channelSuffix",
                codec)
        if (api != null) {
          // Exceptions are not caught here despite the @Throws on cancelPaymentCollection; only a
          // failure delivered through the Result becomes an error reply.
          channel.e { _, reply ->
            api.cancelPaymentCollection { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.cancelReaderUpdateProcess$channelSuffix",
                codec)
        if (api != null) {
          // Same shape as cancelPaymentCollection: no arguments, and a Boolean or an error is
          // delivered through the callback.
          channel.e { _, reply ->
            api.cancelReaderUpdateProcess { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.cancelReaderReconnect$channelSuffix",
                codec)
        if (api != null) {
          // This channel is set up before clearCachedCredentials even though the interface
          // declares it after; each channel has its own name, so the setup order does not link
          // them.
          channel.e { _, reply ->
            api.cancelReaderReconnect { result: Result<Boolean> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.a(PigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.a(PigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel =
            R7.a(
                binaryMessenger,
                "dev.flutter.pigeon.ghl_payments.StripeTerminalHostApi.clearCachedCredentials$channelSuffix",
                codec)
        if (api != null) {
          channel.e { _, reply ->
            val wrapped: List<Any?> =
                try {
                  // The call runs first, so listOf(null) is built only if clearCachedCredentials
                  // returns without throwing.
                  api.clearCachedCredentials()
                  listOf(null)
                } catch (exception: Throwable) {
                  PigeonUtils.wrapError(exception)
                }

            // This single reply covers both outcomes, success and caught failure.
            reply.a(wrapped)
          }
        } else {
          channel.e(null)
        }
      }
    }
  }
}
