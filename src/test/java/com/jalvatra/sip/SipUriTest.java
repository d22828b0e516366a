package com.jalvatra.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.jalvatra.contacts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the callers rely on: the SIP stack hands over name-addrs and uris that are parsed here, the
 * registration and request uris are built here (SipManager2, SipService), conversations are keyed
 * by getNumber, and uris travel in intents as parcels. A plain Application keeps the app's own
 * start-up out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SipUriTest {

	@Test
	public void parsesNameAddrWithPortAndParameters() {
		SipUri uri = new SipUri("\"Alice Smith\" <sip:alice@example.com:5061;transport=tls>;tag=99", false);

		assertEquals("Alice Smith", uri.displayName);
		assertEquals("Alice Smith", uri.nickName);
		assertEquals("alice", uri.getUser());
		assertEquals("example.com", uri.domain);
		assertEquals("example.com", uri.host);
		assertEquals(5061, uri.port);
		assertEquals(";transport=tls", uri.transportSuffix);
		assertFalse(uri.formatted);
	}

	@Test
	public void parsesUnquotedDisplayNameAndPlainSipUri() {
		SipUri named = SipUri.parse("Bob <sip:bob@example.org>");
		assertEquals("Bob", named.displayName);
		assertEquals("bob", named.getUser());

		SipUri plain = SipUri.parse("sip:bob@example.org");
		assertEquals("", plain.displayName);
		assertEquals("bob", plain.getUser());
		assertEquals("example.org", plain.domain);
		assertEquals(0, plain.port);
		assertNull(plain.transportSuffix);
	}

	@Test
	public void parseDecodesEscapesAndDropsPasswordAndHeaders() {
		SipUri uri = SipUri.parse("sips:%2B48600100200:secret@voip.example.org?subject=hi");

		assertEquals("+48600100200", uri.getUser());
		assertEquals("voip.example.org", uri.domain);
		assertEquals(0, uri.port);
	}

	@Test
	public void parseKeepsIpv6HostAndReadsItsPort() {
		SipUri uri = SipUri.parse("sip:bob@[2001:db8::1]:5060");

		assertEquals("bob", uri.getUser());
		assertEquals("[2001:db8::1]", uri.host);
		assertEquals(5060, uri.port);
	}

	@Test
	public void parsesTelUriAsPhoneNumberWithoutHost() {
		SipUri uri = SipUri.parse("tel:+48600100200;phone-context=example.com");

		assertEquals("+48600100200", uri.getUser());
		assertTrue(uri.isPhone);
		assertNull(uri.domain);
	}

	@Test
	public void parseOfBlankOrNullGivesNull() {
		assertNull(SipUri.parse(null));
		assertNull(SipUri.parse("   "));
	}

	@Test
	public void bareNumberIsTheUserPartAndKeepsTheFormattedFlag() {
		SipUri uri = new SipUri(" +48 600 100 200 ", true);

		assertEquals("+48 600 100 200", uri.getUser());
		assertNull(uri.domain);
		assertTrue(uri.formatted);
	}

	@Test
	public void fourStringConstructorUsesTheNickNameAsDisplayName() {
		SipUri voicemail = new SipUri("950msg12", null, "Voicemail", null);

		assertEquals("Voicemail", voicemail.displayName);
		assertEquals("Voicemail", voicemail.nickName);
		assertEquals("950msg12", voicemail.getNumber());

		SipUri full = new SipUri("alice", "example.com", "Ali", "Alice Smith", "+48600100200");
		assertEquals("Ali", full.nickName);
		assertEquals("Alice Smith", full.displayName);
		assertEquals("+48600100200", full.getNumber());
		assertEquals("example.com", full.host);
	}

	@Test
	public void hostDefaultsToDomain() {
		SipUri park = new SipUri("9999", "example.com", null, 5070);
		assertEquals("example.com", park.host);
		assertEquals("sip:9999@example.com:5070", park.toUriString());

		SipUri proxied = new SipUri("9999", "example.com", "proxy.example.com", 5070);
		assertEquals("example.com", proxied.domain);
		assertEquals("sip:9999@proxy.example.com:5070", proxied.toUriString());
	}

	@Test
	public void toUriStringRoundTrips() {
		assertEquals("sip:alice@example.com", new SipUri("alice", "example.com", null, null).toUriString());
		assertEquals("sip:123", new SipUri("123", null, null, null).toUriString());

		SipUri dialled = new SipUri("*100#", null, null, null);
		assertEquals("sip:*100%23", dialled.toUriString());
		assertEquals("*100#", SipUri.parse(dialled.toUriString()).getUser());
	}

	@Test
	public void getUriBuildsTheRegistrationAndContactUris() {
		SipUri account = new SipUri("alice", "example.com", 5060, "", ";lr;transport=tcp");
		assertEquals("sip:alice@example.com:5060;lr;transport=tcp", account.getUri());

		account.contact = "client.example.net";
		assertEquals("sip:alice@client.example.net:5060;lr;transport=tcp", account.getUri());

		SipUri noSuffix = new SipUri("alice", "example.com", 0, null, null);
		assertEquals("sip:alice@example.com", noSuffix.getUri());
	}

	@Test
	public void getTargetUriStripsNumberSeparatorsAndIgnoresTheContact() {
		SipUri uri = new SipUri("+48 (600) 100-200", "example.com", null, null);
		uri.port = 5060;
		uri.transportSuffix = ";transport=tcp";
		uri.contact = "client.example.net";

		assertEquals("sip:+48600100200@example.com:5060;transport=tcp", uri.getTargetUri());
		assertEquals("sip:+48%20(600)%20100-200@client.example.net:5060;transport=tcp", uri.getUri());

		SipUri name = new SipUri("john smith", "example.com", null, null);
		assertEquals("sip:john%20smith@example.com", name.getTargetUri());

		SipUri hash = new SipUri("*100#", "example.com", null, null);
		assertEquals("sip:*100%23@example.com", hash.getTargetUri());
	}

	@Test
	public void numberFallsBackToUserAndNormalizesPhoneNumbersOnly() {
		SipUri empty = new SipUri("alice", "example.com", "Alice", "");
		assertEquals("alice", empty.getNumber());
		assertEquals("alice", empty.getNormalizedNumber());

		assertEquals("48600100200", new SipUri("+48 (600) 100-200", null, null, null).getNormalizedNumber());
		assertEquals("0048600", new SipUri("0048 600", null, null, null).getNormalizedNumber());
		assertEquals("*100#", new SipUri("*100#", null, null, null).getNormalizedNumber());
		assertEquals("", new SipUri(null, null, null, null).getNormalizedNumber());
	}

	@Test
	public void fromNumberMarksAPhoneNumber() {
		SipUri uri = SipUri.fromNumber("48600100200");

		assertEquals("48600100200", uri.getUser());
		assertTrue(uri.isPhone);
		assertNull(uri.domain);
	}

	@Test
	public void equalityIsUserAndDomainIgnoringCase() {
		SipUri parsed = SipUri.parse("\"A\" <sip:alice@Example.COM:5060>");
		SipUri built = new SipUri("alice", "example.com", null, null);

		assertEquals(built, parsed);
		assertEquals(built.hashCode(), parsed.hashCode());
		assertNotEquals(built, new SipUri("bob", "example.com", null, null));
		assertNotEquals(built, new SipUri("alice", "example.org", null, null));
		assertEquals(new SipUri("123", null, null, null), new SipUri("123", "", null, null));
	}

	@Test
	public void toStringQuotesTheDisplayName() {
		assertEquals("\"Alice\" <sip:alice@example.com>", new SipUri("alice", "example.com", "Alice", null).toString());
		assertEquals("sip:alice@example.com", new SipUri("alice", "example.com", null, null).toString());
	}

	@Test
	public void parcelKeepsEveryFieldButTheFormattedCopy() {
		SipUri uri = new SipUri("alice", "example.com", "Ali", "Alice Smith", "+48600100200");
		uri.host = "proxy.example.com";
		uri.port = 5061;
		uri.contact = "client.example.net";
		uri.transportSuffix = ";transport=tls";
		uri.formatted = true;
		uri.paid = true;
		uri.isPhone = true;
		uri.readOnly = true;
		uri.presenceDisabled = true;
		uri.formattedUri = new SipFormattedUri(uri, false);

		SipUri back = roundTrip(uri);

		assertEquals(SipUri.class, back.getClass());
		assertEquals("alice", back.user);
		assertEquals("example.com", back.domain);
		assertEquals("proxy.example.com", back.host);
		assertEquals(5061, back.port);
		assertEquals("client.example.net", back.contact);
		assertEquals(";transport=tls", back.transportSuffix);
		assertEquals("Ali", back.nickName);
		assertEquals("Alice Smith", back.displayName);
		assertEquals("+48600100200", back.number);
		assertTrue(back.formatted);
		assertTrue(back.paid);
		assertTrue(back.isPhone);
		assertFalse(back.isGroup);
		assertTrue(back.readOnly);
		assertTrue(back.presenceDisabled);
		assertNull(back.formattedUri);
	}

	@Test
	public void groupChatTypeComesBackAsGroup() {
		SipUri group = new SipUri("1700000000000", null, null, null);
		group.type = "gc";

		SipUri back = roundTrip(group);

		assertEquals("gc", back.type);
		assertTrue(back.isGroup);
	}

	@Test
	public void phoneParcelsAsPhone() {
		Phone phone = new Phone("+48 600 100 200", "alice", 2, "hash-1", false);
		phone.label = "Work";
		phone.dataId = 42;
		phone.blocked = true;

		SipUri back = roundTrip(phone);

		assertTrue(back instanceof Phone);
		Phone backPhone = (Phone) back;
		assertEquals("alice", backPhone.getUser());
		assertEquals("+48 600 100 200", backPhone.getNumber());
		assertEquals("alice", backPhone.login);
		assertEquals(2, backPhone.labelType);
		assertEquals("hash-1", backPhone.labelId);
		assertEquals("Work", backPhone.label);
		assertEquals(42, backPhone.dataId);
		assertTrue(backPhone.blocked);
		assertFalse(backPhone.paid);
	}

	@Test
	public void phoneWithoutLoginUsesTheNumberAsUser() {
		Phone phone = new Phone("+48600100200", null, 0, null, true);

		assertEquals("+48600100200", phone.getUser());
		assertTrue(phone.paid);
	}

	@Test
	public void toFormattedUriCopiesAnUnformattedUriAndKeepsAFormattedOne() {
		SipUri uri = new SipUri("alice", "example.com", "Alice", "+48600100200");

		SipFormattedUri formatted = uri.toFormattedUri();

		assertNotSame(uri, formatted);
		assertEquals("alice", formatted.getUser());
		assertEquals("example.com", formatted.domain);
		assertEquals("Alice", formatted.displayName);
		assertEquals("+48600100200", formatted.getNumber());
		assertSame(formatted, formatted.toFormattedUri());
		assertEquals(formatted, uri.getAddress());
	}

	@Test
	public void cloneIsAnIndependentCopy() throws CloneNotSupportedException {
		SipUri uri = new SipUri("alice", "example.com", null, null);

		SipUri copy = uri.clone();
		copy.paid = true;
		copy.user = "bob";

		assertFalse(uri.paid);
		assertEquals("alice", uri.user);
	}

	private static SipUri roundTrip(SipUri uri) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(uri, 0);
			parcel.setDataPosition(0);
			return parcel.readParcelable(SipUri.class.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}
}
