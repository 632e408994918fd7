/*
 * Gives the current wall-clock time in milliseconds; it is open, so a subclass can return other
 * times.
 */
package com.stripe.time

open class Clock {
    open fun currentTimeMillis(): Long = System.currentTimeMillis()
}
