package i4

import android.content.Context
import android.content.Intent
import android.telecom.Connection
import com.twilio.voice.Call

/** A self-managed Telecom connection for one call. */
open class BaseCallConnection(context: Context, val callSid: String) : Connection() {
    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        audioModeIsVoip = true
    }
}

data class CallSession(val call: Call, val customParameters: Map<String, String>? = null)

/** Builds the intent that opens the app's call screen: its launcher activity. */
class CallIntentBuilder(private val context: Context) {
    fun build(): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
