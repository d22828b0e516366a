package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.settings.callbacks.AppSettings;

/**
 * A SIP address: {@code sip:user@host[:port][;params]}, with the names shown for it and the flags
 * the app keeps with a conversation partner.
 * <p>
 * The user part is the account name or the phone number. {@link #host} is where requests go and
 * defaults to {@link #domain}. {@link #contact}, when set, replaces the host in {@link #getUri()},
 * which is how the own contact address is built. {@link #transportSuffix} is appended as it is,
 * for example {@code ";lr;transport=tcp"}.
 *
 * @see SipFormattedUri
 */
public class SipUri implements Parcelable, Cloneable {
	/**
	 * Parcelable needs this to rebuild instances. It reads them back through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<SipUri> CREATOR = new Parcelable.Creator<SipUri>() {
		@Override
		public SipUri createFromParcel(Parcel source) {
			return new SipUri(source);
		}

		@Override
		public SipUri[] newArray(int size) {
			return new SipUri[size];
		}
	};

	/** Digits, '*', '#', '+', brackets, spaces and hyphens: what a typed phone number is made of. */
	private static final String PHONE_CHARS = "[0-9*#+() -]+";

	public String user;
	public String domain;
	public String host;
	/** 0 when the uri names no port. */
	public int port;
	/** The own contact address; when set, {@link #getUri()} uses it in place of the host. */
	public String contact;
	public String transportSuffix;
	public String displayName;
	public String nickName;
	public String number;
	/** "gc" for a group chat (see GcUri). */
	public String type;
	/** Whether the user part is to be formatted as a phone number (see SipFormattedUri). */
	public boolean formatted;
	/** The partner is reached through the paid route (calls out, SMS) rather than as an app user. */
	public boolean paid;
	/** The user part is a phone number rather than an account name. */
	public boolean isPhone;
	public boolean isGroup;
	public boolean readOnly;
	public boolean presenceDisabled;
	/** Calls to this uri keep DTLS-SRTP keying even when the remote SDP carries no fingerprint; not parcelled. */
	public boolean dtlsEnabled;
	/** A formatted copy a caller keeps with this uri; not parcelled. */
	public SipFormattedUri formattedUri;

	/**
	 * The nick name is also the display name.
	 */
	public SipUri(String user, String domain, String nickName, String number) {
		this(user, domain, nickName, nickName, number);
	}

	public SipUri(String user, String domain, String nickName, String displayName, String number) {
		this.user = user;
		this.domain = domain;
		this.host = domain;
		this.nickName = nickName;
		this.displayName = displayName;
		this.number = number;
	}

	public SipUri(String user, String domain, int port, String contact, String transportSuffix) {
		this(user, domain, null, null);
		this.port = port;
		this.contact = contact;
		this.transportSuffix = transportSuffix;
	}

	/**
	 * A null or empty host falls back to the domain.
	 */
	public SipUri(String user, String domain, String host, int port) {
		this(user, domain, null, null);
		if (!TextUtils.isEmpty(host))
			this.host = host;
		this.port = port;
	}

