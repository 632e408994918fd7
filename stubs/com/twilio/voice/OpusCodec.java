// Stand-in for the Voice SDK's Opus audio codec
package com.twilio.voice;

public class OpusCodec extends AudioCodec {}
