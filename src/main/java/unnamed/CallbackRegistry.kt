package unnamed

interface ActivityFinishCallback {
    fun onFinish()
}

/** Holds the incoming call screen's finish callback for whoever ends the call. */
object CallbackRegistry {
    var callback: ActivityFinishCallback? = null
        private set

    fun register(callback: ActivityFinishCallback) {
        this.callback = callback
    }
}
