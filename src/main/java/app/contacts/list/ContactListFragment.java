/*
 * Shows the device contacts in a list whose behaviour depends on a pick mode stored as an enum
 * ordinal in the fragment arguments. Each search text change resets the query builder's search and
 * restarts loader 1. Each finished load goes back to the base class and then re-checks rows. In
 * one pick mode, a search that looks like a phone number adds a clickable footer row holding the
 * typed text. Two layouts share the screen: the contact list, or a panel that asks for contact
 * permissions. Which one shows is set in onCreateView and later through setContactsVisible.
 */
package app.contacts.list;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import app.chat.selection.SelectionListener;
import app.account.AccountAuthenticator;
import app.registration.country.PhoneNumberHelper;

import pub.devrel.easypermissions.EasyPermissions;

import com.callmama.rcs.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashSet;
import java.util.Set;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

/**
 * Fragments used to display user's contacts.
 * 
 */
public class ContactListFragment extends ContactsBaseFragment {

	public FloatingActionButton addButton;
	public RelativeLayout permissionNotAllowedLayout;
	public RelativeLayout contactsLayout;

	
	public ContactRowView footerView;
	public Set<Long> selectedIds = new HashSet<>();
	
	/**
	 * Filter and mode are saved as ordinals, so reordering either enum's constants changes what
	 * existing arguments mean.
	 */
	public static ContactListFragment newInstance(ContactsFilter filter,
			ContactPickMode mode, boolean isTypeChangeAllowed) {
		ContactListFragment instance = new ContactListFragment();

		Bundle arg = new Bundle();
		arg.putInt("type", filter.ordinal());
		arg.putInt("mode", mode.ordinal());
		arg.putBoolean("isTypeChangeAllowed", isTypeChangeAllowed);
		instance.setArguments(arg);

		return instance;
	}

	@Override
	public int getLayoutId() {
		return R.layout.contact_list_fragment;
	}

	@Override
	public ContactsQueryBuilder createQueryBuilder() {
		return new ContactsQueryBuilder(getActivity());
	}

