/*
 * Binds the CPU wake-lock executor to plain Runnable actions.
 */
package n.a.t0.executor;

import android.content.Context;

public class RunnableActionExecutor extends CpuAwakenActionExecutor<Runnable> {
    public RunnableActionExecutor(Context context) {
        super(context);
    }
}
