// Stand-in for the Voice SDK's options of an accepted call
package com.twilio.voice;

import java.util.List;

public final class AcceptOptions {
  public static final class Builder {
    public Builder preferAudioCodecs(List<AudioCodec> audioCodecs) { return this; }

    public AcceptOptions build() { return new AcceptOptions(); }
  }
}
