package n.a.t0.executor;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Base class for scheduling actions for an executor, to synchronize on one
 * context, using the CPU wake lock
 */
public abstract class CpuAwakenActionExecutor<T> extends ActionExecutor<T> {
    public Context context;

    public PowerManager.WakeLock wakeLock;

    public CpuAwakenActionExecutor(Context context) {
        this.context = context;
    }

    /**
     * This does nothing without a wake lock. A release error, such as releasing a lock that is not
     * held, is logged rather than thrown.
     */
    public final void releaseWakeLock() {
        if (this.wakeLock != null) {
            try {
                this.wakeLock.release();
            }
            catch (Exception e) {
                Log.w("CpuAwakenActionExecutor", "CpuAwakenActionExecutor error releasing cpu wake lock: " + e);
            }
        }
    }

}
