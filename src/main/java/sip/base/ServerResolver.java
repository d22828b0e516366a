/*
 * Abstract hook that resolves a server for a SIP URI and target, given a Handler.
 */
package sip.base;

import android.os.Handler;

import com.jalvatra.sip.SipUri;

public abstract class ServerResolver {
  public abstract void resolve(SipUri uri, String target, Handler handler);
}
