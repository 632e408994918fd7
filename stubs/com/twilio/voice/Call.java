// Stand-in for the Voice SDK's call: its state lives here, and the calling service's answers reach the listener on the main thread
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;
import java.util.Set;

public class Call {
  public enum CallQualityWarning { WARN_HIGH_JITTER, WARN_HIGH_PACKET_LOSS, WARN_HIGH_RTT, WARN_LOW_MOS }

  public interface Listener {
    void onConnectFailure(Call call, CallException callException);

    void onRinging(Call call);

    void onConnected(Call call);

    void onReconnecting(Call call, CallException callException);

    void onReconnected(Call call);

    void onDisconnected(Call call, CallException callException);

    void onCallQualityWarningsChanged(Call call, Set<CallQualityWarning> currentWarnings, Set<CallQualityWarning> previousWarnings);
  }

  /** Hears this call's events; whoever plays the network calls it too. */
  public final Listener listener;
  private final String sid, from, to;
  private final StringBuilder sentDigits = new StringBuilder();
  private boolean onHold, muted;

  Call(String sid, String from, String to, Listener listener) {
    this.sid = sid;
    this.from = from;
    this.to = to;
    this.listener = listener;
  }

  public String getSid() { return sid; }

  public String getFrom() { return from; }

  public String getTo() { return to; }

  public boolean isOnHold() { return onHold; }

  public boolean isMuted() { return muted; }

  public String getSentDigits() { return sentDigits.toString(); }

  /**
   * hold, mute and sendDigits only store state here; the Voice SDK also acts on the live call,
   * sending the digits as DTMF tones.
   */
  public void hold(boolean hold) { onHold = hold; }

  public void mute(boolean mute) { muted = mute; }

  public void sendDigits(String digits) { sentDigits.append(digits); }

  public void disconnect() { post(() -> listener.onDisconnected(this, null)); }

  void post(Runnable event) { new Handler(Looper.getMainLooper()).post(event); }
}
