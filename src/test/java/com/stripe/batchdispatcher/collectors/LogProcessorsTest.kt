/*
 * Checks that four log processors keep one shared contract, and tests how the queue serializer
 * handles bytes it cannot decode. check() takes an event that has its own timestamp and a bare
 * one, so each test only names the processor, the two events and the expected stamp. The fixed
 * clock supplies 7 to any event without a usable timestamp.
 */
package com.stripe.batchdispatcher.collectors

import com.stripe.loggingmodels.DecodeResult
import com.stripe.logwriter.LogWriter
import com.stripe.monitorlogsystem.DropReason
import com.stripe.monitorlogsystem.LoggingFramework
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.api.*
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.Metadata
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData
import com.stripe.time.Clock
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogProcessorsTest {
    /**
     * With the clock fixed at 7, the expected stamp is known in advance: LogEvent() gives 7, while
     * LogEvent(instant 5) gives 5.
     */
    private val clock = object : Clock() { override fun currentTimeMillis() = 7L }
    /**
     * Every decoder here must reject these bytes; the tests check for both a Failure and the
     * serializer's fallback.
     */
    private val corrupt = byteArrayOf(0x0a, 0x05, 0x61)

    /** Own timestamp or the clock's, encode/decode, copyWithUuid, uuids with null kept, corrupt bytes. */
    private fun <T> check(processor: LogProcessor<T>, stamped: T, bare: T, stamp: Long) {
        assertEquals(stamp, processor.getEventTimestamp(stamped))
        assertEquals(7L, processor.getEventTimestamp(bare))
        val withUuid = processor.copyWithUuid(stamped, "u1")
        assertEquals(DecodeResult.Success(withUuid), processor.decode(processor.encode(withUuid)))
        // Order and size are kept: the bare event has no uuid, so its slot is null rather than
        // dropped.
        assertEquals(listOf("u1", null), processor.getUuidsFromList(listOf(withUuid, bare)))
        assertTrue(processor.decode(corrupt) is DecodeResult.Failure)
    }

    @Test fun logEvent() = check(LogEventProcessor(clock), LogEvent(instant = Instant(millis = 5)), LogEvent(), 5)

    @Test fun observabilityData() = check(ObservabilityDataProcessor(clock),
        ObservabilityData(metadata = Metadata(client_timestamp_ms = 6)), ObservabilityData(metadata = Metadata()), 6)

    @Test fun proxySpan() = check(ProxySpanPbProcessor(clock), ProxySpanPb(trace = Trace(start_time_ms = 8)), ProxySpanPb(), 8)

    /**
     * The expected stamp is 7 even though the event is built like the others, because this
     * processor takes the clock's time; copyWithUuid replaces the existing uuid x.
     */
    @Test fun proxyEventAlwaysTakesTheClock() = check(ProxyEventPbProcessor(clock), ProxyEventPb(uuid = "x"), ProxyEventPb(), 7)

    @Test fun serializerRoundTripAndCorruptBytes() {
        val monitor = MonitorLogSystem()
        val serializer = QueueFileProtoSerializer(LogEvent.ADAPTER, LogEvent(), LogWriter(), monitor, ProtobufType.PROXY_EVENT)
        val event = LogEvent(uuid = "a", instant = Instant(millis = 1))
        assertEquals(event, serializer.fromBytes(serializer.toBytes(event)))
        // Bad bytes give back the default event passed at construction, and exactly one drop is
        // recorded.
        assertEquals(LogEvent(), serializer.fromBytes(corrupt))
        val drop = monitor.droppedLogs.single()
        assertEquals(listOf(LoggingFramework.TAPE, DropReason.EXCEPTION_WHILE_DECODING_PROTO, ProtobufType.PROXY_EVENT),
            listOf(drop.framework, drop.reason, drop.type))
        // (?s) lets .* span line breaks: the message is an exception name, then " - ", then a
        // stack trace containing "at".
        assertTrue(drop.message, drop.message.matches(Regex("(?s)\\w+Exception - .*\\bat .*")))
        assertEquals(1, ShadowLog.getLogsForTag("QueueFileProtoSerializer").size)
    }
}