	/**
	 * Parses {@code uri}, which may be a bare number or name ("+48 600 100 200", "alice"), a SIP
	 * or tel uri ("sip:alice@example.com:5061;transport=tls", "tel:+4860010") or a name-addr
	 * ("\"Alice\" <sip:alice@example.com>"). Header parts after '?' and a password after the
	 * user are dropped, %XX escapes in the user are decoded. Without a name the display name is "".
	 */
	public SipUri(String uri, boolean formatted) {
		this.formatted = formatted;
		String s = uri == null ? "" : uri.trim();
		displayName = "";

		int open = s.indexOf('<');
		int close = s.lastIndexOf('>');
		if (open >= 0 && close > open) {
			String name = s.substring(0, open).trim();
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
				name = name.substring(1, name.length() - 1);
			if (name.length() > 0) {
				displayName = name;
				nickName = name;
			}
			s = s.substring(open + 1, close).trim();
		}

		String lower = s.toLowerCase(Locale.US);
		if (lower.startsWith("sip:")) {
			s = s.substring(4);
		} else if (lower.startsWith("sips:")) {
			s = s.substring(5);
		} else if (lower.startsWith("tel:")) {
			s = s.substring(4);
			isPhone = true;
		}

		int question = s.indexOf('?');
		if (question >= 0)
			s = s.substring(0, question);

		int at = s.lastIndexOf('@');
		String userPart = at >= 0 ? s.substring(0, at) : s;
		if (at >= 0) {
			String hostPart = s.substring(at + 1);
			int semicolon = hostPart.indexOf(';');
			if (semicolon >= 0) {
				transportSuffix = hostPart.substring(semicolon);
				hostPart = hostPart.substring(0, semicolon);
			}
			// An IPv6 host keeps its brackets, and only a colon after them starts the port.
			int portColon = hostPart.startsWith("[") ? hostPart.indexOf(':', Math.max(hostPart.indexOf(']'), 0)) : hostPart.lastIndexOf(':');
			if (portColon >= 0) {
				String portText = hostPart.substring(portColon + 1);
				hostPart = hostPart.substring(0, portColon);
				if (portText.matches("[0-9]{1,5}"))
					port = Integer.parseInt(portText);
			}
			domain = hostPart;
			host = hostPart;
		} else {
			// Without a host, parameters end the user part ("123;phone-context=x").
			int semicolon = userPart.indexOf(';');
			if (semicolon >= 0)
				userPart = userPart.substring(0, semicolon);
		}
		if (at >= 0) {
			int passwordColon = userPart.indexOf(':');
			if (passwordColon >= 0)
				userPart = userPart.substring(0, passwordColon);
		}
		user = decode(userPart);
	}

	public SipUri(Parcel in) {
		user = in.readString();
		domain = in.readString();
		host = in.readString();
		port = in.readInt();
		contact = in.readString();
		transportSuffix = in.readString();
		displayName = in.readString();
		nickName = in.readString();
		number = in.readString();
		type = in.readString();
		formatted = in.readInt() != 0;
		paid = in.readInt() != 0;
		isPhone = in.readInt() != 0;
		// A uri of type "gc" (GcUri) names a group chat.
		isGroup = in.readInt() != 0 || "gc".equals(type);
		readOnly = in.readInt() != 0;
		presenceDisabled = in.readInt() != 0;
	}

	/**
	 * Null for a null or blank text; otherwise see {@link #SipUri(String, boolean)}.
	 */
	public static SipUri parse(String uri) {
		if (uri == null || uri.trim().length() == 0)
			return null;
		return new SipUri(uri, false);
	}

	/**
	 * A uri for a phone number, without a domain.
	 */
	public static SipUri fromNumber(String number) {
		SipUri uri = new SipUri(number, null, null, null);
		uri.isPhone = true;
		return uri;
	}

	public String getUser() {
		return user;
	}

	/**
	 * The number, or the user part when no number is set. Conversations and the events tables are
	 * keyed by it.
	 */
	public String getNumber() {
		return TextUtils.isEmpty(number) ? user : number;
	}

	/**
	 * {@link #getNumber()} reduced to what is dialled: for a phone number the digits, '*' and '#'
	 * only ("+48 (600) 100-200" gives "48600100200"). Anything else (an account name, an e-mail
	 * address) is returned unchanged; null gives "".
	 */
	public String getNormalizedNumber() {
		String value = getNumber();
		if (value == null)
			return "";
		if (!value.matches(PHONE_CHARS))
			return value;
		return value.replaceAll("[^0-9*#]", "");
	}

	/**
	 * The address calls and messages go to: the formatted form of this uri.
	 */
	public SipFormattedUri getAddress() {
		return toFormattedUri();
	}

	/**
	 * A formatted copy; formatting of the user part follows {@link #formatted}. An instance that
	 * already is a {@link SipFormattedUri} is returned as it is.
	 */
	public SipFormattedUri toFormattedUri() {
		return SipFormattedUri.fromUri(this);
	}

	/**
	 * {@code sip:user@host[:port]}, or {@code sip:user} without a host; for showing and for
	 * parsing back.
	 */
	public String toUriString() {
		StringBuilder uri = new StringBuilder("sip:").append(encode(user));
		String target = TextUtils.isEmpty(host) ? domain : host;
		if (!TextUtils.isEmpty(target)) {
			uri.append('@').append(target);
			if (port > 0)
				uri.append(':').append(port);
		}
		return uri.toString();
	}

