package call

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.twilio.voice.CallInvite

/** What Telecom shows of an incoming call's caller. */
object CallInviteInfo {
    fun getAddress(invite: CallInvite?): Uri = Uri.fromParts("tel", invite?.from ?: "", null)

    fun getDisplayName(invite: CallInvite?): String? = invite?.from
}

class InboundCallViewModel : ViewModel()
