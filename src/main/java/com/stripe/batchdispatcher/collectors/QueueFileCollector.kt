package com.stripe.batchdispatcher.collectors

class QueueFileCollector {
    /** Turns a queued record into the bytes of the queue file and back. */
    interface Serializer<T> {
        fun fromBytes(bytes: ByteArray): T
        fun toBytes(record: T): ByteArray
    }
}
