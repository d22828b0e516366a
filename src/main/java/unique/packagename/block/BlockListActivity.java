/*
 * Shows the contacts the server reports as blocked and lets the user unblock them or open a picker
 * to block more. fetchBlockList asks the server for the blocked numbers, parses them and caches
 * the raw reply in a private file. showBlockedContacts turns those numbers into local contacts,
 * stores a new adapter in the shared adapter field and posts the list update to the UI thread.
 * Tapping a row reads that same adapter by position and opens an unblock dialog. unblockContact
 * rewrites the contact's phone label in the local contacts data.
 */
package unique.packagename.block;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import app.core.BaseActivity;
import app.blocklist.BlockListRefresher;
import app.blocklist.BlockListUpdater;
import app.blocklist.BlockedContactsAdapter;
import app.blocklist.UnblockClickListener;
import app.contact.info.ContactRepository;
import contacts.sync.BatchOperation;
import app.contacts.sync.ContactDataBuilder;
import app.core.http.BlockAction;

import androidx.appcompat.app.AlertDialog;
import common.http.HttpRequestSender;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

import util.StringUtils;

/**
 * Blocked contact list
 */
public class BlockListActivity extends BaseActivity {
	public ListView listView;
	public LinearLayout messageLayout;

	/**
	 * Replaced on each call to showBlockedContacts; the item click handler reads its contacts list
	 * by row position.
	 */
	public BlockedContactsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked_list_activity);

		listView = (ListView) findViewById(R.id.list);
		messageLayout = (LinearLayout) findViewById(R.id.message);

		// Asks for the options menu to be rebuilt, which runs onCreateOptionsMenu.
		invalidateOptionsMenu();

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The position indexes adapter.contacts, so it only matches the visible row while
				// the list shows this same adapter.
				Contact c = adapter.contacts.get(position);
				BlockListActivity activity = BlockListActivity.this;
				LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = factory.inflate(R.layout.blocked_contact_dialog, null);
				TextView unblock = (TextView) view.findViewById(R.id.unblock);
				unblock.setText(activity.getString(R.string.block_unblock,
						c.name.toUpperCase()));
				AlertDialog.Builder dialogWarningBuilder = new AlertDialog.Builder(activity);

				// Use the inflated layout as the dialog's custom view
				dialogWarningBuilder.setView(view);
				final AlertDialog warningDialog = dialogWarningBuilder.create();
				// The listener gets the row position and the dialog as well as the contact.
				unblock.setOnClickListener(new UnblockClickListener(activity, c, position, warningDialog));
				warningDialog.show();
			}
		});
	}

	// Reloads the block list in the background
	@Override
	public void onResume() {
		// Reloading on every resume means that returning from PickerContactForBlockActivity picks
		// up a newly blocked contact.
		new Thread(new BlockListRefresher(this)).start();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.blocked_list, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu selections are consumed without any action.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_block_contact:
			Intent intent = new Intent(this, PickerContactForBlockActivity.class);
			this.startActivity(intent);
			break;
		case android.R.id.home:
			this.finish();
			break;
		}
		// Handled items are still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	public static ArrayList fetchBlockList(final BlockListActivity blockListActivity) throws JSONException {
		ArrayList blocked = null;
		IHttpAction action = new BlockAction(true, null);
		HttpActionResponse response =
				HttpRequestSender.execute(blockListActivity, action);

		// Result looks like this: {"in": ["<number>", "<number>"]}
		String contactNumbers = (String) response.getBody();
		JSONObject jsonObject = null;
		JSONArray blockArray = null;
		try {
			// For example, a body of {"in":["111","222"]} gives the list ["111","222"]; a missing
			// "in" key or an unparsable body throws a JSONException, which is rethrown below, so a
			// normal return is never null.
			jsonObject = new JSONObject(contactNumbers);
			blockArray = jsonObject.getJSONArray("in");
			blocked = new ArrayList();
			for (int i = 0; i < blockArray.length(); i++) {
				String number = blockArray.getString(i);
				blocked.add(number);
			}

			FileOutputStream fos = null;
			try {
				// The raw body is cached under "vblocklist"; a failed write is only printed, and
				// the parsed list is still returned.
				fos = blockListActivity.openFileOutput("vblocklist", BlockListActivity.MODE_PRIVATE);
				fos.write(((String) response.getBody()).getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			// Rethrows the original exception unchanged, through the method's throws clause.
			throw sneakyThrow(e);
		}

		return blocked;
	}

	@Override
	public String getScreenTitle() {
		return getResources().getString(R.string.block_list_tittle);
	}

	/**
	 * Shows the blocked contact list
	 */
	public static void showBlockedContacts(final BlockListActivity blockListActivity, final List fo) {
		// Unchecked cast; numbers with no matching local contact are dropped, so the list can have
		// fewer rows than the server reply.
		List<String> s = (List<String>) fo;
		ArrayList<Contact> blocked = new ArrayList<Contact>();
		for (String number : s) {
			Contact contact = ((ContactRepository) StringUtils.contactSource).findContact(number, "", false);
			if (contact != null) {
				blocked.add(contact);
			}
		}

		blockListActivity.adapter = new BlockedContactsAdapter(blockListActivity, blocked);

		// The adapter is built on the calling thread, and only the view update is posted to the UI
		// thread.
		blockListActivity.runOnUiThread(new BlockListUpdater(blockListActivity));
	}

	/**
	 * Updates the local contact data of an unblocked contact
	 */
	public static void unblockContact(final BlockListActivity blockListActivity, final Contact c) {
		BatchOperation batchOperation = new BatchOperation(blockListActivity, blockListActivity.getContentResolver());
		ContactDataBuilder cdb = new ContactDataBuilder(c.id, batchOperation);

		// Passes false here, where PickerContactForBlockActivity passes true after a successful
		// block request.
		cdb.setPhoneLabel(c.getPhone(),
				false, c);
		// The label change is queued in the batch and only applied when it is flushed.
		batchOperation.flush();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast is erased, so the checked throwable leaves undeclared; the
		// RuntimeException return type lets callers write "throw sneakyThrow(e)", but the method
		// never returns.
		throw (T) thrown;
	}
}
