package app.payments.pigeon

import com.stripe.stripeterminal.external.models.TerminalException

/** Reply lists of the host api: `[value]` on success, `[code, message, details]` on failure. */
object PigeonUtils {
  fun wrapResult(value: Any?): List<Any?> = listOf(value)

  fun wrapError(error: Throwable): List<Any?> =
      listOf(
          (error as? TerminalException)?.errorCode?.name ?: error.javaClass.simpleName,
          error.message,
          error.cause?.toString())
}
