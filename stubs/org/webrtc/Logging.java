/*
 * Stand-in for org.webrtc.Logging of the vendor WebRTC engine (native, can't be had here): the engine's log, written
 * to the Android log once enableLogToDebugOutput has set the least severity shown.
 */
package org.webrtc;

import android.util.Log;

public class Logging {

    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity loggableSeverity = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        loggableSeverity = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    static void log(Severity severity, String tag, String message) {
        Severity least = loggableSeverity;
        if (least == Severity.LS_NONE || severity.ordinal() < least.ordinal()) {
            return;
        }
        switch (severity) {
            case LS_ERROR:
                Log.e(tag, message);
                break;
            case LS_WARNING:
                Log.w(tag, message);
                break;
            case LS_INFO:
                Log.i(tag, message);
                break;
            default:
                Log.v(tag, message);
                break;
        }
    }
}
