/*
 * Part of the stand-in for the provider's servers (see BackendServer): the SIP server side of the SIP stack stand-in
 * (com.jalvatra.pjsipwrapper.PJSIPWrapper), answered from the accounts of the State.
 *  - REGISTER: 200 for a usable account whose password matches (State.isKnownAccount), 403 for any other user and
 *    password, 401 without them.
 *  - INVITE: a callee that is an account (by login or by number) rings (180); a call to a phone number (the paid route,
 *    "+" or "00" and at least 6 digits) rings too; any other callee is 404 Not Found, a blocked callee 403.
 *  - pick-up of a parked call (an INVITE to the parking service with the slot as header): 200 connects the call parked
 *    in that slot for the caller (State.parkCall), once; 404 when none is parked there for it.
 *  - MESSAGE: kept in the history of both accounts (State.chats, served by ChatEndpoints); the recipient confirms
 *    each message that carries an id with "~[CONF:id]" back to the sender.
 * The other side of a call (answer, hang-up, an incoming call) is driven through PJSIPWrapper's remoteAnswer,
 * remoteHangup and incomingCall by the test or the start command.
 */
package backend;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

public final class SipEndpoints implements EndpointGroup, PJSIPWrapper.Registrar {

	private final State state;

	public SipEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		PJSIPWrapper.setRegistrar(this);
	}

	@Override
	public int register(String registrarUri, String user, String password) {
		int code;
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			code = 401;
		} else {
			code = state.isKnownAccount(user, password) ? 200 : 403;
		}
		state.log("SIP REGISTER " + user + " at " + registrarUri + ": " + code);
		return code;
	}

	@Override
	public void message(String from, String to, String text, String mimeType, String confId) {
		state.log("SIP MESSAGE " + userOf(from) + " -> " + userOf(to) + " (" + text.length() + " chars)");
		state.chats.recordMessage(userOf(from), userOf(to), text, state.clock.getAsLong());
		if (confId != null && !confId.isEmpty() && !text.startsWith("~[CONF:") && !text.startsWith("~[READ:")) {
			PJSIPWrapper.receiveMessage(to, from, "~[CONF:" + confId + "]", null);
		}
	}

	@Override
	public int invite(String from, String to, boolean video) {
		String callee = userOf(to);
		Account account = state.findByLogin(callee);
		if (account == null) {
			account = state.findByNumber(callee.replaceFirst("^\\+", ""));
		}
		int code;
		if (account != null) {
			code = account.blocked ? 403 : 180;
		} else {
			String digits = callee.replaceAll("[^0-9]", "");
			boolean phoneNumber = (callee.startsWith("+") || callee.startsWith("00")) && digits.length() >= 6;
			code = phoneNumber ? 180 : 404;
		}
		state.log("SIP INVITE " + userOf(from) + " -> " + callee + (video ? " (video)" : "") + ": " + code);
		return code;
	}

	@Override
	public int pickUp(String from, String to, String header, boolean video) {
		String caller = state.pickUpParkedCall(header, userOf(from));
		int code = caller != null ? 200 : 404;
		state.log("SIP INVITE " + userOf(from) + " -> " + userOf(to) + " picking up " + header
				+ (caller != null ? " parked by " + caller : "") + ": " + code);
		return code;
	}

	/** The user part of a SIP URI ("<sip:alice@host;transport=udp>" gives "alice"). */
	static String userOf(String uri) {
		if (uri == null) {
			return "";
		}
		String user = uri.replace("<", "").replace(">", "").trim();
		int space = user.lastIndexOf(' ');
		if (space >= 0) {
			user = user.substring(space + 1);
		}
		if (user.startsWith("sip:")) {
			user = user.substring(4);
		}
		int at = user.indexOf('@');
		return at >= 0 ? user.substring(0, at) : user;
	}
}
