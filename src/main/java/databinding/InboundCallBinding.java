/*
 * Wraps the inflated inbound call layout. inflate builds it with no parent and does not attach it,
 * so the caller sets getRoot as its content view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import com.norvilin.twilio_voice.twilio_android.R;

public final class InboundCallBinding {
  private final View rootView;

  private InboundCallBinding(View rootView) {
    this.rootView = rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static InboundCallBinding inflate(LayoutInflater inflater) {
    return new InboundCallBinding(inflater.inflate(R.layout.inbound_call, null, false));
  }
}
