/*
 * Callback receiving each connectivity change, with its monitor and Context.
 */
package n.a.t0.network;

import android.content.Context;

/**
 * Network connectivity change listener
 */
public interface NetworkMonitorListener
{
    void onNetworkChanged(NetworkMonitor monitor, boolean isConnected, Context context);
}
