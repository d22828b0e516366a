/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): what the registration screens call besides
 * signing up and logging in (SignUpEndpoints), as the app's code sends and parses it.
 *
 * /nc.ashx, "the code did not come" feedback (SendFeedbackThread): pn, os, osvn, d, vvn, udid, em.
 *   200 noted (the message goes to the server's log, which stands in for the support desk) | 410 e-mail malformed |
 *   1 number missing.
 * /spn.ashx, change of the signed-in account's number (SignUpStepOneThread and SignUpByNumberHandler in update mode,
 *   through HttpClient2: the account's credentials as a Basic Authorization header, and as l/p form fields unless
 *   the request has its own p). Step 1: os, udid, cc, cn, pn, code = -1 (SMS), -2 (call).
 *   201 code sent (to the log) | 202 code read out by a call | 403 the number belongs to another account |
 *   422 it is already this account's number | 414 too many code requests this hour | 436 blocked | 441 malformed |
 *   1 not signed in or request incomplete.
 *   Step 2: the same with code = the typed code (and p, the password the app made, which is not used: the account
 *   keeps its password). 200 the account now has the new number | 405 wrong code | 412 too many wrong codes |
 *   500 no valid code | 1 not signed in.
 * /weblogin.ashx, what the web app's login page calls (a browser GET works): without t, a new one-time token for
 *   its QR code, {"t": token, "e": seconds it stays valid}; with t, {"t": token, "l": the login that approved it, or ""}
 *   | 404 unknown or expired token.
 * /qrl.ashx, approving a web login from the app (QrLoginFragment, HttpClient2): t = the scanned or typed token,
 *   udid. 200 the web page is now signed in as the account | 404 unknown or expired token | 1 not signed in.
 * /voicemail/greeting, the account's voicemail greeting (GreetingManager.UploadTask, GreetingDeleter; Basic
 *   Authorization). POST with a multipart body whose part is "datafile": HTTP 200 stored. DELETE: HTTP 200 removed,
 *   404 there was none. HTTP 401 without valid credentials.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RegistrationEndpoints implements EndpointGroup {

	private final State state;
	/** Feedback messages received, oldest first. */
	final List<String> feedback = new ArrayList<>();
	/** Web login tokens: the login that approved each (null while waiting) and when it was made. */
	final Map<String, String[]> webLogins = new HashMap<>();
	static final long WEB_LOGIN_LIFETIME = 5L * 60L * 1000L;
	/** The stored voicemail greeting (the request body as sent) by login. */
	final Map<String, byte[]> greetings = new HashMap<>();

	public RegistrationEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/nc.ashx", this::feedback);
		routes.add("/spn.ashx", this::changeNumber);
		routes.add("/weblogin.ashx", this::webLogin);
		routes.add("/qrl.ashx", this::approveWebLogin);
		routes.add("/voicemail/greeting", this::greeting);
	}

	/** The account of the Basic Authorization header, else of the l/p form fields; null when neither is valid. */
	Account caller(Request request) {
		String[] basic = request.basicAuth();
		Account account = basic == null ? null : state.authenticate(basic[0], basic[1]);
		return account != null ? account : state.authenticate(request);
	}

	Reply feedback(Request request) {
		String number = State.digits(request.text("pn"));
		String email = request.text("em");
		if (number.isEmpty()) {
			return Reply.code(1);
		}
		if (!SignUpEndpoints.EMAIL.matcher(email).matches()) {
			return Reply.code(410);
		}
		synchronized (state) {
			String line = "+" + number + " got no code on device " + request.text("udid") + " (" + request.text("d")
					+ ", " + request.text("os") + " " + request.text("osvn") + ", app " + request.text("vvn")
					+ "); reply to " + email;
			feedback.add(line);
			state.log("feedback: " + line);
			return Reply.code(200);
		}
	}

	Reply changeNumber(Request request) {
		String deviceId = request.text("udid");
		String countryCode = State.digits(request.text("cc"));
		String number = State.digits(request.text("pn"));
		String code = request.text("code");
		synchronized (state) {
			Account account = caller(request);
			if (account == null || deviceId.isEmpty() || code.isEmpty()) {
				return Reply.code(1);
			}
			if (!SignUpEndpoints.isValidNumber(countryCode, number)) {
				return Reply.code(441);
			}
			Account owner = state.findByNumber(number);
			if (state.isBlockedNumber(number)) {
				return Reply.code(436);
			}
			if (owner == account) {
				return Reply.code(422);
			}
			if (owner != null) {
				return Reply.code(403);
			}
			if (code.startsWith("-")) {
				return sendCode(request, account, deviceId, countryCode, number, code);
			}
			return verifyCode(request, account, deviceId, countryCode, number, code);
		}
	}

	private Reply sendCode(Request request, Account account, String deviceId, String countryCode, String number,
			String way) {
		if (!("-1".equals(way) || "-2".equals(way) || "-4".equals(way))) {
			return Reply.code(1);
		}
		State.PhoneVerification verification = state.openVerification(number);
		long now = state.now();
		verification.requestTimes.removeIf(time -> time <= now - State.HOUR);
		if (verification.requestTimes.size() >= state.getMaxCodeRequestsPerHour()) {
			return Reply.code(414);
		}
		verification.requestTimes.add(now);
		boolean live = verification.code != null && !verification.invalid && deviceId.equals(verification.deviceId)
				&& now - verification.sentAt < state.getCodeLifetimeMillis();
		if (!live) {
			verification.code = state.newCode(SignUpEndpoints.CODE_LENGTH);
			verification.deviceId = deviceId;
			verification.wrongAttempts = 0;
			verification.invalid = false;
		}
		verification.sentAt = now;
		verification.countryCode = countryCode;
		verification.countryIso = request.text("cn");
		if ("-2".equals(way)) {
			state.log("call to +" + number + " (new number of " + account.login + "): \"your verification code is "
					+ verification.code + "\"");
			return Reply.code(202);
		}
		state.log("SMS to +" + number + " (new number of " + account.login + "): your verification code is "
				+ verification.code);
		return Reply.code(201);
	}

	private Reply verifyCode(Request request, Account account, String deviceId, String countryCode, String number,
			String code) {
		State.PhoneVerification verification = state.verification(number);
		if (verification == null || verification.code == null) {
			return Reply.code(500);
		}
		if (verification.invalid) {
			return Reply.code(verification.wrongAttempts >= state.getMaxCodeAttempts() ? 412 : 500);
		}
		if (state.now() - verification.sentAt >= state.getCodeLifetimeMillis()) {
			verification.invalid = true;
			return Reply.code(500);
		}
		if (!deviceId.equals(verification.deviceId)) {
			return Reply.code(405);
		}
		if (!verification.code.equals(code)) {
			verification.wrongAttempts++;
			if (verification.wrongAttempts >= state.getMaxCodeAttempts()) {
				verification.invalid = true;
				return Reply.code(412);
			}
			return Reply.code(405);
		}
		String old = account.number;
		account.number = number;
		account.countryCode = countryCode;
		account.countryIso = request.text("cn");
		account.deviceId = deviceId;
		state.closeVerification(number);
		state.log("account " + account.login + " changed its number from +" + old + " to +" + number);
		return Reply.code(200);
	}

	/** The waiting or approved web login of token, or null when unknown or expired. */
	private String[] webLoginOf(String token) {
		String[] login = webLogins.get(token);
		if (login != null && state.now() - Long.parseLong(login[1]) >= WEB_LOGIN_LIFETIME) {
			webLogins.remove(token);
			return null;
		}
		return login;
	}

	Reply webLogin(Request request) {
		String token = request.text("t");
		synchronized (state) {
			Map<String, Object> reply = Json.object();
			if (token.isEmpty()) {
				token = state.newCode(8);
				webLogins.put(token, new String[] { null, String.valueOf(state.now()) });
				state.log("web login page shows the QR code of token " + token);
				reply.put("t", token);
				reply.put("e", WEB_LOGIN_LIFETIME / 1000);
				return Reply.json(reply);
			}
			String[] login = webLoginOf(token);
			if (login == null) {
				return Reply.code(404);
			}
			reply.put("t", token);
			reply.put("l", login[0] == null ? "" : login[0]);
			return Reply.json(reply);
		}
	}

	Reply approveWebLogin(Request request) {
		String token = request.text("t");
		synchronized (state) {
			Account account = caller(request);
			if (account == null || token.isEmpty()) {
				return Reply.code(1);
			}
			String[] login = webLoginOf(token);
			if (login == null) {
				return Reply.code(404);
			}
			login[0] = account.login;
			state.log("web login " + token + " approved by " + account.login + " from device " + request.text("udid"));
			return Reply.code(200);
		}
	}

	Reply greeting(Request request) {
		synchronized (state) {
			Account account = caller(request);
			if (account == null) {
				return Reply.status(401, "not signed in");
			}
			switch (request.method) {
			case "POST":
			case "PUT":
				String body = new String(request.body, StandardCharsets.ISO_8859_1);
				if (request.body.length == 0 || !body.contains("name=\"datafile\"")) {
					return Reply.status(400, "no datafile part");
				}
				greetings.put(account.login, request.body);
				state.log("voicemail greeting of " + account.login + " stored (" + request.body.length + " bytes)");
				return Reply.status(200, "stored");
			case "DELETE":
				if (greetings.remove(account.login) == null) {
					return Reply.status(404, "no greeting");
				}
				state.log("voicemail greeting of " + account.login + " removed");
				return Reply.status(200, "removed");
			default:
				return Reply.status(405, "POST or DELETE");
			}
		}
	}
}
