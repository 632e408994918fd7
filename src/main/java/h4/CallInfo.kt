/*
 * Defines the current call's data and the event payloads sent to the app's screens. Each event's
 * toMap builds the map handed to a listener, with keys equal to the property names. Nullable
 * fields stay in the map as null values. Quality warnings become their enum names, for example
 * WARN_HIGH_RTT.
 */
package h4

import com.twilio.voice.Call

data class CallInfo(val from: String, val callSid: String, val customParameters: Map<String, String>?)

data class CallConnectedEvent(
    val mediaSessionId: String,
    val contactId: String?,
    val phoneCallId: String?,
    val callSid: String,
    val parentCallSid: String?,
    val locationId: String?,
    val to: String?,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "mediaSessionId" to mediaSessionId, "contactId" to contactId, "phoneCallId" to phoneCallId,
        "callSid" to callSid, "parentCallSid" to parentCallSid, "locationId" to locationId, "to" to to,
    )
}

data class CallFailureEvent(val mediaSessionId: String, val error: String, val errorCode: String) {
    fun toMap(): Map<String, Any?> = mapOf("mediaSessionId" to mediaSessionId, "error" to error, "errorCode" to errorCode)
}

data class CallQualityWarningsEvent(val mediaSessionId: String, val warnings: Set<Call.CallQualityWarning>) {
    fun toMap(): Map<String, Any?> = mapOf("mediaSessionId" to mediaSessionId, "warnings" to warnings.map { it.name })
}
