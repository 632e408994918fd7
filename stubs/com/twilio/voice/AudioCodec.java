// Stand-in for the Voice SDK's audio codec
package com.twilio.voice;

public abstract class AudioCodec {}
