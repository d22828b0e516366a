/*
 * Groups the listener callbacks for SIP lifecycle and registration events with the checked
 * exception thrown when the SIP transport cannot start or restart.
 */
package sip.base;

public interface SipManager2 {
	public interface SipListener {
		void onAttached(SipManager2 sipManager);
		void onDetached(SipManager2 sipManager);
		void onRegistrationResult(SipManager2 sipManager, int statusCode, int lastStatusCode,
				String reason);
		void onSipStarted(SipManager2 sipManager);
		void onSipReset(SipManager2 sipManager);
		void onSipStopped(SipManager2 sipManager);
	}
	
	public class TransportException extends Exception {
		public TransportException(Throwable previous) {
			super(previous);
		}
	}
}
