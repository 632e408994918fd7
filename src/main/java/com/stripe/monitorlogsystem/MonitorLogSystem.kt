/*
 * Records each dropped log, with its framework, reason, protobuf type and message. The records go
 * into a list in the order onDroppedLog is called, which LogsExample reads to see what a
 * serializer reported.
 */
package com.stripe.monitorlogsystem

enum class ProtobufType { LOG_EVENT, OBSERVABILITY_DATA, PROXY_EVENT, PROXY_SPAN }
enum class DropReason { EXCEPTION_WHILE_DECODING_PROTO }
enum class LoggingFramework { TAPE }

/** Keeps each dropped log it is told of. */
class MonitorLogSystem {
    data class DroppedLog(val framework: LoggingFramework, val reason: DropReason, val type: ProtobufType, val message: String)

    val droppedLogs = mutableListOf<DroppedLog>()

    fun onDroppedLog(framework: LoggingFramework, reason: DropReason, type: ProtobufType, message: String) {
        droppedLogs += DroppedLog(framework, reason, type, message)
    }
}
