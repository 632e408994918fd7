package com.twilio.voice;

public class PcmuCodec extends AudioCodec {}
