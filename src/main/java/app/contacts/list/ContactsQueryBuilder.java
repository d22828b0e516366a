/*
 * Builds the CursorLoader for the contacts list from three mutable fields set by the fragments:
 * filter, searchQuery and excludedIds. The filter chooses one of four queries. BUDDY, FAVORITE and
 * ALL read contact rows with CONTACT_PROJECTION and a selection from buildSelection. Any other
 * filter reads phone data rows with PHONE_PROJECTION and no selection, so exclusions and the
 * empty-name rule do not apply there. A non-null search switches each branch to the matching
 * filter URI.
 */
package app.contacts.list;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import app.account.AccountAuthenticator;
import app.groupchat.model.GroupData;

import util.StringUtils;

import java.util.List;

import unique.packagename.contacts.model.ContactsFilter;

/**
 * {@link ContactsQueryBuilder} is responsible for querying {@link ContentResolver}
 * for appropriate {@link Cursor} with contacts, depending on provided parameters.
 * 
 */
public class ContactsQueryBuilder {
	@SuppressLint("InlinedApi")
	public static final String[] CONTACT_PROJECTION = new String[] {
		Contacts._ID,
		Contacts.DISPLAY_NAME,
		Contacts.PHOTO_THUMBNAIL_URI,
		Contacts.SORT_KEY_PRIMARY,
		Contacts.CONTACT_PRESENCE,
                Contacts.CONTACT_STATUS,
            Contacts.LOOKUP_KEY
	};
	/**
	 * Phone rows carry the owning contact id first and the phone row's own _ID fifth, so one
	 * contact with two numbers gives two rows.
	 */
	public static final String[] PHONE_PROJECTION = new String[] {
		CommonDataKinds.Phone.CONTACT_ID,
		CommonDataKinds.Phone.DISPLAY_NAME,
		CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
		CommonDataKinds.Phone.SORT_KEY_PRIMARY,
		CommonDataKinds.Phone._ID,
		CommonDataKinds.Phone.NUMBER
	};
	
	public static final GroupData HOME_LABEL = new GroupData(0, -1, "Home");
	
	public List<GroupData> groups;
	public GroupData homeGroup;
	
	public ContactsFilter filter;
	public String searchQuery;
	/**
	 * These are raw strings from callers; buildSelection keeps only entries that parse as long.
	 */
	public String[] excludedIds;
	
	/**
	 * The activity argument is not used; the loader's activity is passed to createLoader instead.
	 */
	public ContactsQueryBuilder(Activity activity) {
	}
	
	
	public androidx.loader.content.Loader<Cursor> createLoader(Activity activity){
		// BUDDY narrows contacts to this app's account through URI parameters when the account
		// exists. Without it, all contacts are queried. A search filters them and switches the sort to _ID.
		if (filter == ContactsFilter.BUDDY) {
			Account a = AccountAuthenticator.getAccount(activity);
			final String selection = buildSelection(null, null);		
			Uri table = TextUtils.isEmpty(searchQuery) ? ContactsContract.Contacts.CONTENT_URI
					: Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
			
			if (a != null){
				table = table.buildUpon()
						.appendQueryParameter(RawContacts.ACCOUNT_NAME, a.name)
						.appendQueryParameter(RawContacts.ACCOUNT_TYPE, a.type)
						.build();
			}
			
			if (TextUtils.isEmpty(searchQuery))
				return new androidx.loader.content.CursorLoader(activity, table, CONTACT_PROJECTION, selection, null, 
						ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
			else
				return new androidx.loader.content.CursorLoader(activity, table, CONTACT_PROJECTION, selection, null, ContactsContract.Contacts._ID );
		} else if(filter==ContactsFilter.FAVORITE){
			Uri contactsUri;
			// This branch tests for null rather than empty, so a caller that leaves an empty
			// string here would query the filter URI with an empty term.
			if(searchQuery==null){
				contactsUri = Contacts.CONTENT_URI;
			} else {
				contactsUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
			}
			// Starred contacts are matched through a bound argument of "1" rather than text in the
			// selection.
			final String selection = buildSelection(null, "starred=?");
			return new androidx.loader.content.CursorLoader(activity, contactsUri, CONTACT_PROJECTION, selection,
					new String[] { "1" }, Contacts.SORT_KEY_PRIMARY+" COLLATE LOCALIZED ASC");
		} else if (filter == ContactsFilter.ALL) {
			Uri contactsUri;
			if (searchQuery == null) {
				contactsUri = Contacts.CONTENT_URI;
			} else {
				contactsUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
			}
			final String selection = buildSelection(null, null);
			return new androidx.loader.content.CursorLoader(activity, contactsUri, CONTACT_PROJECTION, selection, null, Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
		} else {
			final Uri phonesUri = searchQuery == null ? CommonDataKinds.Phone.CONTENT_URI
					: Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(searchQuery) );
			return new androidx.loader.content.CursorLoader(activity, phonesUri, PHONE_PROJECTION, null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC" );
		}
	}
	
	/**
	 * The selection always contains the non-empty display-name condition. Exclusions come first
	 * when present, and filterSelection is added last.
	 */
	public final String buildSelection(String idSelection, String filterSelection){
		final StringBuffer sb = new StringBuffer();
		if(excludedIds!=null && excludedIds.length>0){
			final StringBuilder ids = new StringBuilder();
			for (String id : excludedIds) {
				if (id == null) continue;
				final long value;
				try {
					// Parsing to long means only digits reach the SQL text. For example, {"3", "
					// 7", "x", null} yields "_id NOT IN (3,7) AND display_name<>''".
					value = Long.parseLong(id.trim());
				} catch (NumberFormatException e) {
					continue;
				}
				if (ids.length() > 0) ids.append(',');
				ids.append(value);
			}
			// If every entry was skipped, no NOT IN clause is written, because an empty list would
			// not be valid SQL.
			if (ids.length() > 0) {
				sb.append(Contacts._ID + " NOT IN (").append(ids).append(")");
			}
		}
		if(sb.length()>0) sb.append(" AND ");
		sb.append(Contacts.DISPLAY_NAME + "<>''");
		if(filterSelection!=null) sb.append(" AND ").append(filterSelection);
		return sb.toString();
	}
}
