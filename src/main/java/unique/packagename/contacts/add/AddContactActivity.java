/*
 * Hosts a two-page add-contact screen: a search page and a create page, shown in a pager whose
 * swiping is turned off and linked to a tab bar. Tapping the second tab does not switch pages. It
 * opens a contact picker through ContactImporter, which is kept in pendingPicker so that
 * onActivityResult can import the result and then call onContactImported. onStart returns the
 * pager to the search page every time the screen is shown.
 */
package unique.packagename.contacts.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentPagerAdapter;

import com.callmama.rcs.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import app.core.BaseActivity;
import app.core.GroupChatEventListener;
import app.contact.info.actions.ContactImporter;
import app.core.contacts.add.CreateContactFragment;
import app.search.SearchContactFragment;

import unique.packagename.widget.MotorTrackerViewPager;

public class AddContactActivity extends BaseActivity {
	public MotorTrackerViewPager pager;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_contact_activity);
		getSupportActionBar().setElevation(0);

		final TabLayout tabs = findViewById(R.id.add_contact_tabs);
		final TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());

		pager = findViewById(R.id.add_contact_pager);
		pager.setPagingEnabled(false);
		pager.setAdapter(adapter);

		tabs.setupWithViewPager(pager);
		((LinearLayout) tabs.getChildAt(0)).getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPicker(AddContactActivity.this);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// Resets to the search page on every return to the screen, including after coming back
		// from the picker.
		pager.setCurrentItem(0);
	}

	public class TabsAdapter extends FragmentPagerAdapter {
		/**
		 * Titles are kept in the same order as the fragments added in the constructor, so index i
		 * in both describes the same page.
		 */
		public String[] titles = {
				getString(R.string.add_contact_search_tab),
				getString(R.string.add_contact_create_tab), };
		public ArrayList<GroupChatEventListener> fragments = new ArrayList<>();

		public TabsAdapter(@NonNull FragmentManager fm) {
			super(fm);

			fragments.add(new SearchContactFragment());
			fragments.add(new CreateContactFragment());
		}

		@Override
		public Fragment getItem(int position) {
			return (Fragment) fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	public ContactImporter pendingPicker;

	public static void startPicker(@NonNull AddContactActivity activity) {
		final ContactImporter picker = new ContactImporter(null);

		activity.startActivityForResult(picker.createAddIntent(), 11);
		// Stored after the launch; onActivityResult ignores every result while this is null.
		activity.pendingPicker = picker;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		final ContactImporter contactImporter = pendingPicker;
		if (contactImporter == null) return;

		boolean finish = false;
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 11:
				case 12:
					finish = contactImporter.importContact(this, data.getData());
					break;
				// A result for request 10 opens the edit intent for the picked item; its result
				// returns as 12 and is imported like 11.
				case 10:
					startActivityForResult(contactImporter.createEditIntent(data.getData()), 12);
					break;
			}

			// Only a RESULT_OK import that returns true triggers onContactImported; cancelled or
			// failed results do nothing.
			if (finish) {
				contactImporter.onContactImported(this);
			}
		}
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.add_contact_title);
	}
}
