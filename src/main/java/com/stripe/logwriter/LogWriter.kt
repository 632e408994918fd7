/*
 * Writes error logs to Android's log; it is open, so a subclass can override e.
 */
package com.stripe.logwriter

import android.util.Log

open class LogWriter {
    open fun e(tag: String, msg: String, throwable: Throwable?) {
        Log.e(tag, msg, throwable)
    }
}
