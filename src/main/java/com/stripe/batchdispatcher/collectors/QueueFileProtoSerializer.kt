/*
 * Converts Wire proto messages to and from bytes for a QueueFileCollector. toBytes encodes the
 * record directly. fromBytes decodes it with the given adapter. On any failure it reports a
 * dropped log to the monitor, writes an error log and returns the supplied default, so callers
 * receive a value instead of an exception.
 */
package com.stripe.batchdispatcher.collectors

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.stripe.logwriter.LogWriter
import com.stripe.monitorlogsystem.DropReason
import com.stripe.monitorlogsystem.LoggingFramework
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.ProtobufType

class QueueFileProtoSerializer<T: Message<T, *>>(
    private val parser: ProtoAdapter<T>,
    private val default: T,
    private val logWriter: LogWriter,
    private val monitorLogSystem: MonitorLogSystem,
    private val protobufType: ProtobufType,
) : QueueFileCollector.Serializer<T> {

    companion object {
        private val TAG: String = QueueFileProtoSerializer::class.java.simpleName
    }

    override fun fromBytes(bytes: ByteArray): T {
        // runCatching catches every Throwable, not only IOException, which makes it broader than
        // the processors' decode methods.
        return runCatching { parser.decode(bytes) }
            .onFailure {
                // The drop is attributed to the TAPE framework. Its detail string joins the
                // exception's class name with its full stack trace.
                monitorLogSystem.onDroppedLog(
                    LoggingFramework.TAPE,
                    DropReason.EXCEPTION_WHILE_DECODING_PROTO,
                    protobufType,
                    "${it::class.simpleName} - ${it.stackTraceToString()}"
                )
                // The error log runs after the monitor report, and both happen before the default
                // is substituted.
                logWriter.e(TAG, "Corrupt proto payload in the queue:", it)
            }
            .getOrDefault(default)
    }

    override fun toBytes(record: T): ByteArray {
        return record.encode()
    }

}
