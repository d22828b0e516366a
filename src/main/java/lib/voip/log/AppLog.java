package lib.voip.log;

/**
 * Holder of the application's {@link Logger}. The Application sets {@link #Logger} when it is
 * created; it starts with an instance so that logging works before that. The other fields are the
 * names under which the code reads the same logger. Logger's methods are static, so whichever
 * instance a field holds, every call writes to the same log.
 */
public class AppLog {

    public static Logger Logger = new Logger();

    public static final Logger logger = lib.voip.log.Logger.Default;

    public static final Logger log = lib.voip.log.Logger.Default;

    public static final Logger instance = lib.voip.log.Logger.Default;

    public static final Logger LOG = lib.voip.log.Logger.Default;

    public static void debug(String msg) {
        lib.voip.log.Logger.debug(msg);
    }

    public static void error(String msg, Throwable t) {
        lib.voip.log.Logger.error(msg, t);
    }

    public static void logException(Throwable t) {
        lib.voip.log.Logger.logException(t);
    }
}
