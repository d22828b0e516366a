/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): everything the provider's server keeps, in
 * memory. Configuration (app versions, SIP servers, TURN host, starting balance, sign-up limits) and data (accounts,
 * pending phone verifications). Every reply is computed from this state and the request. Endpoints and the lead's
 * hooks hold this object's lock while they read or change it; the setters and look-ups below take it themselves.
 * The server's own log (by default System.out) is where the SMS codes and e-mail activation links "arrive".
 */
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class State {

	/** A SIP server and the login prefixes it serves (the balancing table). */
	public static final class SipServer {
		public final String dns;
		public final List<String> prefixes;

		public SipServer(String dns, List<String> prefixes) {
			this.dns = dns;
			this.prefixes = Collections.unmodifiableList(new ArrayList<>(prefixes));
		}
	}

	/** A bonus the balance reply offers: its type and the minimum top-up it needs. */
	public static final class Bonus {
		public final String type;
		public final double minimum;

		public Bonus(String type, double minimum) {
			this.type = type;
			this.minimum = minimum;
		}
	}

	/** A code sent by SMS (or read out by a call) to a number, waiting to be entered on the device that asked. */
	public static final class PhoneVerification {
		public final String number;
		public String countryCode;
		public String countryIso;
		public String deviceId;
		public String code;
		public long sentAt;
		public int wrongAttempts;
		/** Set when the code may no longer be used (too many wrong attempts, or too old). */
		public boolean invalid;
		/** Times of the code requests for this number, for the hourly limit. */
		public final List<Long> requestTimes = new ArrayList<>();

		PhoneVerification(String number) {
			this.number = number;
		}
	}

	/** Characters a login can start with: a digit (phone accounts) or a letter (user name accounts). */
	public static final String LOGIN_START_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static final long HOUR = 60L * 60L * 1000L;

	/** Where the server writes its log; SMS codes and activation links are written only here. */
	public volatile Consumer<String> log = line -> System.out.println("[backend] " + line);
	/** The server's clock in milliseconds; tests may replace it. */
	public volatile LongSupplier clock = System::currentTimeMillis;

	final SecureRandom random = new SecureRandom();
	/** The server's base URL once started (for links it writes to its log). */
	String baseUrl = "";

	// configuration
	private String minVersion = "0";
	private String currentVersion = "0";
	private final TreeMap<String, String> releaseNotes = new TreeMap<>(State::compareVersions);
	private final List<SipServer> sipServers = new ArrayList<>();
	private String turnHost = "";
	private BigDecimal startingBalance = new BigDecimal("0.00");
	private String currency = "USD";
	private final List<Bonus> bonuses = new ArrayList<>();
	private final Set<String> blockedNumbers = new HashSet<>();
	private int maxCodeRequestsPerHour = 3;
	private int maxCodeAttempts = 3;
	private long codeLifetimeMillis = 10L * 60L * 1000L;
	private boolean emailActivationRequired = true;

	// data
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, PhoneVerification> verifications = new LinkedHashMap<>();
	/** Calls the SIP server parked for a callee it sent an incoming-call push to: slot ("ci") → caller, callee. */
	private final Map<String, String[]> parkedCalls = new LinkedHashMap<>();
	/** The group chats (GroupChatEndpoints). */
	public final GroupChats groupChats = new GroupChats();

	/** The message history /ch.ashx serves, fed by the SIP stand-in (see ChatEndpoints). */
	public final ChatHistory chats = new ChatHistory();
	/** Plans, rates, virtual numbers, top-ups, purchases and referrals (MoneyEndpoints). */
	public final Money money = new Money();
	/** The places the location picker's nearby search finds (PlaceEndpoints). */
	public final Places places = new Places();

	/** Starts with one SIP server, on the loopback host, that serves every login. */
	public State() {
		List<String> all = new ArrayList<>();
		for (char c : LOGIN_START_CHARS.toCharArray()) {
			all.add(String.valueOf(c));
		}
		sipServers.add(new SipServer("127.0.0.1", all));
	}

	void log(String line) {
		log.accept(line);
	}

	long now() {
		return clock.getAsLong();
	}

	// ---- configuration ----

	/**
	 * The versions the version check announces: below minVersion the app must update, below currentVersion it is
	 * offered an update. Dotted numbers such as "2.10.1".
	 */
	public synchronized void setVersions(String minVersion, String currentVersion) {
		this.minVersion = minVersion;
		this.currentVersion = currentVersion;
	}

	public synchronized String getMinVersion() {
		return minVersion;
	}

	public synchronized String getCurrentVersion() {
		return currentVersion;
	}

	/** What changed in version; the version check sends the notes of the versions a device has not got yet. */
	public synchronized void addReleaseNote(String version, String note) {
		releaseNotes.put(version, note);
	}

	/** Notes of the versions newer than deviceVersion up to the current version, oldest first, one per line. */
	public synchronized String releaseNotesSince(String deviceVersion) {
		StringBuilder notes = new StringBuilder();
		for (Map.Entry<String, String> note : releaseNotes.entrySet()) {
			boolean missing = deviceVersion.isEmpty() || compareVersions(note.getKey(), deviceVersion) > 0;
			if (missing && compareVersions(note.getKey(), currentVersion) <= 0) {
				if (notes.length() > 0) {
					notes.append('\n');
				}
				notes.append(note.getKey()).append(": ").append(note.getValue());
			}
		}
		return notes.toString();
	}

	/** Replaces the balancing table. */
	public synchronized void setSipServers(List<SipServer> servers) {
		sipServers.clear();
		sipServers.addAll(servers);
	}

	public synchronized List<SipServer> getSipServers() {
		return new ArrayList<>(sipServers);
	}

	/** The TURN host the balancing reply names ("" for none); the app adds port 3478. */
	public synchronized void setTurnHost(String host) {
		turnHost = host == null ? "" : host;
	}

	public synchronized String getTurnHost() {
		return turnHost;
	}

	/** Balance and currency (ISO 4217 code) of accounts made from now on. */
	public synchronized void setStartingBalance(BigDecimal balance, String currencyCode) {
		Currency.getInstance(currencyCode);
		startingBalance = balance;
		currency = currencyCode;
	}

	public synchronized void setBonuses(List<Bonus> offers) {
		bonuses.clear();
		bonuses.addAll(offers);
	}

	public synchronized List<Bonus> getBonuses() {
		return new ArrayList<>(bonuses);
	}

	/** A blocked number (digits with country code) can't get codes or sign up. */
	public synchronized void blockNumber(String number) {
		blockedNumbers.add(digits(number));
	}

	public synchronized boolean isBlockedNumber(String number) {
		return blockedNumbers.contains(number);
	}

	public synchronized void setCodeLimits(int maxRequestsPerHour, int maxWrongAttempts, long lifetimeMillis) {
		maxCodeRequestsPerHour = maxRequestsPerHour;
		maxCodeAttempts = maxWrongAttempts;
		codeLifetimeMillis = lifetimeMillis;
	}

	public synchronized int getMaxCodeRequestsPerHour() {
		return maxCodeRequestsPerHour;
	}

	public synchronized int getMaxCodeAttempts() {
		return maxCodeAttempts;
	}

	public synchronized long getCodeLifetimeMillis() {
		return codeLifetimeMillis;
	}

	/** Whether user name accounts wait for their e-mail link before they can log in. */
	public synchronized void setEmailActivationRequired(boolean required) {
		emailActivationRequired = required;
	}

	public synchronized boolean isEmailActivationRequired() {
		return emailActivationRequired;
	}

	// ---- accounts ----

	/** Adds an account directly (e.g. to start the app signed in). Its login must be free. */
	public synchronized Account createAccount(String login, String password, String number, String displayName) {
		if (accounts.containsKey(login)) {
			throw new IllegalArgumentException("login taken: " + login);
		}
		Account account = new Account(login, password, displayName, startingBalance, currency);
		account.number = number == null ? "" : digits(number);
		accounts.put(login, account);
		log("account " + login + " created" + (account.number.isEmpty() ? "" : " for +" + account.number));
		return account;
	}

	/** Parks a call from caller to callee under the slot its incoming-call push names. */
	public synchronized void parkCall(String slot, String caller, String callee) {
		parkedCalls.put(slot, new String[] { caller, callee });
	}

	/** Takes out the call parked in the slot for callee: its caller, or null when none is parked there for callee. */
	synchronized String pickUpParkedCall(String slot, String callee) {
		String[] call = parkedCalls.get(slot);
		if (call == null || !call[1].equals(callee)) {
			return null;
		}
		parkedCalls.remove(slot);
		return call[0];
	}

	public synchronized Account findByLogin(String login) {
		return login == null ? null : accounts.get(login);
	}

	public synchronized Account findByNumber(String number) {
		if (number == null || number.isEmpty()) {
			return null;
		}
		for (Account account : accounts.values()) {
			if (account.number.equals(number)) {
				return account;
			}
		}
		return null;
	}

	/** The account whose login, user name or e-mail is name (user names and e-mails ignore case). */
	public synchronized Account findByName(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		Account account = accounts.get(name);
		if (account != null) {
			return account;
		}
		for (Account candidate : accounts.values()) {
			if (candidate.username.equalsIgnoreCase(name) || candidate.email.equalsIgnoreCase(name)
					|| candidate.login.equalsIgnoreCase(name)) {
				return candidate;
			}
		}
		return null;
	}

	public synchronized Account findByActivationCode(String code) {
		for (Account account : accounts.values()) {
			if (account.activationCode != null && account.activationCode.equals(code)) {
				return account;
			}
		}
		return null;
	}

	public synchronized Account findByDevice(String deviceId) {
		for (Account account : accounts.values()) {
			if (!account.deviceId.isEmpty() && account.deviceId.equals(deviceId)) {
				return account;
			}
		}
		return null;
	}

	/** The usable account with this login and password, or null. */
	public synchronized Account authenticate(String login, String password) {
		Account account = findByLogin(login);
		if (account == null || !account.usable() || password == null || !account.password.equals(password)) {
			return null;
		}
		return account;
	}

	/** The account named by the "l" and "p" form fields that most of the API's requests carry, or null. */
	public synchronized Account authenticate(Request request) {
		return authenticate(request.param("l"), request.param("p"));
	}

	/**
	 * Whether user/password are those of a usable account: the question the SIP registrar asks. user may also be a
	 * SIP address ("sip:login@host").
	 */
	public synchronized boolean isKnownAccount(String user, String password) {
		if (user == null) {
			return false;
		}
		String login = user.startsWith("sip:") ? user.substring(4) : user;
		int at = login.indexOf('@');
		if (at >= 0) {
			login = login.substring(0, at);
		}
		return authenticate(login, password) != null;
	}

	public synchronized List<Account> getAccounts() {
		return new ArrayList<>(accounts.values());
	}

	// ---- phone verification ----

	synchronized PhoneVerification verification(String number) {
		return verifications.get(number);
	}

	synchronized PhoneVerification openVerification(String number) {
		return verifications.computeIfAbsent(number, PhoneVerification::new);
	}

	synchronized void closeVerification(String number) {
		verifications.remove(number);
	}

	/** The newest verification asked for by the device deviceId, or null. */
	synchronized PhoneVerification verificationOfDevice(String deviceId) {
		PhoneVerification found = null;
		for (PhoneVerification v : verifications.values()) {
			if (deviceId.equals(v.deviceId) && (found == null || v.sentAt >= found.sentAt)) {
				found = v;
			}
		}
		return found;
	}

	/** A fresh code of digits, e.g. "4821" for length 4 (never starting with 0). */
	String newCode(int length) {
		StringBuilder code = new StringBuilder();
		code.append(1 + random.nextInt(9));
		while (code.length() < length) {
			code.append(random.nextInt(10));
		}
		return code.toString();
	}

	// ---- helpers ----

	/** The digits of text, e.g. "+44 7700-900" gives "447700900". */
	public static String digits(String text) {
		StringBuilder out = new StringBuilder();
		if (text != null) {
			for (char c : text.toCharArray()) {
				if (c >= '0' && c <= '9') {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	/**
	 * Compares dotted version numbers part by part ("2.10" is newer than "2.9"); missing parts count as 0 and the
	 * leading digits of a part are its value ("3-beta" is 3).
	 */
	public static int compareVersions(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long va = i < pa.length ? leadingNumber(pa[i]) : 0;
			long vb = i < pb.length ? leadingNumber(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}

	/** Balance as the provider shows it: the currency's symbol, then the amount, e.g. "$12.50". */
	public static String formatMoney(BigDecimal amount, String currencyCode) {
		Currency currency = Currency.getInstance(currencyCode);
		int digits = currency.getDefaultFractionDigits() < 0 ? 2 : currency.getDefaultFractionDigits();
		return currency.getSymbol(Locale.US) + amount.setScale(digits, RoundingMode.HALF_UP).toPlainString();
	}
}
