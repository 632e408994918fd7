/*
 * Adapts ProxyEventPb protos to the LogProcessor contract. The record type is named PROXY_EVENT_PB
 * while the protobuf type is PROXY_EVENT. Encoding, uuid copying and list uuid extraction delegate
 * to the generated message. Decoding converts an IOException into a Failure.
 */
package com.stripe.batchdispatcher.collectors

import com.stripe.batchdispatcher.repository.LogRecordType
import com.stripe.loggingmodels.DecodeResult
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.api.ProxyEventPb
import com.stripe.time.Clock
import java.io.IOException

class ProxyEventPbProcessor(private val clock: Clock) : LogProcessor<ProxyEventPb> {
    override val recordType: LogRecordType = LogRecordType.PROXY_EVENT_PB
    override val protobufType: ProtobufType = ProtobufType.PROXY_EVENT

    /**
     * Ignores the event's contents entirely: the timestamp is always the clock's current time when
     * this is called.
     */
    override fun getEventTimestamp(logEvent: ProxyEventPb): Long = clock.currentTimeMillis()
    override fun encode(logEvent: ProxyEventPb): ByteArray = logEvent.encode()
    override fun copyWithUuid(logEvent: ProxyEventPb, uuid: String): ProxyEventPb = logEvent.copy(uuid = uuid)
    override fun getUuidsFromList(logEvent: List<ProxyEventPb>): List<String?> = logEvent.map { it.uuid }
    override fun decode(byteArray: ByteArray): DecodeResult<ProxyEventPb> {
        return try {
            DecodeResult.Success(ProxyEventPb.ADAPTER.decode(byteArray))
        } catch (ex: IOException) {
            // Exceptions other than IOException escape decode.
            DecodeResult.Failure(ex)
        }
    }
}
