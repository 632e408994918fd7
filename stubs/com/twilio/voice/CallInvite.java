// Stand-in for the Voice SDK's call invite, as a push brings it: caller, callee, call SID and custom parameters
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import java.util.HashMap;
import java.util.Map;

public final class CallInvite implements Parcelable {
  private final String callSid, from, to;
  private final Map<String, String> customParameters;
  private boolean rejected;

  public CallInvite(String callSid, String from, String to, Map<String, String> customParameters) {
    this.callSid = callSid;
    this.from = from;
    this.to = to;
    this.customParameters = customParameters;
  }

  public String getCallSid() { return callSid; }

  public String getFrom() { return from; }

  public String getTo() { return to; }

  public Map<String, String> getCustomParameters() { return customParameters; }

  public boolean isRejected() { return rejected; }

  /**
   * The stub posts onConnected without any signalling; the SDK connects through the service.
   */
  public Call accept(Context context, AcceptOptions options, Call.Listener listener) {
    Call call = new Call(callSid, from, to, listener);
    call.post(() -> listener.onConnected(call));
    return call;
  }

  /**
   * The stub only sets a flag here, whereas the SDK sends the rejection to the calling service.
   */
  public void reject(Context context) { rejected = true; }

  @Override public int describeContents() { return 0; }

  @Override public void writeToParcel(Parcel out, int flags) {
    out.writeString(callSid);
    out.writeString(from);
    out.writeString(to);
    out.writeMap(customParameters);
  }

  public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
    @Override public CallInvite createFromParcel(Parcel in) {
      String callSid = in.readString(), from = in.readString(), to = in.readString();
      Map<String, String> customParameters = new HashMap<>();
      in.readMap(customParameters, String.class.getClassLoader());
      return new CallInvite(callSid, from, to, customParameters);
    }

    @Override public CallInvite[] newArray(int size) { return new CallInvite[size]; }
  };
}
