/*
 * Stand-in for Google's data transport API (com.google.android.datatransport, not on this build's class path).
 * Firebase Messaging names TransportFactory as an optional component, only to send delivery metrics; no component
 * here provides one, so Firebase never calls into it. The type has to exist for Firebase's component registry to
 * load the messaging registrar.
 */
package com.google.android.datatransport;

public interface TransportFactory {
}
