/*
 * Binds contact cursor rows into list rows showing a highlighted name, a detail line, an avatar,
 * an optional actions button and alphabetical section headers. newView inflates a row and caches
 * its views in a ViewHolder tag, which bindView reads back for each cursor position.
 * contactInfoMap, declared in the base class, picks the avatar source and decides whether the
 * actions button is shown. Tapping that button opens a ContactActionsClickListener popup that sets
 * selectedContactId and actionsVisible, and bindView dims every other row until clearSelection
 * resets the flag. An AlphabetIndexer, given each cursor by changeCursor, answers the
 * SectionIndexer calls.
 */
package app.contacts.list;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.Locale;

import app.contact.info.ContactSource;
import app.sip.core.MsisdnUtils;
import util.StringUtils;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Cursor adapter for contact entries with section index support. Rows are inflated from contacts_list_row unless another
 * layout is given.
 */
public class ContactsAdapter extends ContactsCursorAdapterBase implements SectionIndexer {

	public Context context;
	public AppImageLoader imageLoader;
	public LayoutInflater inflater;
	/**
	 * filter.searchQuery is the text that indexOfFilterText matches and bindView highlights; an
	 * empty query turns highlighting off.
	 */
	public ContactsQueryBuilder filter;
	/** Span used to highlight the search query. */
	public TextAppearanceSpan highlightSpan;

	/** Layout used to inflate each contact row, or -1 for the default row layout. */
	public int layoutResId;

	public ContactPickMode pickMode;

	/**
	 * Maps positions to sections from cursor column 3 and must see the same cursor as the adapter,
	 * which changeCursor keeps true.
	 */
	public AlphabetIndexer alphabetIndexer;

	/**
	 * Read only while actionsVisible is true, so clearing the flag alone ends the dimming.
	 */
	public long selectedContactId;
	public boolean actionsVisible;

	public ContactsAdapter(Context context, ContactsQueryBuilder filter, ContactPickMode pickMode, int layoutResId) {
		// Flags 0 register no content observer; the cursor arrives later through changeCursor.
		super(context, null, 0);
		this.context = context;
		imageLoader = AppImageLoader.getInstance();
		this.filter = filter;
		this.pickMode = pickMode;
		this.layoutResId = layoutResId;
		inflater = LayoutInflater.from(context);

		// Prepare alphabet indexer on cursor column 3
		String alphabet = context.getString(R.string.alphabet);
		// Created without a cursor; changeCursor gives it each new cursor.
		alphabetIndexer = new AlphabetIndexer(null, 3, alphabet);

		// Span used to highlight the user query
		highlightSpan = new TextAppearanceSpan(this.context, R.style.searchTextHiglight);
	}

	@Override
	public void changeCursor(Cursor newCursor) {
		// The indexer switches first so section lookups during the rebind that swapCursor triggers
		// already use the new cursor; swapCursor returns the previous cursor without closing it,
		// so it is closed here.
		alphabetIndexer.setCursor(newCursor);
		Cursor old = swapCursor(newCursor);
		if (old != null) {
			old.close();
		}

	}

