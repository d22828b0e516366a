package n.a.t0.network;

/**
 * Marker for the source of network change notifications.
 */
public interface NetworkMonitor
{

}
