package com.jalvatra.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Which number a contact is called or messaged on, and that a contact survives the parcel it
 * travels in between screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactTest {

	@Test
	public void numberChoiceFollowsThePaidFlagAndThePrimaryNumber() {
		Contact contact = new Contact();
		Phone landline = new Phone("+48221234567", null, 3, null, true);
		Phone app = new Phone("+48600100200", "alice", 2, null, false);
		contact.phones.add(landline);
		contact.phones.add(app);

		assertSame(landline, contact.getPhone());
		assertSame(app, contact.getSipUri());
		assertSame(landline, contact.getAlternateSipUri());
		assertSame(app, contact.getDefaultSipUri());

		app.isFavorite = true;
		assertSame(app, contact.getPhone());
	}

	@Test
	public void contactWithoutAppNumberFallsBackToThePrimaryNumber() {
		Contact contact = new Contact();
		Phone landline = new Phone("+48221234567", null, 3, null, true);
		contact.phones.add(landline);

		assertNull(contact.getSipUri());
		assertSame(landline, contact.getDefaultSipUri());
		assertNull(new Contact().getPhone());
	}

	@Test
	public void photoFallsBackToTheThumbnail() {
		Contact contact = new Contact();
		contact.thumbnailUri = "content://com.android.contacts/contacts/7/photo";
		assertEquals(contact.thumbnailUri, contact.getPhotoUri());

		contact.photoUri = "content://com.android.contacts/display_photo/7";
		assertEquals(contact.photoUri, contact.getPhotoUri());
		assertEquals(contact.thumbnailUri, contact.getAvatarThumbnailUri());
	}

	@Test
	public void parcelKeepsNumbersAndFlags() {
		Contact contact = new Contact();
		contact.id = 7;
		contact.rawContactId = 11;
		contact.lookupKey = "0r7-ABC";
		contact.name = "Alice Smith";
		contact.displayName = "Alice";
		contact.favorite = true;
		contact.groupIds.add(11L);
		contact.groupIds.add(12L);
		contact.avatarKey = "alice";
		contact.getSettings().blocked = true;
		contact.getDetails().direct = true;
		Phone phone = new Phone("+48600100200", "alice", 2, "hash-1", false);
		phone.label = "Work";
		contact.phones.add(phone);

		Parcel parcel = Parcel.obtain();
		Contact back;
		try {
			parcel.writeParcelable(contact, 0);
			parcel.setDataPosition(0);
			back = parcel.readParcelable(Contact.class.getClassLoader());
		} finally {
			parcel.recycle();
		}

		assertEquals(7, back.id);
		assertEquals(11, back.rawContactId);
		assertEquals("0r7-ABC", back.lookupKey);
		assertEquals("Alice Smith", back.name);
		assertEquals("Alice", back.displayName);
		assertTrue(back.favorite);
		assertEquals(2, back.groupIds.size());
		assertEquals(Long.valueOf(12L), back.groupIds.get(1));
		assertEquals("alice", back.avatarKey);
		assertTrue(back.getSettings().blocked);
		assertTrue(back.getDetails().direct);
		assertEquals(1, back.phones.size());
		assertEquals("alice", back.phones.get(0).getUser());
		assertEquals("Work", back.phones.get(0).label);
		assertEquals("hash-1", back.phones.get(0).labelId);
	}
}
