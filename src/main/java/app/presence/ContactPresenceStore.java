/*
 * Keeps contact presence in the Android contacts provider and keeps contact avatars in sync. save
 * turns each entry whose key matches a raw contact's SYNC1 into a StatusUpdates row, and
 * bulk-inserts those rows on a separate thread. When contact sync is enabled and both contact
 * permissions are granted, save then finds the account's photo data rows and raw contacts that
 * need a newer avatar and passes them to downloadAvatars. load reads presence back, either from
 * the aggregated contact or from StatusUpdates by IM handle. mapMode turns provider modes back
 * into the status codes that save maps from.
 */
package app.presence;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.account.AccountAuthenticator;
import app.contacts.sync.ContactDataBuilder;
import app.http.AvatarHttpTask;
import app.core.http.HttpActionTask;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.profile.ProfileWriter;
import app.settings.callbacks.AppSettings;
import app.sip.core.PresenceInfo;
import contacts.sync.BatchOperation;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarAction;
import unique.packagename.features.profile.MyProfileEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class ContactPresenceStore implements PresenceStore
{
	public final Context context;
	public final String defaultStatus = "Talkbridge";

	public ContactPresenceStore(Context context)
	{
		this.context = context;
	}

	public void save(Map<String, ? extends PresenceInfo> infos)
	{
		List<ContentValues> batch = new ArrayList<>();
		for (Map.Entry<String, ? extends PresenceInfo> i : infos.entrySet())
		{
			ContentValues values = new ContentValues();
			// The account is looked up again for every entry; with no account, values stays empty
			// and the entry is skipped.
			Account account = AccountAuthenticator.getAccount(context);
			if (account != null)
			{
				// Finds a raw contact whose SYNC1 equals the map key; if none matches, no status
				// row is built for this entry.
				Cursor rawContactCursor = context.getContentResolver().query(
						RawContacts.CONTENT_URI,
						new String[] { RawContacts.SYNC1 },
						RawContacts.SYNC1 + " = ?",
						new String[] { i.getKey() },
						null);
				try
				{
					if ((rawContactCursor != null) && rawContactCursor.moveToFirst())
					{
						// IM_HANDLE gets the SYNC1 value, which equals the key, so load can find
						// the row later by IM_HANDLE.
						values.put(StatusUpdates.IM_HANDLE, rawContactCursor.getString(0));
						values.put(StatusUpdates.IM_ACCOUNT, account.name);
						values.put(StatusUpdates.PROTOCOL, CommonDataKinds.Im.PROTOCOL_CUSTOM);
						values.put(StatusUpdates.CUSTOM_PROTOCOL, defaultStatus);
						// A status of 0 writes no PRESENCE column; codes other than 2, 4 and 5
						// write mode 0, which is StatusUpdates.OFFLINE.
						if (i.getValue().presenceStatus != 0)
						{
							// presence status codes to contacts presence modes
							int mode = 0;
							switch (i.getValue().presenceStatus)
							{
								case 2:
									mode = StatusUpdates.AVAILABLE;
									break;
								case 4:
									mode = StatusUpdates.AWAY;
									break;
								case 5:
									mode = StatusUpdates.DO_NOT_DISTURB;
									break;
							}
							values.put(StatusUpdates.PRESENCE, mode);
						}
						if (i.getValue().presenceText != null)
						{
							values.put(StatusUpdates.STATUS, i.getValue().presenceText);
						}
						// A positive capabilities time is stored as the status timestamp, even
						// when there is no new status text.
						if (i.getValue().capabilitiesLastChange > 0)
						{
							values.put(StatusUpdates.STATUS_TIMESTAMP, i.getValue().capabilitiesLastChange);
							// With no new text, the stored text is rewritten with one trailing
							// space added or removed, so the written STATUS differs from the
							// stored one but reads the same. For example, "busy" becomes "busy ",
							// "busy " becomes "busy", and null becomes " ".
							if (i.getValue().presenceText == null)
							{
								// A contact id of -1 makes load take the StatusUpdates lookup by
								// IM handle.
								PresenceInfo saved = ContactPresenceStore.this.load(i.getKey(), -1);
								if (saved.presenceText == null)
								{
									values.put(StatusUpdates.STATUS, " ");
								}
								else if (!saved.presenceText.equals(saved.presenceText.trim()))
								{
									values.put(StatusUpdates.STATUS, saved.presenceText.trim());
								}
								else
								{
									values.put(StatusUpdates.STATUS, saved.presenceText + " ");
								}
							}
						}
					}
				}
				finally
				{
					if (rawContactCursor != null)
					{
						rawContactCursor.close();
					}
				}
			}
			// Only entries matched to a raw contact under an existing account add rows.
			if (values.size() > 0)
			{
				batch.add(values);
			}
		}
		ContentValues[] valuesArray = batch.toArray(new ContentValues[batch.size()]);
		if (AccountAuthenticator.hasAccount(context) && (valuesArray.length > 0))
		{
			// The insert runs on its own thread and is not awaited, so save returns before the
			// rows are written.
			new BulkInsertThread(valuesArray).start();
		}
		if (((AppSettings) VippieApplication.getAccount()).isContactsSyncEnabled() && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))
		{
			Account account = AccountAuthenticator.getAccount(context);
			if (account == null)
			{
				return;
			}
			// The account name and type query parameters limit the query to rows owned by this
			// app's account.
			Uri dataUri = Data.CONTENT_URI.buildUpon()
					.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
					.build();
			List<ContactForSync> imageDownloadListDF = new ArrayList<>(); // download for data rows
			// Selects photo data rows whose SYNC1 is one of the keys; SYNC2 holds the avatar
			// timestamp that was last written. The keys are escaped by inList before being put
			// into the selection string.
			Cursor syncedContactsCursor = context.getContentResolver().query(
					dataUri,
					new String[] { Data.SYNC1, Data.SYNC2, Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data._ID },
					Data.MIMETYPE + " = '" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' AND " + Data.SYNC1 + " in (" + inList(infos.keySet()) + ")",
					null,
					null);
			if (syncedContactsCursor != null)
			{
				while (syncedContactsCursor.moveToNext())
				{
					String imageLink = syncedContactsCursor.getString(0);
					PresenceInfo pr = infos.get(imageLink);
					if (pr != null)
					{
						// A data row is queued only when the incoming avatarLastChange is newer
						// than its stored SYNC2. For example, a stored 100 against an incoming 150
						// queues a download.
						if (syncedContactsCursor.getLong(1) < pr.avatarLastChange)
						{
							ContactForSync cfs = new ContactForSync();
							cfs.number = imageLink;
							cfs.contactId = syncedContactsCursor.getLong(2);
							cfs.avatarTimestamp = pr.avatarLastChange;
							cfs.rawContactId = syncedContactsCursor.getLong(3);
                            // The data URI and the photo URI are both built from the same data row
                            // _ID.
                            cfs.dataUri = ContentUris.withAppendedId(Data.CONTENT_URI, syncedContactsCursor.getInt(4)).toString();
                            cfs.photoUri = ContentUris.withAppendedId(Data.CONTENT_URI, syncedContactsCursor.getInt(4)).toString();
                            imageDownloadListDF.add(cfs);
						}
						// Every key that has a photo row is removed from the caller's map, whether
						// or not it was queued, so the raw-contact pass below only sees keys
						// without a photo row. The map passed in must therefore support remove.
						infos.remove(imageLink);
					}
				}
				syncedContactsCursor.close();
			}
			Uri rawUri = RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
					.build();
			List<ContactForSync> imageDownloadListRF = new ArrayList<>(); // download for raw contacts
			List<String> subjects = new ArrayList<>();
			// Of the keys left, only those with a positive avatarLastChange are looked up as raw
			// contacts.
			for (Map.Entry<String, ? extends PresenceInfo> i : infos.entrySet())
			{
				if (i.getValue().avatarLastChange > 0)
				{
					subjects.add(i.getKey());
				}
			}
			Cursor syncedRawContactsCursor = context.getContentResolver().query(
					rawUri,
					new String[] { RawContacts._ID, RawContacts.SYNC1 },
					RawContacts.SYNC1 + " in (" + inList(subjects) + ")",
					null,
					null);
			if (syncedRawContactsCursor != null)
			{
				while (syncedRawContactsCursor.moveToNext())
				{
					String imageLink = syncedRawContactsCursor.getString(1);
					PresenceInfo pr = infos.get(imageLink);
					if (pr != null)
					{
						// These raw contacts have no photo row yet, so they carry no contact id or
						// data URI and get a new photo through addPhoto.
						ContactForSync cfs = new ContactForSync();
						cfs.number = imageLink;
						cfs.avatarTimestamp = pr.avatarLastChange;
						cfs.rawContactId = syncedRawContactsCursor.getLong(0);
						imageDownloadListRF.add(cfs);
					}
				}
				syncedRawContactsCursor.close();
			}
			// Raw contacts that need a new photo row are handled before existing photo rows that
			// need updating.
			if (!imageDownloadListRF.isEmpty())
			{
				downloadAvatars(account, imageDownloadListRF, true);
			}
			if (!imageDownloadListDF.isEmpty())
			{
				downloadAvatars(account, imageDownloadListDF, false);
			}
		}
	}

	// quoted, comma separated values for an SQL "in" clause
	private static String inList(Iterable<String> values)
	{
		List<String> quoted = new ArrayList<>();
		for (String value : values)
		{
			quoted.add(DatabaseUtils.sqlEscapeString(value));
		}
		return TextUtils.join(",", quoted);
	}

	/**
	 * A positive contactId reads the aggregated contact's presence. Any other id looks up
	 * StatusUpdates by IM handle, but only when both contact permissions are granted. In every
	 * other case, and when no row is found, UNKNOWN is returned.
	 */
	public PresenceInfo load(String numericParty, long contactId)
	{
		if (contactId > 0)
		{
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			Cursor cursor = context.getContentResolver().query(uri,
							new String[] { Contacts.CONTACT_PRESENCE,
									Contacts.CONTACT_STATUS,
									Contacts.CONTACT_STATUS_TIMESTAMP },
							null, null, null);
			try
			{
				if ((cursor != null) && cursor.moveToFirst())
				{
					// Provider modes are turned back into status codes by mapMode; the fourth
					// argument is always passed as 0.
					return new PresenceInfo(SipUri.fromNumber(numericParty),
							mapMode(cursor.getInt(0)),
							cursor.getString(1),
							0,
							cursor.getLong(2));
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		else
		{
			if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED))
			{
				Cursor cursor = context.getContentResolver().query(StatusUpdates.CONTENT_URI, new String[] {
                    StatusUpdates.PRESENCE,
                            StatusUpdates.STATUS,
                            StatusUpdates.STATUS_TIMESTAMP },
                    StatusUpdates.IM_HANDLE + " = ?",
                    new String[] { numericParty },
                    null);
				try
				{
					if ((cursor != null) && cursor.moveToFirst())
					{
						return new PresenceInfo(SipUri.fromNumber(numericParty),
								mapMode(cursor.getInt(0)),
								cursor.getString(1),
								0,
								cursor.getLong(2));
					}
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		}
		return UnknownPresenceHolder.UNKNOWN;
	}

	/**
	 * Fetches each avatar synchronously on the calling thread by calling the task's onPreExecute
	 * and doInBackground directly. Photos are queued in a single batch. rawContact chooses between
	 * adding a new photo row and updating the existing data row at dataUri.
	 */
	public final void downloadAvatars(Account account, List<ContactForSync> imageDownloadList, boolean rawContact)
	{
		HttpActionTask task = new AvatarHttpTask(context);
		BatchOperation bo = new BatchOperation(context, context.getContentResolver());
		ProfileEditor pe = (ProfileEditor) ProfileRepository.getCurrentProfile().getEditor();
		for (ContactForSync i : imageDownloadList)
		{
			AvatarAction action = new AvatarAction(i.number, context);
			action.requestType = AvatarAction.TYPE.get;
			task.onPreExecute();
			HttpActionResponse response = task.doInBackground(new IHttpAction[] { action });
			ContactDataBuilder cdb = new ContactDataBuilder(i.rawContactId, bo);
			// A non-OK response writes nothing for that contact, leaving its photo and stored
			// timestamp as they were.
			if (HttpActionResponse.Status.OK.equals(response.getStatus()))
			{
				byte[] image = (byte[]) response.getBody();
				// A body of three bytes or fewer is treated as no image, and a null photo is
				// written with the new timestamp instead.
				if ((image != null) && (image.length > 3))
				{
					if (rawContact)
					{
						cdb.addPhoto(image, i.number, i.avatarTimestamp);
					}
					else
					{
						cdb.setPhotoAndRegister(Uri.parse(i.dataUri), image, i.number, i.avatarTimestamp, i.contactId, i.rawContactId);
					}
					// When the avatar belongs to the account's own number, the profile avatar and
					// its timestamp are saved too, and committed right away.
					if (i.number.equals(account.name))
					{
						Bitmap b = BitmapFactory.decodeByteArray(image, 0, image.length);
						ProfileEditor writer = pe;
						writer.saveAvatar(context, b);
						writer.editor.putString(MyProfileEntry.AVATAR_TIMESTAMP.name(), Long.toString(i.avatarTimestamp));
						writer.editor.commit();
					}
				}
				else
				{
					if (rawContact)
					{
						cdb.addPhoto(null, i.number, i.avatarTimestamp);
					}
					else
					{
						cdb.setPhotoAndRegister(Uri.parse(i.dataUri), null, i.number, i.avatarTimestamp, i.contactId, i.rawContactId);
					}
					if (i.number.equals(account.name))
					{
						ProfileEditor writer = pe;
						writer.saveAvatar(context, null);
						writer.editor.putString(MyProfileEntry.AVATAR_TIMESTAMP.name(), Long.toString(i.avatarTimestamp));
						writer.editor.commit();
					}
				}
			}
			// The batch is flushed as soon as more than four operations are queued; the final
			// flush writes whatever is left after the loop.
			if (bo.getOperationCount() > 4)
			{
				bo.flush();
			}
		}
		bo.flush();
	}

	/**
	 * Inverse of the mapping in save: AWAY gives 4, DO_NOT_DISTURB gives 5 and AVAILABLE gives 2.
	 * Every other mode, including OFFLINE, gives 3, the same code UNKNOWN carries.
	 */
	public final int mapMode(int mode)
	{
		// contacts presence modes to presence status codes
		switch (mode)
		{
			case StatusUpdates.AWAY:
				return 4;
			case StatusUpdates.DO_NOT_DISTURB:
				return 5;
			case StatusUpdates.AVAILABLE:
				return 2;
			default:
				return 3;
		}
	}

	/**
	 * Runs a single bulkInsert of the prepared StatusUpdates rows off the calling thread.
	 */
	public class BulkInsertThread extends Thread
	{
		public final ContentValues[] values;

		public BulkInsertThread(ContentValues[] values)
		{
			this.values = values;
		}

		@Override
		public void run()
		{
			context.getContentResolver().bulkInsert(StatusUpdates.CONTENT_URI, values);
		}
	}
}
