/*
 * Stand-in for the resource class of the vendor WebRTC library: the app reads its own name through it, so the field
 * points at the app's string.
 */
package org.webrtc;

public final class R {
    public static final class string {
        public static final int app_name = com.callmama.rcs.R.string.app_name;
    }
}
