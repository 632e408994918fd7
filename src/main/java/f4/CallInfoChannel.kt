package f4

import android.content.Context
import android.media.AudioManager
import com.twilio.voice.CallException
import h4.CallInfo

/** The app's bridge to its screens: receives each call event. */
interface CallEventListener {
    fun sendEvent(event: String, data: Map<String, Any?>, error: CallException? = null)
}

/** Holds the current call's info for the call screen. */
class CallInfoChannel private constructor() {
    private var callInfo: CallInfo? = null

    fun setCallInfo(callInfo: CallInfo) {
        this.callInfo = callInfo
    }

    fun getCallInfo(): CallInfo? = callInfo

    companion object {
        private val instance = CallInfoChannel()

        fun getInstance(): CallInfoChannel = instance
    }
}

/** Routes the call's audio to the headset (earpiece) and back to normal. */
class AudioRouteController private constructor(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun headset() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = false
    }

    fun reset() {
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    companion object {
        fun getInstance(context: Context) = AudioRouteController(context)
    }
}