	@Override
	public void bindView(View v, Context context, final Cursor cursor) {
		final ViewHolder holder = (ViewHolder) v.getTag();
		String name = cursor.getString(1);
		// The match is case-insensitive and the span covers as many characters as the query has,
		// e.g. query "an" in "Joanna" highlights positions 2 to 4.
		int matchPos = indexOfFilterText(name);

		if (matchPos == -1) {
			holder.nameView.setText(name);
		} else {
			SpannableString span = new SpannableString(name);
			span.setSpan(highlightSpan, matchPos, matchPos + filter.searchQuery.length(), 0);
			holder.nameView.setText(span);

		}

		if (holder.presenceView != null) {
			// A column 5 named data1 holds a phone number that is cleaned and normalized before
			// display; any other column 5 value is shown as is, with null or empty shown as "".
			if ("data1".equals(cursor.getColumnName(5))) {
				// highlight match

				String destination = cursor.getString(5);
				if (!StringUtils.isEmpty(destination)) {
					// remove invalid characters (not numbers)
					char[] validPrefix = new char[] { '+', '*' };
					char[] validSuffix = new char[] { '#' };
					// First and last characters are saved before non-digits are stripped, so a
					// leading '+' or '*' and a trailing '#' can be put back, e.g. "*123#" becomes
					// "123" and is rebuilt as "*123#".
					Character prefix = null;
					Character suffix = null;
					if (destination.length() > 0) {
						prefix = destination.charAt(0);
						if (destination.length() > 1) {
							suffix = destination.charAt(destination.length() - 1);
						}
					}
					destination = destination.replaceAll("\\D", "");

					StringBuffer validatedNumber = new StringBuffer(destination.length() + 2);
					if (prefix != null && MsisdnUtils.containsChar(prefix, validPrefix)) {
						validatedNumber.append(prefix.charValue());
					}
					validatedNumber.append(destination);
					if (suffix != null && MsisdnUtils.containsChar(suffix, validSuffix)) {
						validatedNumber.append(suffix.charValue());
					}
					destination = validatedNumber.toString();

					StringBuffer number = new StringBuffer(destination);

					// normalize the leading prefix
					if (number.length() > 0) {
						char firstChar = number.charAt(0);
						// On the rebuilt number, "+4930123" loses its '+' and becomes "4930123"; a
						// leading '9' or '*' is kept; any other first digit, e.g. "30123", gets
						// the own MSISDN prefix in front.
						switch (firstChar) {
							case '0':
								// "0" -> drop it
								number.delete(0, 1);
								break;
							case '+':
								// "+" -> drop it
								number.delete(0, 1);
								break;
							case '9':
								// "9" -> keep as is
								break;
							case '*':
								// "*" -> keep as is
								break;
							default:
								// other -> prepend own country's prefix
								number.insert(0, MsisdnUtils.getOwnMsisdnPrefix());
								break;
						}
						// a leading "0" was dropped: check the next character
						if (firstChar == '0') {
							if (number.length() > 0) {
								char char1 = number.charAt(0);
								switch (char1) {
									case '0': // remove "00" prefix
										number.delete(0, 1);
										break;
									case '*':
										break;
									default: // prepend own country's prefix
										number.insert(0, MsisdnUtils.getOwnMsisdnPrefix());
										break;
								}
							}
						}
					}
					// check for trailing "*"
					if (number.length() > 0 && number.charAt(number.length() - 1) == '*') {
						number.delete(number.length() - 1, number.length());
					}
					destination = number.toString();
				}

				// Matching runs on the normalized number, so the highlight lands on the form the
				// row displays.
				int destinationMatchPos = indexOfFilterText(destination);
				if (destinationMatchPos == -1) {
					holder.presenceView.setText(destination);
				} else {
					SpannableString span = new SpannableString(destination);
					span.setSpan(highlightSpan, destinationMatchPos, destinationMatchPos + filter.searchQuery.length(), 0);
					holder.presenceView.setText(span);
				}

			} else {
				if (TextUtils.isEmpty(cursor.getString(5))) {
					holder.presenceView.setText("");
				} else {
					holder.presenceView.setText(cursor.getString(5));
				}
			}
		}

		// Set contact photo.
		Long contactId = cursor.getLong(0);
		// A raw-contact photo URI from contactInfoMap takes precedence; otherwise, and for
		// contacts missing from the map, the URI string in column 2 is loaded.
		ContactInfo contactInfo = contactInfoMap.get(contactId);
		if (contactInfo != null) {
			if (contactInfo.photoUri != null) {
				// use the raw contact photo URI
				imageLoader.displayPhotoWithSize(contactInfo.photoUri, holder.avatarView, name, 0);
			} else {
				imageLoader.displayPhotoWithSize(cursor.getString(2), holder.avatarView, name, 0);
			}
		} else {
			// not found entry in contact info map: default photo load
			imageLoader.displayPhotoWithSize(cursor.getString(2), holder.avatarView, name, 0);
		}

		if (holder.actionsView != null) {
			// Rows are recycled, so both branches set visibility and listener; contacts absent
			// from the map hide the button as INVISIBLE, which keeps its space, and lose any
			// earlier listener, while a popup listener is attached only in NORMAL pick mode.
			if (contactInfoMap.containsKey(cursor.getLong(0))) { // only contacts found in the contact info map get actions
				if (holder.actionsView.getVisibility() != View.VISIBLE) {
					holder.actionsView.setVisibility(View.VISIBLE);
				}
				final long contactIdForActions = cursor.getLong(0);
				if (pickMode == ContactPickMode.NORMAL) {
					holder.actionsView.setOnClickListener(new ContactActionsClickListener(this, holder, contactIdForActions));
				}
			} else {
				if (holder.actionsView.getVisibility() != View.INVISIBLE) {
					holder.actionsView.setVisibility(View.INVISIBLE);
				}
				holder.actionsView.setOnClickListener(null);
			}
		}

		if (holder.sectionHeaderView != null && holder.sectionDivider != null) {
			int i = cursor.getPosition();
			int section = alphabetIndexer.getSectionForPosition(i);
			String sectionName = (String) alphabetIndexer.getSections()[section];

			int positionForSection = alphabetIndexer.getPositionForSection(section);
			// A header shows only on the first row of its section, e.g. rows Adam, Alice, Bob show
			// "A" on Adam, nothing on Alice and "B" on Bob.
			if (cursor.getPosition() == positionForSection) {
				holder.sectionHeaderView.setText(sectionName);
				holder.sectionHeaderView.setVisibility(View.VISIBLE);
				holder.sectionDivider.setVisibility(View.VISIBLE);
			} else {
				holder.sectionHeaderView.setVisibility(View.INVISIBLE);
				holder.sectionDivider.setVisibility(View.INVISIBLE);
			}
		}

		// While a popup is open, every row other than the selected contact is drawn at 10%
		// opacity; the other branches restore full opacity, since a recycled row keeps its last
		// alpha.
		if (actionsVisible) {
			long idForTransparency = getItemId(cursor.getPosition());
			if (idForTransparency != selectedContactId) {
				v.setAlpha(0.1f);
			} else {
				v.setAlpha(1.0f);
			}
		} else {
			v.setAlpha(1.0f);
		}

		// The avatar listener is replaced on every bind, so it always uses the current row's
		// contact.
		final Long number = contactId;

		holder.avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Contact contact = ((ContactSource) StringUtils.contactRepository).getContact(number);
				SipUri uri = contact.getSipUri();
				// The primary SIP URI is preferred, then the alternate one; with neither, the tap
				// does nothing.
				if (uri == null) {
					uri = contact.getAlternateSipUri();
				}
				if (uri != null) {
					Intent intent = ContactBadgeFragmentActivity.createIntent(context, uri.getAddress(), contact);
					context.startActivity(intent);
				}
			}
		});

	}

	@Override
	public View newView(final Context context, Cursor cursor, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();

		View row = null;
		// -1 selects the default row; inflating with the parent but without attaching applies the
		// parent's layout params.
		if (layoutResId != -1) {
			row = inflater.inflate(layoutResId, parent, false);
		} else {
			row = inflater.inflate(R.layout.contacts_list_row, parent, false);
		}

		holder.nameView = (TextView) row.findViewById(R.id.contacts_row_name);
		holder.presenceView = (TextView) row.findViewById(R.id.contacts_row_presence);
		holder.avatarView = (ImageView) row.findViewById(R.id.avatar_image);
		holder.actionsView = row.findViewById(R.id.contacts_actions);

		row.setTag(holder);
		return row;
	}

	@Override
	public int getCount() {
		// While mCursor is null, the list reports zero rows.
		if (mCursor == null) {
			return 0;
		} else {
			return super.getCount();
		}
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Both indexer lookups fall back to 0, the first section or row, when no cursor is set or
		// the cursor lookup fails.
		if (mCursor == null) {
			return 0;
		}
		try {
			return alphabetIndexer.getPositionForSection(sectionIndex);
		} catch (CursorIndexOutOfBoundsException e) { // fallback for selecting section if cursor went off
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		if (mCursor == null) {
			return 0;
		}
		try {
			return alphabetIndexer.getSectionForPosition(position);
		} catch (CursorIndexOutOfBoundsException e) { // fallback for selection section for position if cursor went off
			return 0;
		}
	}

	@Override
	public Object[] getSections() {
		return alphabetIndexer.getSections();
	}

	@Override
	public boolean isEmpty() {
		// The pick mode with ordinal 3 always reports non-empty, so the list never switches to its
		// empty view in that mode.
		switch (pickMode.ordinal()) {
			case 3:
				return false;
			default:
				return super.isEmpty();
		}
	}

	/**
	 * Returns -1 for a null or empty query or no match, otherwise the first case-insensitive match
	 * under the default locale; text must not be null.
	 */
	public final int indexOfFilterText(String text) {
		int result = -1;
		if (!TextUtils.isEmpty(filter.searchQuery)) {
			result = text.toLowerCase(Locale.getDefault()).indexOf(filter.searchQuery.toLowerCase(Locale.getDefault()));
		}
		return result;
	}

	/**
	 * selectedContactId keeps its value but is ignored once the flag is false; the rebind restores
	 * full opacity on every row.
	 */
	public static void clearSelection(ContactsAdapter adapter) {
		adapter.actionsVisible = false;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Views the row layout lacks stay null; bindView skips the presence, actions and section parts
	 * when theirs are null.
	 */
	public static class ViewHolder {
		public TextView nameView;
		public TextView presenceView;
		public TextView sectionHeaderView;
		public ImageView avatarView;
		public View actionsView;
		public View sectionDivider;
	}

}
