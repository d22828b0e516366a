package app.contacts.list;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import app.contact.info.ContactRepository;
import app.core.BaseFragment2;
import app.core.BaseFragmentActivity;
import app.core.contacts.picker.ContactPickCallbacks;
import app.core.contacts.picker.ContactPickerHost;
import pub.devrel.easypermissions.EasyPermissions;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import util.StringUtils;

/**
 * A list of the address book's contacts: a page of the contacts tab or the content of a picker.
 * Arguments: "type" (a {@link ContactsFilter} ordinal) and "mode" (a {@link ContactPickMode}
 * ordinal). Loader 1 reads the contacts that {@link #queryBuilder} selects, loader 2 the photo and
 * video rows of the app's account ({@link ContactsQuery}) that decide which rows get actions. A
 * tap opens the contact (NORMAL) or tells the host activity what was picked.
 */
public abstract class ContactsBaseFragment extends BaseFragment2 implements LoaderManager.LoaderCallbacks,
		AdapterView.OnItemClickListener, OnQueryChangeListener {

	public static final int LOADER_CONTACTS = 1;
	public static final int LOADER_CONTACT_INFO = 2;

	public ContactsQueryBuilder queryBuilder;
	public ContactPickMode pickMode = ContactPickMode.NORMAL;
	public ContactsAdapter adapter;
	public String title;

	/** The layout, which holds a ListView with the id android:id/list. */
	public abstract int getLayoutId();

	public abstract ContactsQueryBuilder createQueryBuilder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		int type = args != null ? args.getInt("type", 0) : 0;
		int mode = args != null ? args.getInt("mode", 0) : 0;
		pickMode = ContactPickMode.values()[mode];
		queryBuilder = createQueryBuilder();
		queryBuilder.filter = ContactsFilter.values()[type];
		setHasOptionsMenu(true);
	}

	/**
	 * The search box of the screen's action bar: each change of its text is the new query.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SearchView searchView = new SearchView(getActivity());
		searchView.setQueryHint(getString(R.string.add_contact_search_tab));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				onQueryChanged(query);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		});
		menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.add_contact_search_tab).setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView list = getListView();
		if (pickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER) {
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		list.setFastScrollEnabled(true);
		list.setOnItemClickListener(this);
		setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without the permission the provider refuses the queries; the list stays empty.
		if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS)) {
			LoaderManager loaderManager = getLoaderManager();
			loaderManager.initLoader(LOADER_CONTACTS, null, this);
			if (ContactsQuery.createLoader(getActivity()) != null) {
				loaderManager.initLoader(LOADER_CONTACT_INFO, null, this);
			}
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (id == LOADER_CONTACT_INFO) {
			return ContactsQuery.createLoader(getActivity());
		}
		// Phone pickers search the numbers themselves: a typed query lists phone rows.
		ContactsFilter filter = queryBuilder.filter;
		if (isNumberPicker() && queryBuilder.searchQuery != null) {
			queryBuilder.filter = null;
		}
		try {
			return queryBuilder.createLoader(getActivity());
		} finally {
			queryBuilder.filter = filter;
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader, (Cursor) data);
	}

	/**
	 * Hands the contacts to the adapter, or fills the adapter's contact info from the app
	 * account's rows.
	 */
	public void onCursorLoaded(Loader loader, Cursor cursor) {
		if (adapter == null) {
			return;
		}
		if (loader.getId() == LOADER_CONTACT_INFO) {
			adapter.contactInfoMap.clear();
			if (cursor != null) {
				ContactsQuery.loadContactInfo(cursor, adapter.contactInfoMap);
			}
			adapter.notifyDataSetChanged();
		} else {
			adapter.alphabetIndexer.setCursor(cursor);
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (adapter == null) {
			return;
		}
		if (loader.getId() == LOADER_CONTACT_INFO) {
			adapter.contactInfoMap.clear();
		} else {
			adapter.alphabetIndexer.setCursor(null);
			adapter.swapCursor(null);
		}
	}

	public final boolean isNumberPicker() {
		return pickMode == ContactPickMode.PICK_PHONE_NUMBER || pickMode == ContactPickMode.PICK_ONLY_PHONE_NUMBER;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		if (cursor == null) {
			return;
		}
		long contactId = cursor.getLong(0);
		switch (pickMode) {
			case NORMAL:
				startActivity(ContactInfoActivity.intentForContactId(activity, contactId));
				break;
			case PICK_CONTACT_ID: {
				String lookupKey = cursor.getColumnCount() > 6 ? cursor.getString(6) : null;
				if (activity instanceof ContactPickCallbacks.OnContactIdPicked) {
					((ContactPickCallbacks.OnContactIdPicked) activity).onContactIdPicked(contactId, lookupKey);
				} else if (activity instanceof ContactPickerHost.PickListener) {
					((ContactPickerHost.PickListener) activity).onContactPicked(contactId, lookupKey);
				}
				break;
			}
			case PICK_PHONE_NUMBER:
			case PICK_ONLY_PHONE_NUMBER: {
				Contact contact = ((ContactRepository) StringUtils.contactSource).getContact(contactId);
				if ("data1".equals(cursor.getColumnName(5))) {
					// a phone row: the number itself was picked
					pickNumber(cursor.getString(5), contact);
				} else if (contact != null) {
					pickNumberOf(contact);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Picks the contact's only number, or lets the user choose one of its numbers.
	 */
	public final void pickNumberOf(final Contact contact) {
		if (contact.phones.isEmpty()) {
			return;
		}
		if (contact.phones.size() == 1) {
			pickPhone(contact.phones.get(0), contact);
			return;
		}
		String[] numbers = new String[contact.phones.size()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = contact.phones.get(i).number;
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(contact.displayName)
				.setItems(numbers, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pickPhone(contact.phones.get(which), contact);
					}
				})
				.show();
	}

	/**
	 * Tells the host a number: the contact's phone with that number when there is one (so its
	 * app-user state is known), else a plain phone uri.
	 */
	public final void pickNumber(String number, Contact contact) {
		if (contact != null) {
			for (Phone phone : contact.phones) {
				if (number != null && number.equals(phone.number)) {
					pickPhone(phone, contact);
					return;
				}
			}
		}
		SipUri uri = SipUri.fromNumber(number);
		uri.paid = true;
		deliverUri(uri, false, contact);
	}

	public final void pickPhone(Phone phone, Contact contact) {
		deliverUri(phone, !phone.paid, contact);
	}

	public final void deliverUri(SipUri uri, boolean isFree, Contact contact) {
		Activity activity = getActivity();
		if (activity instanceof ContactPickCallbacks.OnContactPicked) {
			((ContactPickCallbacks.OnContactPicked) activity).onUriPicked(uri, isFree, contact);
		}
	}

	/**
	 * Sets the title of this page; when the page is a screen's content it is the screen's title too.
	 */
	public void setTitle(int resId) {
		Context context = getActivity();
		if (context == null) {
			return;
		}
		title = context.getString(resId);
		if (context instanceof BaseFragmentActivity && ((BaseFragmentActivity) context).contentFragment == this) {
			setTitle(title);
		}
	}

	/**
	 * The title set for the page; "Contacts" until the page has set one.
	 */
	@Override
	public String getTitle(Context context) {
		return title != null ? title : context.getString(R.string.contacts_title);
	}
}
