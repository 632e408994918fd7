// Stand-in for the Voice SDK's options of an outgoing call
package com.twilio.voice;

import java.util.List;
import java.util.Map;

public final class ConnectOptions {
  final String accessToken;
  final Map<String, String> params;

  private ConnectOptions(String accessToken, Map<String, String> params) {
    this.accessToken = accessToken;
    this.params = params;
  }

  public static final class Builder {
    private final String accessToken;
    private Map<String, String> params = Map.of();

    public Builder(String accessToken) { this.accessToken = accessToken; }

    public Builder params(Map<String, String> params) { this.params = params; return this; }

    /**
     * The stub ignores the codecs; the SDK uses them as the preferred audio codecs.
     */
    public Builder preferAudioCodecs(List<AudioCodec> audioCodecs) { return this; }

    public ConnectOptions build() { return new ConnectOptions(accessToken, params); }
  }
}
