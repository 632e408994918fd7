// Stand-in for the Voice SDK's Pcmu audio codec
package com.twilio.voice;

public class PcmuCodec extends AudioCodec {}
