/*
 * Callback that receives a SIP uri together with a string key.
 */
package app.sip.core;

import com.jalvatra.sip.SipUri;

public interface UriReadyListener {
    void onUriReady(SipUri needed, String key);
}
