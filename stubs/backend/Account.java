/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): one user account as the provider keeps it.
 * The login is what the app stores as its SIP user name; accounts made by phone sign-up have the number as login,
 * accounts made by user name sign-up have the user name. Read and change it only while holding the State's lock.
 */
package backend;

import java.math.BigDecimal;

public final class Account {

	public final String login;
	public String password;
	/** Digits with the country code, e.g. "447700900123"; "" for an account made by user name. */
	public String number = "";
	public String countryCode = "";
	public String countryIso = "";
	/** The user name chosen at user name sign-up; "" for an account made by phone number. */
	public String username = "";
	public String email = "";
	public String displayName;
	/** False while a user name account waits for its e-mail activation. */
	public boolean active = true;
	/** A blocked account may not log in or register with SIP. */
	public boolean blocked;
	/** The code of the activation link sent by e-mail, or null when none is pending. */
	public String activationCode;
	/** The udid of the device that last verified the number. */
	public String deviceId = "";
	public BigDecimal balance;
	public String currency;

	public String firstName = "";
	public String lastName = "";
	public String city = "";
	/** "m", "f" or "". */
	public String sex = "";
	/** yyyy-MM-dd or "". */
	public String birthday = "";
	public int timeZone;
	public boolean sharePhone;

	public Account(String login, String password, String displayName, BigDecimal balance, String currency) {
		this.login = login;
		this.password = password;
		this.displayName = displayName;
		this.balance = balance;
		this.currency = currency;
	}

	/** True when the account may log in and register: activated and not blocked. */
	public boolean usable() {
		return active && !blocked;
	}

	@Override
	public String toString() {
		return "Account[" + login + (number.isEmpty() ? "" : " +" + number) + (usable() ? "" : " unusable") + "]";
	}
}
