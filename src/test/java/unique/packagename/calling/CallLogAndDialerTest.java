package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.calllog.CallsLogInfoActivity;
import app.calllog.CallsLogInfoFragment;
import app.calllog.ContactCallsLogInfoFragment;
import app.core.features.AppComponent;
import app.rates.HttpRateChecker;
import app.ui.calllog.CallLogFragment;
import backend.Money;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.contacts.AddressBook;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.home.HomeFixture;

/**
 * The call-log tab over the events provider (a logged call is listed, its row opens the details screen; a contact's
 * call opens the contact's details, where the contact is starred), and the dialer: a network-only number goes to the
 * system dialer, another number to the call screen, with its rate shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class CallLogAndDialerTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		// the call sounds (ringback, ringtone, end beep, dialpad tones) play as media of one second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		fixture = new HomeFixture().start().signIn();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void loggedCallIsListedAndOpensItsDetails() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CallEventData call = new CallEventData();
		call.number = "447700900777";
		call.name = "Logged Caller";
		call.direction = EventData.DIRECTION_INCOMING;
		call.subtype = 1;
		call.timestamp = System.currentTimeMillis();
		call.setValue("data1", "0");

		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		CallLogFragment fragment = new CallLogFragment();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = fragment.listView;
		// the call is logged while the tab is open: the provider's change notice reloads the list
		assertTrue("list not loaded", HomeFixture.waitFor(() -> fragment.adapter.getCursor() != null, 5000));
		assertNotNull(call.save(app, true));
		assertTrue("call not listed", HomeFixture.waitFor(() -> list.getAdapter().getCount() == 1, 5000));

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Logged Caller", ((TextView) row.findViewById(R.id.call_log_row_name)).getText().toString());
		assertEquals(app.getString(R.string.calls_log_missed),
				((TextView) row.findViewById(R.id.call_log_row_details)).getText().toString());

		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		Intent details = HomeFixture.nextStartedActivity(2000);
		assertEquals(CallsLogInfoActivity.class.getName(), details.getComponent().getClassName());
		ActivityController<CallsLogInfoActivity> info = Robolectric.buildActivity(CallsLogInfoActivity.class, details).setup();
		CallsLogInfoFragment infoFragment = (CallsLogInfoFragment) info.get().contentFragment;
		assertEquals("Logged Caller", infoFragment.nameView.getText().toString());
	}

	@Test
	public void contactsCallOpensTheContactsDetailsWhereItIsStarred() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		ContentResolver resolver = app.getContentResolver();
		ContentValues raw = new ContentValues();
		raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
		long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Carol Contact");
		resolver.insert(ContactsContract.Data.CONTENT_URI, name);
		// the contacts sync's free-call row: the contact is an app user
		ContentValues freeCall = new ContentValues();
		freeCall.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		freeCall.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.callmama.rcs.phone");
		freeCall.put(ContactsContract.Data.DATA3, "447700900888");
		freeCall.put(ContactsContract.Data.DATA4, "+447700900888");
		resolver.insert(ContactsContract.Data.CONTENT_URI, freeCall);
		CallEventData call = new CallEventData();
		call.number = "+447700900888";
		call.direction = EventData.DIRECTION_OUTGOING;
		call.timestamp = System.currentTimeMillis();
		call.setValue("data1", "42");
		assertNotNull(call.save(app, true));

		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		CallLogFragment fragment = new CallLogFragment();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = fragment.listView;
		assertTrue("call not listed", HomeFixture.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent details = HomeFixture.nextStartedActivity(2000);
		ActivityController<CallsLogInfoActivity> info = Robolectric.buildActivity(CallsLogInfoActivity.class, details).setup();
		ContactCallsLogInfoFragment infoFragment = (ContactCallsLogInfoFragment) info.get().contentFragment;
		assertEquals("Carol Contact", infoFragment.nameView.getText().toString());

		shadowOf(info.get()).clickMenuItem(R.id.action_contact_favorite);
		try (Cursor contact = resolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.STARRED }, null, null, null)) {
			assertTrue(contact.moveToFirst());
			assertEquals(1, contact.getInt(0));
		}
	}

	@Test
	public void callOfAContactDeletedSinceOpensItsDetails() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		CallEventData call = new CallEventData();
		call.number = "+447700900888";
		call.name = "Gone Contact";
		call.direction = EventData.DIRECTION_OUTGOING;
		call.timestamp = System.currentTimeMillis();
		call.setValue("data1", "42");
		assertNotNull(call.save(app, true));

		// the call names a contact id that the address book no longer holds
		ActivityController<CallsLogInfoActivity> info = Robolectric.buildActivity(CallsLogInfoActivity.class,
				CallsLogInfoActivity.createIntent(app, call, 4242L)).setup();
		ContactCallsLogInfoFragment infoFragment = (ContactCallsLogInfoFragment) info.get().contentFragment;
		assertEquals("Gone Contact", infoFragment.nameView.getText().toString());
		assertFalse(shadowOf(info.get()).getOptionsMenu().findItem(R.id.action_contact_favorite).isVisible());
	}

	@Test
	public void closedCallDetailsNoLongerListenForRates() {
		Application app = RuntimeEnvironment.getApplication();
		CallEventData call = new CallEventData();
		call.number = "447700900777";
		call.name = "Logged Caller";
		call.direction = EventData.DIRECTION_INCOMING;
		call.timestamp = System.currentTimeMillis();
		call.setValue("data1", "0");
		assertNotNull(call.save(app, true));
		HttpRateChecker rates = (HttpRateChecker) AppComponent.getInstance().rateChecker;

		ActivityController<CallsLogInfoActivity> info = Robolectric.buildActivity(CallsLogInfoActivity.class,
				CallsLogInfoActivity.createIntent(app, call, 0L)).setup();
		CallsLogInfoFragment infoFragment = (CallsLogInfoFragment) info.get().contentFragment;
		assertTrue(rates.listeners.contains(infoFragment));
		// the user leaves the screen
		info.pause().stop().destroy();
		assertFalse("closed screen still listens for rates", rates.listeners.contains(infoFragment));
	}

	private static void press(View button) {
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0));
	}

	@Test
	public void dialerSendsNetworkNumbersToTheSystemDialerAndOthersToTheCallScreen() throws Exception {
		ActivityController<DialerFragmentActivity> controller = Robolectric.buildActivity(DialerFragmentActivity.class).setup();
		DialerFragmentActivity activity = controller.get();
		Dialpad dialpad = (Dialpad) activity.findViewById(R.id.dialer_dialpad);
		assertNotNull(dialpad);

		press(dialpad.findViewById(R.id.dialpad_btn_1));
		press(dialpad.findViewById(R.id.dialpad_btn_1));
		press(dialpad.findViewById(R.id.dialpad_btn_2));
		assertEquals("112", dialpad.getNumber());
		press(dialpad.findViewById(R.id.dialpad_btn_dialer_call));
		Intent system = HomeFixture.nextStartedActivity(2000);
		assertEquals(Intent.ACTION_DIAL, system.getAction());
		assertEquals("tel:112", system.getData().toString());

		fixture.state.money.addRate(new Money.Rate("GB", "44", "United Kingdom", new BigDecimal("0.01"), null));
		dialpad.setNumber("00447700900555");
		press(dialpad.findViewById(R.id.dialpad_btn_dialer_call));
		Intent call = HomeFixture.nextStartedActivity(2000);
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		SipUri uri = call.getParcelableExtra(CallActivity.EXTRA_CALL_URI);
		// the "00" prefix is the international one: the number is dialled as +44...
		assertEquals("+447700900555", uri.getUser());
		// the rate of the number dialed, from the backend's rates
		assertTrue("no rate shown", HomeFixture.waitFor(() -> dialpad.getCallMode().endsWith(" - United Kingdom"), 10000));
		assertTrue(dialpad.getCallMode().contains("0.01"));
	}

	@Test
	public void dialerCountryFollowsTheNumberAndAPickedCountryRewritesIt() throws Exception {
		fixture.state.money.addRate(new Money.Rate("DE", "49", "Germany", new BigDecimal("0.02"), null));
		fixture.state.money.addRate(new Money.Rate("ES", "34", "Spain", new BigDecimal("0.03"), null));
		DialerFragmentActivity activity = Robolectric.buildActivity(DialerFragmentActivity.class).setup().get();
		Dialpad dialpad = (Dialpad) activity.findViewById(R.id.dialer_dialpad);
		Spinner countries = (Spinner) activity.findViewById(R.id.country_spinner);
		dialpad.setNumber("+4915112345678");
		assertTrue("country not Germany", HomeFixture.waitFor(() -> countries.getSelectedItem().toString().endsWith("[de]"), 5000));

		// picking Spain puts its code before the national number, and the rate follows
		int spain = 0;
		while (!countries.getItemAtPosition(spain).toString().endsWith("[es]")) {
			spain++;
		}
		countries.setSelection(spain);
		assertTrue("number not rewritten: " + dialpad.getNumber(), HomeFixture.waitFor(() -> dialpad.getNumber().equals("+3415112345678"), 5000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue("no rate of Spain: " + dialpad.getCallMode(), HomeFixture.waitFor(() -> dialpad.getCallMode().endsWith(" - Spain"), 10000));
		assertEquals(spain, countries.getSelectedItemPosition());
	}
}
