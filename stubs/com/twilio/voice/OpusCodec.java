package com.twilio.voice;

public class OpusCodec extends AudioCodec {}
