/*
 * Gives each kind of log record a processor. The processor reads the record's event time, stamps
 * the record with a uuid, and turns it into bytes and back. decode returns a DecodeResult, so a
 * failed decode comes back as a value the caller can inspect.
 */
package com.stripe.batchdispatcher.collectors

import com.stripe.batchdispatcher.repository.LogRecordType
import com.stripe.loggingmodels.DecodeResult
import com.stripe.monitorlogsystem.ProtobufType

/** Reads, encodes and decodes one kind of log record. */
interface LogProcessor<T> {
    val recordType: LogRecordType
    val protobufType: ProtobufType
    fun getEventTimestamp(logEvent: T): Long
    fun encode(logEvent: T): ByteArray
    fun copyWithUuid(logEvent: T, uuid: String): T
    fun getUuidsFromList(logEvent: List<T>): List<String?>
    fun decode(byteArray: ByteArray): DecodeResult<T>
}