	/**
	 * The full uri for the SIP stack: {@code sip:user@host:port} plus the transport suffix. The
	 * contact address replaces the host when set; with neither host nor domain the account's SIP
	 * server is used.
	 */
	public String getUri() {
		return buildUri(user, TextUtils.isEmpty(contact) ? requestHost() : contact);
	}

	/**
	 * The request target for calls, messages, INFO and transfers. Like {@link #getUri()}, but never
	 * with the contact address, and a phone number loses its spaces, brackets and hyphens.
	 */
	public String getTargetUri() {
		String target = user;
		if (target != null && target.matches(PHONE_CHARS))
			target = target.replaceAll("[ ()-]", "");
		return buildUri(target, requestHost());
	}

	private String requestHost() {
		if (!TextUtils.isEmpty(host))
			return host;
		if (!TextUtils.isEmpty(domain))
			return domain;
		AppSettings settings = AppSettings.getInstance();
		return settings == null ? null : settings.getSipServer();
	}

	private String buildUri(String userPart, String hostPart) {
		StringBuilder uri = new StringBuilder("sip:");
		if (!TextUtils.isEmpty(userPart))
			uri.append(encode(userPart));
		if (!TextUtils.isEmpty(hostPart)) {
			if (!TextUtils.isEmpty(userPart))
				uri.append('@');
			uri.append(hostPart);
			if (port > 0)
				uri.append(':').append(port);
		}
		if (!TextUtils.isEmpty(transportSuffix))
			uri.append(transportSuffix);
		return uri.toString();
	}

	/**
	 * Escapes what a SIP user part may not hold as it is ('#', '%', space, '@', ':', '<', '>'
	 * and other characters outside the unreserved and user-unreserved sets) as %XX.
	 */
	static String encode(String userPart) {
		if (userPart == null)
			return "";
		StringBuilder out = new StringBuilder(userPart.length());
		for (int i = 0; i < userPart.length(); ) {
			int c = userPart.codePointAt(i);
			i += Character.charCount(c);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 0x80 && "-_.!~*'()&=+$,;?/".indexOf(c) >= 0)) {
				out.append((char) c);
			} else {
				for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8))
					out.append('%').append(String.format(Locale.US, "%02X", b & 0xFF));
			}
		}
		return out.toString();
	}

	/**
	 * Decodes %XX escapes (as UTF-8); a '%' not followed by two hex digits stays as it is.
	 */
	static String decode(String text) {
		if (text.indexOf('%') < 0)
			return text;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				bytes.write(encoded, 0, encoded.length);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	@Override
	public SipUri clone() throws CloneNotSupportedException {
		return (SipUri) super.clone();
	}

	/**
	 * Two uris are equal when their user parts are equal and their domains (or hosts, when a domain
	 * is missing) are equal ignoring case; a missing domain equals an empty one.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SipUri))
			return false;
		SipUri other = (SipUri) o;
		return TextUtils.equals(user, other.user) && domainKey().equals(other.domainKey());
	}

	@Override
	public int hashCode() {
		return 31 * (user == null ? 0 : user.hashCode()) + domainKey().hashCode();
	}

	private String domainKey() {
		String value = TextUtils.isEmpty(domain) ? host : domain;
		return value == null ? "" : value.toLowerCase(Locale.US);
	}

	/**
	 * The uri string, preceded by the quoted display name when there is one.
	 */
	@Override
	public String toString() {
		if (TextUtils.isEmpty(displayName))
			return toUriString();
		return "\"" + displayName + "\" <" + toUriString() + ">";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeString(domain);
		dest.writeString(host);
		dest.writeInt(port);
		dest.writeString(contact);
		dest.writeString(transportSuffix);
		dest.writeString(displayName);
		dest.writeString(nickName);
		dest.writeString(number);
		dest.writeString(type);
		dest.writeInt(formatted ? 1 : 0);
		dest.writeInt(paid ? 1 : 0);
		dest.writeInt(isPhone ? 1 : 0);
		dest.writeInt(isGroup ? 1 : 0);
		dest.writeInt(readOnly ? 1 : 0);
		dest.writeInt(presenceDisabled ? 1 : 0);
	}
}
