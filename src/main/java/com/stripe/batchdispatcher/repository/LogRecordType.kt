/*
 * Lists the kinds of log record the batch dispatcher stores.
 */
package com.stripe.batchdispatcher.repository

enum class LogRecordType { LOG_EVENT, OBSERVABILITY_DATA, PROXY_EVENT_PB, PROXY_SPAN_PB }
