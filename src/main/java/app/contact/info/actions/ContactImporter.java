package app.contact.info.actions;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import app.account.AccountAuthenticator;
import app.contact.info.result.ActivityResultHandler;
import lib.voip.log.AppLog;
import unique.packagename.features.search.FoundUser;

/**
 * Puts a number (with a name and an email) into the address book through the system's contact
 * screens and brings the result into the app. Request codes: {@link #REQUEST_PICK} picks an
 * existing contact, which is then opened for editing ({@link #REQUEST_EDIT}); {@link #REQUEST_ADD}
 * creates a new contact. A contact saved either way is imported: the app's account is synced so
 * the server can match its numbers with app users.
 */
public class ContactImporter implements ActivityResultHandler {

	public static final int REQUEST_PICK = 10;
	public static final int REQUEST_ADD = 11;
	public static final int REQUEST_EDIT = 12;

	/** The screen that started the system screens, when known. */
	public final Fragment fragment;
	public String phone;
	public String name;
	public String email;

	public ContactImporter(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * The system's new-contact screen, filled with the number, name and email set here.
	 */
	public Intent createAddIntent() {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		putDetails(intent);
		return intent;
	}

	/**
	 * The system's contact picker.
	 */
	public Intent createPickIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * The system's editor of the contact, with the number, name and email set here added.
	 */
	public Intent createEditIntent(Uri contactUri) {
		Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
		putDetails(intent);
		return intent;
	}

	public final void putDetails(Intent intent) {
		if (!TextUtils.isEmpty(phone)) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		}
		if (!TextUtils.isEmpty(name)) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		}
		if (!TextUtils.isEmpty(email)) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		}
		// return to the app once the contact is saved
		intent.putExtra("finishActivityOnSaveCompleted", true);
	}

	@Override
	public void handleResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		switch (requestCode) {
			case REQUEST_PICK:
				fragment.startActivityForResult(createEditIntent(data.getData()), REQUEST_EDIT);
				break;
			case REQUEST_ADD:
			case REQUEST_EDIT:
				importContact(fragment.getActivity(), data.getData());
				break;
		}
	}

	/**
	 * Brings the saved contact into the app: when it exists and has a number, the app's account is
	 * synced so that the number is matched. Returns whether it was imported.
	 */
	public boolean importContact(Activity activity, Uri contactUri) {
		if (activity == null || contactUri == null) {
			return false;
		}
		ContentResolver resolver = activity.getContentResolver();
		boolean hasNumber = false;
		Cursor cursor = null;
		try {
			cursor = resolver.query(contactUri, new String[] {ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, null);
			hasNumber = cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
		} catch (RuntimeException e) {
			AppLog.Logger.warn("ContactImporter cannot read " + contactUri + ": " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (!hasNumber) {
			return false;
		}
		Account account = AccountAuthenticator.getAccount(activity);
		if (account != null) {
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
		}
		return true;
	}

	/**
	 * Tells the user and closes the screen that imported the contact.
	 */
	public void onContactImported(Activity activity) {
		Toast.makeText(activity, R.string.contact_imported, Toast.LENGTH_SHORT).show();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

	/**
	 * Makes the importer that adds a found user's details to an existing contact.
	 */
	public static class ContactActionBuilder {
		public FoundUser foundUser;

		public ContactActionBuilder setFoundUser(FoundUser foundUser) {
			this.foundUser = foundUser;
			return this;
		}

		/**
		 * Opens the contact picker from the fragment; the returned importer handles its result.
		 */
		public ContactImporter build(Fragment fragment) {
			ContactImporter importer = new ContactImporter(fragment);
			if (foundUser != null) {
				String number = foundUser.phoneNumber;
				if (!TextUtils.isEmpty(number) && !number.startsWith("+")) {
					number = "+" + number;
				}
				importer.phone = number;
				importer.name = !TextUtils.isEmpty(foundUser.userName) ? foundUser.userName
						: (foundUser.firstName + " " + foundUser.lastName).trim();
				importer.email = foundUser.email;
			}
			fragment.startActivityForResult(importer.createPickIntent(), REQUEST_PICK);
			return importer;
		}
	}
}
