package lib.voip.log;

import android.util.Log;

/**
 * The application's one log facade. Every level is written to android.util.Log under {@link #TAG}.
 * The methods are static, so the class can be used directly (Logger.debug(...)) and through the
 * instances that AppLog and {@link #Default} hold (AppLog.Logger.debug(...)); an instance carries no
 * state and every form lands in the same place.
 */
public class Logger {

    public static final String TAG = "VoipApp";

    public static final Logger Default = new Logger();

    public static void verbose(String msg) {
        Log.v(TAG, text(msg));
    }

    /** Short form of {@link #verbose(String)}. */
    public static void v(String msg) {
        verbose(msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, text(msg));
    }

    public static void debug(String msg, Throwable t) {
        Log.d(TAG, text(msg), t);
    }

    /** Plain message log, written at debug level. */
    public static void log(String msg) {
        debug(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, text(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, text(msg));
    }

    public static void warn(String msg, Throwable t) {
        Log.w(TAG, text(msg), t);
    }

    /** Logs a throwable at warn level, its own text as the message. */
    public static void warn(Throwable t) {
        warn(String.valueOf(t), t);
    }

    /** Same as {@link #warn(String)}. */
    public static void warning(String msg) {
        warn(msg);
    }

    public static void error(String msg) {
        Log.e(TAG, text(msg));
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, text(msg), t);
    }

    /** Same as {@link #exception(Throwable)}. */
    public static void error(Throwable t) {
        exception(t);
    }

    /** Same as {@link #error(String, Throwable)}. */
    public static void logError(String msg, Throwable t) {
        error(msg, t);
    }

    /** Logs a caught throwable at error level, its own text as the message. */
    public static void exception(Throwable t) {
        error(String.valueOf(t), t);
    }

    /** Same as {@link #exception(Throwable)}. */
    public static void logException(Throwable t) {
        exception(t);
    }

    /** android.util.Log refuses a null message, so null is written as "null". */
    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }
}
