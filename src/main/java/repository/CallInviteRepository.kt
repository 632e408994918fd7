/*
 * Holds one pending invite and one acceptor for the whole process. getInstance ignores its context
 * and always returns the same instance, so every caller shares them. Each setter replaces the
 * previous value, and passing null clears it.
 */
package repository

import android.content.Context
import com.twilio.voice.CallInvite

/** Keeps the incoming call's invite, stored by whoever receives it, and who accepts it. */
class CallInviteRepository private constructor() {
    fun interface CallInviteAcceptor {
        fun accept(callInvite: CallInvite)
    }

    private var pendingInvite: CallInvite? = null
    private var acceptor: CallInviteAcceptor? = null

    fun getPendingInvite(): CallInvite? = pendingInvite

    fun setPendingInvite(callInvite: CallInvite?) {
        pendingInvite = callInvite
    }

    fun getCallInviteAcceptor(): CallInviteAcceptor? = acceptor

    fun setCallInviteAcceptor(acceptor: CallInviteAcceptor?) {
        this.acceptor = acceptor
    }

    companion object {
        private val instance = CallInviteRepository()

        fun getInstance(context: Context): CallInviteRepository = instance
    }
}
