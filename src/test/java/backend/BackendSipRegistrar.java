package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

/**
 * The SIP server side of the SIP stack stand-in, for harnesses and tests: a REGISTER is accepted (200) when its user
 * and password are those of a usable account of the backend stand-in, else refused (403); an unknown or empty user
 * gets 401. A MESSAGE sent with an id is confirmed back to its sender ("~[CONF:id]") once the server has taken it.
 * Install with PJSIPWrapper.setRegistrar(new BackendSipRegistrar(state)); the answers are kept for checks.
 */
public final class BackendSipRegistrar implements PJSIPWrapper.Registrar {

	private final State state;
	private final List<String> registrations = Collections.synchronizedList(new ArrayList<>());

	public BackendSipRegistrar(State state) {
		this.state = state;
	}

	@Override
	public int register(String registrarUri, String user, String password) {
		int code;
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			code = 401;
		} else {
			code = state.isKnownAccount(user, password) ? 200 : 403;
		}
		registrations.add(user + " " + code);
		state.log("SIP REGISTER " + user + " at " + registrarUri + " -> " + code);
		return code;
	}

	@Override
	public void message(String from, String to, String text, String mimeType, String confId) {
		state.log("SIP MESSAGE " + from + " -> " + to);
		if (confId != null && !confId.isEmpty() && !text.startsWith("~[CONF:") && !text.startsWith("~[READ:")) {
			PJSIPWrapper.receiveMessage(to, from, "~[CONF:" + confId + "]", null);
		}
	}

	/** The REGISTERs answered so far, as "user code". */
	public List<String> registrations() {
		synchronized (registrations) {
			return new ArrayList<>(registrations);
		}
	}
}
