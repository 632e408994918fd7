/*
 * Resolves the one self-managed phone account the app uses with Telecom. The handle pairs
 * HLCallConnectionService with the package name as its id, so every call builds an equal handle.
 * The account is registered only when Telecom has none for that handle, so repeated calls register
 * it once.
 */
package k4

import android.content.ComponentName
import android.content.Context
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.norvilin.twilio_voice.twilio_android.HLCallConnectionService

class PhoneAccountHelpers {
    object PhoneAccountResolver {
        /** The app's self-managed phone account, registered with Telecom when it is not yet. */
        fun getPhoneAccountHandle(telecomManager: TelecomManager, context: Context): PhoneAccountHandle {
            val handle = PhoneAccountHandle(ComponentName(context, HLCallConnectionService::class.java), context.packageName)
            if (telecomManager.getPhoneAccount(handle) == null) {
                telecomManager.registerPhoneAccount(
                    PhoneAccount.builder(handle, context.packageName)
                        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                        .build()
                )
            }
            return handle
        }
    }
}
