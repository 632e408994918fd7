/*
 * Adapts ObservabilityData protos to the LogProcessor contract under the OBSERVABILITY_DATA record
 * and protobuf types. The event time comes from the client timestamp in the metadata. Uuid
 * stamping works on a copy made with copy, and the input message stays unchanged. Decode errors of
 * type IOException become a Failure result.
 */
package com.stripe.batchdispatcher.collectors

import com.stripe.batchdispatcher.repository.LogRecordType
import com.stripe.loggingmodels.DecodeResult
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData
import com.stripe.time.Clock
import java.io.IOException

class ObservabilityDataProcessor(private val clock: Clock) : LogProcessor<ObservabilityData> {
    override val recordType: LogRecordType = LogRecordType.OBSERVABILITY_DATA
    override val protobufType: ProtobufType = ProtobufType.OBSERVABILITY_DATA

    /**
     * The clock is consulted only when the safe-call chain yields null, for example when metadata
     * is absent.
     */
    override fun getEventTimestamp(logEvent: ObservabilityData): Long = logEvent.metadata?.client_timestamp_ms ?: clock.currentTimeMillis()
    override fun encode(logEvent: ObservabilityData): ByteArray = logEvent.encode()
    override fun copyWithUuid(logEvent: ObservabilityData, uuid: String): ObservabilityData = logEvent.copy(uuid = uuid)
    override fun getUuidsFromList(logEvent: List<ObservabilityData>): List<String?> = logEvent.map { it.uuid }
    override fun decode(byteArray: ByteArray): DecodeResult<ObservabilityData> {
        return try {
            DecodeResult.Success(ObservabilityData.ADAPTER.decode(byteArray))
        } catch (ex: IOException) {
            // Other exception types thrown by the adapter are not caught here.
            DecodeResult.Failure(ex)
        }
    }
}
