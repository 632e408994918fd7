/*
 * Runs each log processor through the steps its caller uses and prints the results. It prints the
 * event timestamp, then the uuids of a copy stamped uuid-1 next to the unstamped record, then a
 * round trip of that copy through encode and decode. It then passes the same bytes to one
 * processor's decode and to a queue-file serializer's fromBytes. Finally it reads the drop the
 * serializer recorded in MonitorLogSystem.
 */
import com.stripe.batchdispatcher.collectors.*
import com.stripe.logwriter.LogWriter
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.api.*
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.Metadata
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData
import com.stripe.time.Clock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The log processors as their caller uses them. Run: mvn -Dtest='*Example' test */
@RunWith(RobolectricTestRunner::class)
class LogsExample {
    private fun <T> show(processor: LogProcessor<T>, record: T) {
        // The stamped copy and the original are listed together, so the printed uuids show the
        // stamped value beside whatever the unstamped record holds.
        val copy = processor.copyWithUuid(record, "uuid-1")
        println("${processor.recordType}: timestamp ${processor.getEventTimestamp(record)}, " +
            "uuids ${processor.getUuidsFromList(listOf(copy, record))}, round trip ${processor.decode(processor.encode(copy))}")
    }

    @Test fun run() {
        val clock = Clock()
        show(LogEventProcessor(clock), LogEvent(instant = Instant(millis = 1700000000000)))
        show(ObservabilityDataProcessor(clock), ObservabilityData(metadata = Metadata(client_timestamp_ms = 1700000000001)))
        show(ProxyEventPbProcessor(clock), ProxyEventPb())
        show(ProxySpanPbProcessor(clock), ProxySpanPb(trace = Trace(start_time_ms = 1700000000002)))
        val corrupt = byteArrayOf(0x0a, 0x05, 0x61)
        println("corrupt bytes to a processor: ${LogEventProcessor(clock).decode(corrupt)}")
        val monitor = MonitorLogSystem()
        // The monitor is passed in so that a drop reported by the serializer can be read back from
        // droppedLogs afterwards.
        val serializer = QueueFileProtoSerializer(LogEvent.ADAPTER, LogEvent(uuid = "default"), LogWriter(), monitor, ProtobufType.LOG_EVENT)
        println("corrupt bytes to the serializer: ${serializer.fromBytes(corrupt)}")
        // single() fails unless exactly one drop was recorded, and only the first line of its text
        // is printed.
        println("recorded drop: ${monitor.droppedLogs.single().toString().lines().first()}")
    }
}
