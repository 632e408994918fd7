/*
 * Holds either a decoded value or the exception that stopped decoding.
 */
package com.stripe.loggingmodels

sealed class DecodeResult<out T> {
    data class Success<T>(val value: T) : DecodeResult<T>()
    data class Failure(val exception: Exception) : DecodeResult<Nothing>()
}
