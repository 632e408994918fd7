// Stands in for the payments Terminal SDK's models: readers, discovery, connection status, errors.
package com.stripe.stripeterminal.external.models

enum class DiscoveryMethod { TAP_TO_PAY, BLUETOOTH_SCAN }

enum class ConnectionStatus { NOT_CONNECTED, CONNECTING, CONNECTED }

class Reader(val serialNumber: String, val discoveryMethod: DiscoveryMethod) {
  var locationId: String? = null
}

class TerminalException(val errorCode: TerminalErrorCode, message: String) : Exception(message) {
  enum class TerminalErrorCode {
    TAP_TO_PAY_UNSUPPORTED_DEVICE, UNKNOWN_READER, NOT_CONNECTED_TO_READER, INVALID_CLIENT_SECRET,
    CANCELED, NOTHING_TO_CANCEL
  }
}
