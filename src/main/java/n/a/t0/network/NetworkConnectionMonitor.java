/*
 * Watches connectivity broadcasts and tells registered listeners when the device gains, changes or
 * loses a network connection. start3 snapshots the active network and local IPv4 address,
 * registers ConnectivityReceiver and starts the executor. Each broadcast is compared with the last
 * snapshot: a connected network is reported only if its type or IP changed or the previous one was
 * not connected, while a missing connection is reported every time. Reports are queued on the
 * executor, whose worker thread holds a wake lock and calls every listener in turn.
 */
package n.a.t0.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import n.a.t0.executor.CpuAwakenActionExecutor;
import n.a.t0.executor.RunnableActionExecutor;

public class NetworkConnectionMonitor implements NetworkMonitor {

    /**
     * Copy-on-write, so listeners can be added or removed while a dispatch iterates; each dispatch
     * sees the set as it was when its loop began.
     */
    public CopyOnWriteArraySet<NetworkMonitorListener> listeners = new CopyOnWriteArraySet<NetworkMonitorListener>();

    /**
     * Set at the end of start3 so a second call does nothing.
     */
    public boolean started;

    public Context context;
    /**
     * Snapshot from the last broadcast, or from start3, that the next broadcast is compared with.
     */
    public String lastIpAddress;
    public NetworkInfo lastNetworkInfo;

    public ConnectivityReceiver receiver = new ConnectivityReceiver();

    public RunnableActionExecutor executor;



    /**
     * Queues one Runnable that calls every listener on the executor thread; a listener's exception
     * is logged and the rest still run. Any failure to queue, including a null executor before
     * start3 has run, is logged and the event dropped.
     */
    public final synchronized void dispatchEvent(final boolean connected, final Context context) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<NetworkMonitorListener> i = listeners.iterator(); i
                            .hasNext();) {
                        NetworkMonitorListener listener = i.next();
                        try {
                            listener.onNetworkChanged(NetworkConnectionMonitor.this, connected, context);
                        }
                        catch (Exception e) {
                            Log.e("NetworkConnection", "NetworkConnectionMonitor error in event handler", e);
                        }

                    }
                }
            });
        }catch(Throwable t){
            Log.w("NetworkConnection", "NetworkConnectionMonitor error submiting notification: " + t);
        }

    }


    /**
     * Holds the monitor's lock while logging and queuing, so notifications from several threads
     * are queued one at a time; dispatchEvent locks the same monitor and reenters it.
     */
    public static void notifyConnectionState(NetworkConnectionMonitor monitor, boolean connected, Context context) {
        synchronized (monitor) {
            if (connected) {
                Log.i("NetworkConnection", "NetworkConnectionMonitor network connection established!");
            }
            else {
                Log.w("NetworkConnection", "NetworkConnectionMonitor network connection lost!");
            }
            monitor.dispatchEvent(connected, context);
        }
    }


    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            ConnectivityManager connManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            NetworkInfo failoverNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

            String ip = getLocalIpAddress();

            String.format("ConnectionReceiver CURRENT  %s ip:%s noConnectivity=%b failover:%b reason:%s other:%s",
                    networkInfo,ip, noConnectivity,isFailover,reason,failoverNetworkInfo);
            String.format("ConnectionReceiver PREVIOUS %s ip:%s", lastNetworkInfo,lastIpAddress);

            try
            {
                // Only a CONNECTED active network counts; no active network, or one in any other
                // state, is reported as lost.
                boolean hasConnection = networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;

                if (hasConnection) {
                    // stop when connection is already up and the network has not
                    // changed
                    // if network type changed or the ip has changed - reconnect
                    boolean hasChanged = lastNetworkInfo == null
                            || lastNetworkInfo.getState() != NetworkInfo.State.CONNECTED
                            || (lastNetworkInfo != null && networkInfo != null && (lastNetworkInfo.getType() != networkInfo
                            .getType() || (lastNetworkInfo.getType() == networkInfo.getType() && !(ip == null
                            ? lastIpAddress == null : ip.equals(lastIpAddress)))));
                    // Example: connected Wi-Fi after connected Wi-Fi with the same IP string
                    // notifies nothing, while a switch to mobile data, a new IP on the same type,
                    // or any connection after an absent or unconnected previous one notifies
                    // connected; two null IPs count as equal.
                    if (hasChanged) {
                        notifyConnectionState(NetworkConnectionMonitor.this, true, context);
                    }
                }
                else {
                    // Sent on every broadcast without a connection, so listeners may hear lost
                    // several times in a row.
                    notifyConnectionState(NetworkConnectionMonitor.this, false, context);
                }
            }
            catch (Exception e)
            {
                Log.e("NetworkConnection", "ConnectionReceiver Error while handling connectivity state change", e);
            }
            // Updated even when handling threw, so the next broadcast is compared with this one.
            lastNetworkInfo = networkInfo;
            lastIpAddress = ip;
        }
    }

    public NetworkConnectionMonitor(Context context) {
        this.context = context;
    }


    /**
     * A failed receiver registration is only logged; the executor is still created and the monitor
     * marked started, but no broadcasts will arrive.
     */
    public synchronized void start3()
    {
        if(started)
            return;

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        lastNetworkInfo = connManager.getActiveNetworkInfo();
        lastIpAddress = getLocalIpAddress();


        try {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, filter);
        }
        catch (Exception e) {
            Log.w("NetworkConnection", "SipRegistrationMonitor error register receiver: " + e);
        }
        initExecutor();
        started = true;
    }





    /**
     * Get IPv4 address from first non-loopback interface
     * @return  address or null
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback address whose text is a dotted quad with each
                    // part 0 to 255; IPv6 addresses never match, and interfaces are searched in
                    // the order the system lists them.
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        Pattern p = Pattern.compile("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b");
                        Matcher m = p.matcher(ip);
                        if (m.matches()) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any error ends the search and yields null, the same as finding no address.
            Log.e("NetworkConnection", ex.toString());
        }
        return null;
    }

    /**
     * Inits the executor for cpu wake locks
     */
    public final void initExecutor() {
        // Creates the executor once; later calls keep the existing one.
        if (executor == null) {
            RunnableActionExecutor newExecutor = new RunnableActionExecutor(context);
            executor = newExecutor;
            synchronized (newExecutor) {
                synchronized (newExecutor) {
                    // The worker thread starts before the wake lock exists; setAwake skips
                    // acquiring while wakeLock is null, so work queued in that gap runs without
                    // it.
                    if (newExecutor.thread == null) {
                        (newExecutor.thread = newExecutor.new ExecutorThread()).start();
                    }
                }
                if (newExecutor.wakeLock == null) {
                    PowerManager powerManager = (PowerManager) newExecutor.context.getSystemService("power");
                    // "power" is the power service name; the lock is tagged with the executor
                    // class name.
                    newExecutor.wakeLock = powerManager.newWakeLock(1, CpuAwakenActionExecutor.class.getName());
                }
            }
        }

    }

}
