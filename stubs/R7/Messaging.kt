// Stands in for the app engine's messaging: binary messenger, message codecs and message channels.
package R7

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/** In-memory binary messenger: one handler per channel name. */
class b_2 {
  private val handlers = HashMap<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()

  fun setHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** Sends bytes to the channel's handler; with no handler the reply is null. */
  fun send(channel: String, message: ByteBuffer?, callback: (ByteBuffer?) -> Unit) {
    val handler = handlers[channel]
    if (handler == null) callback(null) else handler(message, callback)
  }
}

/** Codec between a message and bytes. */
interface g_2<T> {
  fun encodeMessage(message: T?): ByteBuffer?

  fun decodeMessage(message: ByteBuffer?): T?
}

/** Message channel on a messenger; its handler gets decoded messages and encodes its replies. */
class a<T>(private val messenger: b_2, private val name: String, private val codec: g_2<T>) {
  fun interface Reply<T> {
    fun a(reply: T?)
  }

  fun interface Handler<T> {
    fun onMessage(message: T?, reply: Reply<T>)
  }

  fun e(handler: Handler<T>?) {
    messenger.setHandler(name, handler?.let { h ->
      { bytes, callback -> h.onMessage(codec.decodeMessage(bytes), Reply { callback(codec.encodeMessage(it)) }) }
    })
  }
}

/** Standard codec: a tag byte per value, sizes before strings, lists and maps. */
open class StandardMessageCodec : g_2<Any?> {
  override fun encodeMessage(message: Any?): ByteBuffer? {
    val bytes = ByteArrayOutputStream()
    writeValue(DataOutputStream(bytes), message)
    return ByteBuffer.wrap(bytes.toByteArray())
  }

  override fun decodeMessage(message: ByteBuffer?): Any? = message?.let { readValue(it) }

  protected open fun writeValue(out: DataOutputStream, value: Any?) {
    when (value) {
      null -> out.write(0)
      true -> out.write(1)
      false -> out.write(2)
      is Int -> { out.write(3); out.writeInt(value) }
      is Long -> { out.write(4); out.writeLong(value) }
      is Double -> { out.write(6); out.writeDouble(value) }
      is String -> value.toByteArray().let { out.write(7); out.writeInt(it.size); out.write(it) }
      is List<*> -> { out.write(12); out.writeInt(value.size); value.forEach { writeValue(out, it) } }
      is Map<*, *> -> {
        out.write(13); out.writeInt(value.size)
        value.forEach { (k, v) -> writeValue(out, k); writeValue(out, v) }
      }
      else -> throw IllegalArgumentException("Unsupported value: $value")
    }
  }

  protected fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get().toInt() and 0xff, buffer)

  protected open fun readValueOfType(type: Int, buffer: ByteBuffer): Any? =
      when (type) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        6 -> buffer.double
        7 -> String(ByteArray(buffer.int).also { buffer.get(it) })
        12 -> List(buffer.int) { readValue(buffer) }
        13 -> (1..buffer.int).associate { readValue(buffer) to readValue(buffer) }
        else -> throw IllegalArgumentException("Unknown type $type")
      }
}
