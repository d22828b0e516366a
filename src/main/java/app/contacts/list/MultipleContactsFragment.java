/*
 * Multiple-choice contact picker that tracks checked contact ids in a set and hands the chosen
 * contacts back when the invite area is tapped. Ids passed in the activity intent are excluded
 * from the query before the adapter is built. Clicks copy each row's checked state into the set,
 * and each finished load re-checks rows by id. The result goes to a ContactsPickedListener
 * activity if there is one, or else back as an activity result.
 */
package app.contacts.list;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;

import app.contact.info.ContactRepository;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import util.StringUtils;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

public class MultipleContactsFragment extends ContactsBaseFragment {

	public interface ContactsPickedListener {
		void onContactsPicked(ArrayList<Contact> contacts);
	}
	
	public Set<Long> selectedIds = new HashSet<>();
	
	public static MultipleContactsFragment newInstance(ContactsFilter filter,
			ContactPickMode mode) {
		MultipleContactsFragment instance = new MultipleContactsFragment();

		Bundle arg = new Bundle();
		arg.putInt("type", filter.ordinal());
		arg.putInt("mode", mode.ordinal());
		instance.setArguments(arg);

		return instance;
	}

	@Override
	public int getLayoutId() {
		return R.layout.contact_multiple_choice_fragment;
	}

	@Override
	public ContactsQueryBuilder createQueryBuilder() {
		return new ContactsQueryBuilder(getActivity());
	}

	@Override
	public void onQueryChanged(String query) {
		if(isAdded()){
			queryBuilder.searchQuery = TextUtils.isEmpty(query) ? null : query;
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getActivity().getIntent();
		// Excluded ids must be in the builder before any load starts, so they are set before the
		// adapter is created.
		if(i!=null && i.hasExtra("contacts")){
			queryBuilder.excludedIds = i.getStringArrayExtra("contacts");
		}
		adapter = new ContactsAdapter(getActivity(), queryBuilder, pickMode,
				R.layout.contacts_multiple_choice_row);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The bottom bar from the shared layout is hidden here.
		v.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		v.findViewById(R.id.contacts_invite_container).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Contacts are fetched by id from the contact repository in set order, so the
				// returned list has no fixed order.
				ArrayList<Contact> contacts = new ArrayList<Contact>(selectedIds.size());
				for(Long id : selectedIds){
					Contact c = ((ContactRepository) StringUtils.contactSource).getContact(id);
					contacts.add(c);
				}
				
				String sb = "selected contacts:" + contacts;
				
				// An activity implementing ContactsPickedListener keeps running and gets the list
				// directly. Any other activity gets RESULT_OK with the list under
				// "key_multiple_contacts_picked" and is finished.
				if (getActivity() instanceof ContactsPickedListener) {
					((ContactsPickedListener)getActivity()).onContactsPicked(contacts);
				} else{					
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra(
							"key_multiple_contacts_picked", contacts);
					getActivity().setResult(Activity.RESULT_OK, intent);
					
					getActivity().finish();
				}
			}
		});
		setTitle(R.string.contacts_invite_title);
		return v;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's state after the click decides membership; rows that are not Checkable never
		// change the set.
		if(view instanceof Checkable){
			if(((Checkable)view).isChecked()) selectedIds.add(id);
			else selectedIds.remove(id);
		}
	}
	
	@Override
	public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
		super.onCursorLoaded(loader, (Cursor) data);
		// Restore selected ids
		if(!selectedIds.isEmpty()){
			// The load replaces rows and positions can shift, so checked state is applied again
			// from the stored ids.
			for(int i=0; i<adapter.getCount(); i++){
				if(selectedIds.contains(adapter.getItemId(i))){
					getListView().setItemChecked(i, true);
				}
			}
		}
	}
}