	@Override
	public void onQueryChanged(String query) {
		if(isAdded()){
			// An empty query becomes null, so the builder goes back to the unfiltered content
			// URIs.
			queryBuilder.searchQuery = TextUtils.isEmpty(query) ? null : query;
			getLoaderManager().restartLoader(1, null, this);
			
			// The footer appears only when the mode's ordinal is 3. It is created once, then only
			// its text is updated while the query still looks like a number. It is removed when
			// the query stops looking like one: for example, "12" is under three characters and
			// drops the footer.
			if(pickMode.ordinal() == 3){
				// When user enters some typed number, we will add additional position at the end of contact list
				if(query!=null && query.length()>=3 && PhoneNumberHelper.isPossibleNumber(query)){
					if(footerView==null){
						footerView = new ContactRowView(getContext());
						footerView.nameView.setText(query);
						footerView.setOnClickListener(new PickNumberClickListener(this));
						getListView().addFooterView(footerView);
					}else{
						footerView.nameView.setText(query);
					}
				}else if(footerView!=null){
					getListView().removeFooterView(footerView);
					footerView = null;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on queryBuilder and pickMode being set by the time super.onCreate returns,
		// because the adapter is built from both.
		adapter = new ContactsAdapter(getActivity(), queryBuilder, pickMode,
				R.layout.contacts_list_row);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		addButton = (FloatingActionButton) view.findViewById(R.id.contacts_add_fab);
		if (pickMode == ContactPickMode.NORMAL) {
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new AddContactClickListener(this));
		} else
			addButton.setVisibility(View.GONE);
		
		// The title is picked by mode ordinal; any ordinal other than 6, 8 or 2 gets the general
		// contacts title.
		switch (pickMode.ordinal()) {
		case 6:
			setTitle(R.string.tell_who_invites_you);
			break;
		case 8:
			setTitle(R.string.more_tell_friends);
			break;
		case 2:
			setTitle(R.string.vippie_share);
			break;
		default:
			setTitle(R.string.contacts_title);
		}
		permissionNotAllowedLayout = (RelativeLayout) view.findViewById(R.id.not_allowed_access);
		contactsLayout = (RelativeLayout) view.findViewById(R.id.contacts_list);
		RelativeLayout allowAccessContactsButton = (RelativeLayout) view.findViewById(R.id.allow_access_contacts_button);
		allowAccessContactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With both permissions granted, it restarts the app only when the account has no
				// non-empty sync-finished value. It writes that key first, then launches the
				// package's launch intent with CLEAR_TOP and finishes this activity. Without
				// permissions, it asks for them under request code 99.
				String[] contactPermissions = {"android.permission.WRITE_CONTACTS", "android.permission.READ_CONTACTS"};
				if(EasyPermissions.hasPermissions(getActivity(), contactPermissions)) {
					Account account = AccountAuthenticator.getAccount(getActivity());
					AccountManager mAccountManager = AccountManager.get(getActivity());
					String contactsFinishedSyncSetting = mAccountManager.getUserData(account, "com.callmama.rcs.CONTACTS_FINISHED_SYNC");
					if (TextUtils.isEmpty(contactsFinishedSyncSetting)) {
						mAccountManager.setUserData(AccountAuthenticator.getAccount(getActivity()), "com.callmama.rcs.CONTACTS_FINISHED_SYNC", "");
						Intent i = getActivity().getPackageManager().getLaunchIntentForPackage( getActivity().getPackageName() );
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						getActivity().finish();
					}
				} else {
					EasyPermissions.requestPermissions(getActivity(), "We require Contact Permission.", 99, contactPermissions);
				}
			}
		});
		// The list needs both READ and WRITE contact permissions; if either is missing, only the
		// permission panel is made visible.
		if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
				androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
		) {
			contactsLayout.setVisibility(View.VISIBLE);
		} else {
			permissionNotAllowedLayout.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In multi-number pick mode a click toggles the id in selectedIds instead of running the
		// base click, and an activity implementing SelectionListener is told after each toggle.
		if(pickMode==ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER){
			if(selectedIds.contains(id)){
				selectedIds.remove(id);
			}else{
				selectedIds.add(id);
			}
			
			if(getActivity() instanceof SelectionListener){
				((SelectionListener) getActivity()).onSelectionChanged();
			}
		}else{
			super.onItemClick(parent, view, position, id);
		}
	}


	@Override
	public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
		super.onCursorLoaded(loader, (Cursor) data);
		// Restore selected ids
		
		if(pickMode==ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER && !selectedIds.isEmpty()){
			// A reload replaces the rows, so checks are applied again by id. For example, with
			// selectedIds {5} and id 5 now at position 2, row 2 is checked.
			for(int i=0; i<adapter.getCount(); i++){
				if(selectedIds.contains(adapter.getItemId(i))){
					getListView().setItemChecked(i, true);
				}
			}
		}
	}

	@Override
	public void onResume() {

	    Log.e("TESTY", "onResume w contactlist");

		super.onResume();

    }

	@Override
	public void onStart() {
		super.onStart();
		// The context menu on rows is offered only in NORMAL mode, the same mode that shows the
		// add button.
		if(pickMode == ContactPickMode.NORMAL){
			registerForContextMenu(getListView());
		}
	}

	/**
	 * Both views are null-checked because they exist only after onCreateView; calls made before
	 * then change nothing.
	 */
	public void setContactsVisible(boolean visible) {
		if(visible) {
			if (contactsLayout != null) {
				contactsLayout.setVisibility(View.VISIBLE);
			}
			if (permissionNotAllowedLayout != null) {
				permissionNotAllowedLayout.setVisibility(View.GONE);
			}
		} else {
			if (contactsLayout != null) {
				contactsLayout.setVisibility(View.GONE);
			}
			if (permissionNotAllowedLayout != null) {
				permissionNotAllowedLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
