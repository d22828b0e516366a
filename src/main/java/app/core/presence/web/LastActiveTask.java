package app.core.presence.web;

/**
 * Records the user's last activity (and publishes the presence) when the app opens or closes the
 * SIP connection.
 */
public class LastActiveTask implements Runnable {
	public final WebPresenceManager manager;

	public LastActiveTask(WebPresenceManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.setLastActive();
	}
}
