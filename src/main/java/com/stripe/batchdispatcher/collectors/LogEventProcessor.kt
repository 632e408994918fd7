/*
 * Adapts LogEvent protos to the LogProcessor contract: it tags them with the LOG_EVENT record and
 * protobuf types, encodes and decodes them, and stamps a uuid onto a copy of an event. It also
 * picks an event time for each event. Decoding reports an IOException as a Failure result instead
 * of throwing it.
 */
package com.stripe.batchdispatcher.collectors

import com.stripe.batchdispatcher.repository.LogRecordType
import com.stripe.loggingmodels.DecodeResult
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.api.LogEvent
import com.stripe.time.Clock
import java.io.IOException

class LogEventProcessor(private val clock: Clock) : LogProcessor<LogEvent> {
    override val recordType: LogRecordType = LogRecordType.LOG_EVENT
    override val protobufType: ProtobufType = ProtobufType.LOG_EVENT

    /**
     * Prefers the event's own instant in millis. When instant is null, it falls back to the
     * injected clock's current time.
     */
    override fun getEventTimestamp(logEvent: LogEvent): Long = logEvent.instant?.millis ?: clock.currentTimeMillis()
    override fun encode(logEvent: LogEvent): ByteArray = logEvent.encode()
    override fun copyWithUuid(logEvent: LogEvent, uuid: String): LogEvent = logEvent.copy(uuid = uuid)
    override fun getUuidsFromList(logEvent: List<LogEvent>): List<String?> = logEvent.map { it.uuid }
    override fun decode(byteArray: ByteArray): DecodeResult<LogEvent> {
        return try {
            DecodeResult.Success(LogEvent.ADAPTER.decode(byteArray))
        } catch (ex: IOException) {
            // Only IOException is turned into a Failure; any other exception from the adapter
            // propagates to the caller.
            DecodeResult.Failure(ex)
        }
    }
}
