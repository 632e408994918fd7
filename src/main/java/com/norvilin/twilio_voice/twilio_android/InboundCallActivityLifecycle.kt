/*
 * Names each step of the inbound call screen's lifecycle, starting from NOT_STARTED.
 */
package com.norvilin.twilio_voice.twilio_android

enum class InboundCallActivityLifecycle { NOT_STARTED, ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_RESTART, ON_DESTROY }
