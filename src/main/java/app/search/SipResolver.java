/*
 * resolveSip converts the number to dialable form, but both of its return statements yield
 * "sip_not_found".
 */
package app.search;

import app.sip.core.PhoneNumbers;

public class SipResolver {
	public String sipNotFound = "sip_not_found";

	public SipResolver() {
	}

	public synchronized String resolveSip(String number) {
		String dialable = PhoneNumbers.toDialable(number);
		if (dialable.equals(null))
			return sipNotFound;
		return "sip_not_found";
	}

}
