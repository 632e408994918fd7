// Stand-in for the Voice SDK's entry point: the calling service rings and connects a call to the "to" parameter
package com.twilio.voice;

import android.content.Context;
import java.util.UUID;

public final class Voice {
  public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
    Call call = new Call("CA" + UUID.randomUUID().toString().replace("-", ""), options.params.get("from"), options.params.get("to"), listener);
    if (options.accessToken.isEmpty()) {
      call.post(() -> listener.onConnectFailure(call, new CallException(20101, "Invalid Access Token")));
    } else {
      call.post(() -> listener.onRinging(call));
      call.post(() -> listener.onConnected(call));
    }
    return call;
  }
}
