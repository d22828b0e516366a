/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): signing up and logging in, as the app's
 * app/registration/signup threads send and parse it. Replies are the API's status codes as the whole body, a login,
 * or JSON.
 *
 * /register.ashx, phone sign-up step 1 (SignUpStepOneThread, ResendCodeThread): os, udid, cc, cn, pn (digits with
 *   the country code), code = -1 (send an SMS), -2 (call me and read the code), -4 (send it again).
 *   201 code sent by SMS | 202 code read out by a call | {"l","p"} this device verified this number before, here
 *   are its credentials | 414 too many code requests for the number this hour (an earlier code stays valid) |
 *   436 number blocked | 441 number malformed | 1 request incomplete.
 *   The code (4 digits) is written only to the server's log, which stands in for the SMS or the call.
 * /register.ashx, phone sign-up step 2 (SignUpByNumberHandler, sent with p): os, osvn, udid, d, cc, cn, pn,
 *   p (the password the app made), code (the code the user typed).
 *   <login> (7 characters or more) the number is verified and the account, new or existing, now has password p |
 *   405 wrong code, or the code was sent to another device | 412 too many wrong codes, the code is void |
 *   500 no valid code for this number, ask for one | 436 blocked | 441 malformed | 1 password missing or short.
 * /register.ashx with code=-3, user name sign-up (SignUpByIdThread): os, un, up, em.
 *   201 account made, waiting for its e-mail activation (the link goes to the server's log) |
 *   408 user name malformed or taken | 409 e-mail used by another account | 410 e-mail malformed |
 *   1 password missing or shorter than 6.
 * /aa.ashx, activation by the code of the e-mailed link (ActivationRequestThread; a browser GET works too): ac.
 *   200 activated | 404 no such code.
 * /authorize.ashx, user name login (LogInByIdThread): un (login, user name or e-mail), up.
 *   {"l","p"} | 406 no such account | 400 wrong password | 445 not activated yet | 451 blocked.
 * /ds.ashx, state of the device's number verification (RegistrationStateChecker, polled after a 201): udid.
 *   {"s": text, "c": code as a string}: "1" a code is on its way and valid (the app keeps polling) |
 *   "0" this device owns an active account | "4" no valid code (void, expired or none asked) | "6" account blocked.
 */
package backend;

import java.util.Map;
import java.util.regex.Pattern;

public final class SignUpEndpoints implements EndpointGroup {

	/** The app's own user name rule (validateUsername): a letter, then letters or digits, single '.' or '_' between. */
	static final Pattern USERNAME = Pattern.compile("[a-zA-Z]([._]?[a-zA-Z0-9])*");
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	static final int MIN_PASSWORD = 6;
	static final int MIN_LOGIN = 7;
	static final int CODE_LENGTH = 4;

	private final State state;

	public SignUpEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/register.ashx", this::register);
		routes.add("/aa.ashx", this::activate);
		routes.add("/authorize.ashx", this::authorize);
		routes.add("/ds.ashx", this::deviceState);
	}

	Reply register(Request request) {
		if ("-3".equals(request.text("code"))) {
			return signUpByName(request);
		}
		if (request.param("p") != null) {
			return verifyNumber(request);
		}
		return requestCode(request);
	}

	/** Step 1: sends (to the log) a code for the number, bound to the asking device. */
	Reply requestCode(Request request) {
		String deviceId = request.text("udid");
		String countryCode = State.digits(request.text("cc"));
		String number = State.digits(request.text("pn"));
		String way = request.text("code");
		if (deviceId.isEmpty() || !("-1".equals(way) || "-2".equals(way) || "-4".equals(way))) {
			return Reply.code(1);
		}
		if (!isValidNumber(countryCode, number)) {
			return Reply.code(441);
		}
		synchronized (state) {
			Account owner = state.findByNumber(number);
			if (state.isBlockedNumber(number) || (owner != null && owner.blocked)) {
				return Reply.code(436);
			}
			if (owner != null && owner.active && owner.deviceId.equals(deviceId)) {
				state.log("+" + number + " asked again from its own device " + deviceId + ": credentials of " + owner.login + " returned");
				return Reply.credentials(owner.login, owner.password);
			}
			State.PhoneVerification verification = state.openVerification(number);
			long now = state.now();
			verification.requestTimes.removeIf(time -> time <= now - State.HOUR);
			if (verification.requestTimes.size() >= state.getMaxCodeRequestsPerHour()) {
				state.log("+" + number + ": too many code requests this hour, nothing sent");
				return Reply.code(414);
			}
			verification.requestTimes.add(now);
			boolean live = verification.code != null && !verification.invalid
					&& deviceId.equals(verification.deviceId) && now - verification.sentAt < state.getCodeLifetimeMillis();
			if (!live) {
				// a new code; one sent before (or to another device) is void from now on
				verification.code = state.newCode(CODE_LENGTH);
				verification.deviceId = deviceId;
				verification.wrongAttempts = 0;
				verification.invalid = false;
			}
			verification.sentAt = now;
			verification.countryCode = countryCode;
			verification.countryIso = request.text("cn");
			if ("-2".equals(way)) {
				state.log("call to +" + number + ": \"your verification code is " + verification.code + "\"");
				return Reply.code(202);
			}
			state.log("SMS to +" + number + ": your verification code is " + verification.code);
			return Reply.code(201);
		}
	}

	/** Step 2: checks the typed code and answers the login of the number's account, which gets password p. */
	Reply verifyNumber(Request request) {
		String deviceId = request.text("udid");
		String countryCode = State.digits(request.text("cc"));
		String number = State.digits(request.text("pn"));
		String password = request.param("p");
		String code = request.text("code");
		if (deviceId.isEmpty()) {
			return Reply.code(1);
		}
		if (!isValidNumber(countryCode, number)) {
			return Reply.code(441);
		}
		synchronized (state) {
			Account account = state.findByNumber(number);
			if (state.isBlockedNumber(number) || (account != null && account.blocked)) {
				return Reply.code(436);
			}
			State.PhoneVerification verification = state.verification(number);
			if (verification == null || verification.code == null) {
				return Reply.code(500);
			}
			if (verification.invalid) {
				return Reply.code(verification.wrongAttempts >= state.getMaxCodeAttempts() ? 412 : 500);
			}
			if (state.now() - verification.sentAt >= state.getCodeLifetimeMillis()) {
				verification.invalid = true;
				state.log("+" + number + ": code expired");
				return Reply.code(500);
			}
			if (!deviceId.equals(verification.deviceId)) {
				return Reply.code(405);
			}
			if (!verification.code.equals(code)) {
				verification.wrongAttempts++;
				if (verification.wrongAttempts >= state.getMaxCodeAttempts()) {
					verification.invalid = true;
					state.log("+" + number + ": too many wrong codes, code void");
					return Reply.code(412);
				}
				return Reply.code(405);
			}
			if (password == null || password.length() < MIN_PASSWORD) {
				return Reply.code(1);
			}
			if (account == null) {
				account = state.createAccount(phoneLogin(number), password, number, "+" + number);
			} else {
				account.password = password;
			}
			account.countryCode = countryCode;
			account.countryIso = request.text("cn");
			account.deviceId = deviceId;
			account.active = true;
			state.closeVerification(number);
			state.log("+" + number + " verified on device " + deviceId + " (" + request.text("d") + "): login " + account.login);
			return Reply.text(account.login);
		}
	}

	/** User name sign-up: makes the account, inactive until its e-mailed link is opened when activation is on. */
	Reply signUpByName(Request request) {
		String name = request.text("un");
		String password = request.param("up");
		String email = request.text("em");
		if (!isValidUsername(name)) {
			return Reply.code(408);
		}
		if (!EMAIL.matcher(email).matches()) {
			return Reply.code(410);
		}
		if (password == null || password.length() < MIN_PASSWORD) {
			return Reply.code(1);
		}
		synchronized (state) {
			if (state.findByName(name) != null) {
				return Reply.code(408);
			}
			if (state.findByName(email) != null) {
				return Reply.code(409);
			}
			Account account = state.createAccount(name, password, "", name);
			account.username = name;
			account.email = email;
			if (state.isEmailActivationRequired()) {
				account.active = false;
				account.activationCode = state.newCode(12);
				state.log("e-mail to " + email + ": activate " + name + " at " + state.baseUrl + "aa.ashx?ac=" + account.activationCode
						+ " or in the app: vippie://activate?code=" + account.activationCode);
			}
			return Reply.code(201);
		}
	}

	Reply activate(Request request) {
		String code = request.text("ac");
		synchronized (state) {
			Account account = code.isEmpty() ? null : state.findByActivationCode(code);
			if (account == null) {
				return Reply.code(404);
			}
			account.active = true;
			account.activationCode = null;
			state.log("account " + account.login + " activated");
			return Reply.code(200);
		}
	}

	Reply authorize(Request request) {
		String name = request.text("un");
		String password = request.param("up");
		synchronized (state) {
			Account account = state.findByName(name);
			if (account == null) {
				return Reply.code(406);
			}
			if (!account.password.equals(password)) {
				return Reply.code(400);
			}
			if (account.blocked) {
				return Reply.code(451);
			}
			if (!account.active) {
				return Reply.code(445);
			}
			return Reply.credentials(account.login, account.password);
		}
	}

	Reply deviceState(Request request) {
		String deviceId = request.text("udid");
		synchronized (state) {
			State.PhoneVerification verification = deviceId.isEmpty() ? null : state.verificationOfDevice(deviceId);
			if (verification != null) {
				boolean valid = !verification.invalid && state.now() - verification.sentAt < state.getCodeLifetimeMillis();
				return valid ? stateReply(1, "code sent") : stateReply(4, "code void");
			}
			Account account = deviceId.isEmpty() ? null : state.findByDevice(deviceId);
			if (account != null) {
				return account.blocked ? stateReply(6, "blocked") : stateReply(0, "active");
			}
			return stateReply(4, "no code asked");
		}
	}

	private static Reply stateReply(int code, String text) {
		Map<String, Object> reply = Json.object();
		reply.put("s", text);
		reply.put("c", String.valueOf(code));
		return Reply.json(reply);
	}

	/** The number must start with its country code and have 5 to 15 digits after it (the app's own limits). */
	static boolean isValidNumber(String countryCode, String number) {
		if (countryCode.isEmpty() || countryCode.length() > 4 || !number.startsWith(countryCode)) {
			return false;
		}
		int national = number.length() - countryCode.length();
		return national >= 5 && national <= 15;
	}

	static boolean isValidUsername(String name) {
		return name.length() >= 6 && USERNAME.matcher(name).matches();
	}

	/** A phone account's login is its number, padded with leading zeros to the 7 characters the app takes as a login. */
	private String phoneLogin(String number) {
		String login = number;
		while (login.length() < MIN_LOGIN || state.findByLogin(login) != null) {
			login = "0" + login;
		}
		return login;
	}
}
