/*
 * Adapts ProxySpanPb protos to the LogProcessor contract under PROXY_SPAN_PB and PROXY_SPAN. The
 * event time is taken from the span's trace start. Uuids are stamped onto copies and read back per
 * list element, and nulls are kept in place. An IOException during decoding is returned as a
 * Failure.
 */
package com.stripe.batchdispatcher.collectors

import com.stripe.batchdispatcher.repository.LogRecordType
import com.stripe.loggingmodels.DecodeResult
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.api.ProxySpanPb
import com.stripe.time.Clock
import java.io.IOException

class ProxySpanPbProcessor(private val clock: Clock) : LogProcessor<ProxySpanPb> {
    override val recordType: LogRecordType = LogRecordType.PROXY_SPAN_PB
    override val protobufType: ProtobufType = ProtobufType.PROXY_SPAN

    /**
     * Uses trace.start_time_ms. If trace is null, it falls back to the clock's current time.
     */
    override fun getEventTimestamp(logEvent: ProxySpanPb): Long = logEvent.trace?.start_time_ms ?: clock.currentTimeMillis()
    override fun encode(logEvent: ProxySpanPb): ByteArray = logEvent.encode()
    override fun copyWithUuid(logEvent: ProxySpanPb, uuid: String): ProxySpanPb = logEvent.copy(uuid = uuid)
    override fun getUuidsFromList(logEvent: List<ProxySpanPb>): List<String?> = logEvent.map { it.uuid }
    override fun decode(byteArray: ByteArray): DecodeResult<ProxySpanPb> {
        return try {
            DecodeResult.Success(ProxySpanPb.ADAPTER.decode(byteArray))
        } catch (ex: IOException) {
            // Only IOException is wrapped; other throwables propagate.
            DecodeResult.Failure(ex)
        }
    }
}
