package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callmama.rcs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.time.Duration;

import app.account.AccountAuthenticator;
import app.contact.info.ContactInfoFragment;
import app.contact.info.FoundUserInfoFragment;
import app.contact.service.ContactObserver;
import app.contact.service.ContactWatchService;
import app.chatoptions.MuteDialogFragment;
import app.contactdetails.ContactDetailsFragment;
import app.contacts.list.ContactListFragment;
import app.core.features.did.DidRepository;
import app.core.features.policies.PoliciesTable;
import app.profile.ProfileRepository;
import app.settings.callbacks.AppSettings;
import backend.Money;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.block.BlockListActivity;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.search.FoundUser;
import unique.packagename.home.HomeFixture;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * The contacts area's screens as the app opens them, against the backend stand-in and {@link AddressBook}: the own
 * profile from the drawer, the badge of a contact from its avatar in the contacts tab, a found user added to an
 * existing contact through the system picker, the caller-ID number from the settings, and the contact watcher that
 * runs while the app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class ContactScreensTest {

	private HomeFixture fixture;
	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		// a fresh process's profile cache (the tests of this class share the static one)
		ProfileRepository.profiles.clear();
		fixture = new HomeFixture().start().signIn();
		VippieApplication.forceBackground = false;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		resolver = app.getContentResolver();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void myProfileFromTheDrawerSetsNamePhotoUsernameAndUploads() throws Exception {
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		HomeFixture.waitFor(() -> false, 100);
		ViewGroup menu = (ViewGroup) tabs.findViewById(R.id.main_menu);
		View profileEntry = null;
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView label = (TextView) menu.getChildAt(i).findViewById(R.id.main_menu_entry_label);
			if (tabs.getString(R.string.more_my_profile).equals(label.getText().toString())) {
				profileEntry = menu.getChildAt(i).findViewById(R.id.main_menu_entry);
			}
		}
		assertNotNull("no My profile entry in the drawer", profileEntry);
		// the drawer has fetched the profile (an account without a user name yet)
		assertTrue(HomeFixture.waitFor(() -> ProfileRepository.getCurrentProfile().isFetched(), 10000));
		profileEntry.performClick();
		Intent opened = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(MyProfileActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<MyProfileActivity> screen = Robolectric.buildActivity(MyProfileActivity.class, opened).setup();
		MyProfileActivity profile = screen.get();

		// the name
		profile.nameView.performClick();
		AlertDialog nameForm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) nameForm.findViewById(R.id.my_profile_first_name)).setText("Ann");
		((EditText) nameForm.findViewById(R.id.my_profile_last_name)).setText("Lee");
		nameForm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann Lee", profile.nameView.getText().toString());

		// the photo, picked from the gallery, goes to /avatar.ashx
		profile.avatarView.performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(MyProfileActivity.REQUEST_PHOTO, chooser.requestCode);
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File png = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue("the photo was not uploaded: " + fixture.backendLog,
				HomeFixture.waitFor(() -> fixture.logged("/avatar.ashx {} -> 200 200"), 10000));

		// a user name already taken keeps the form open with its error; a free one is set
		synchronized (fixture.state) {
			fixture.state.createAccount("447700900556", "other-pass", "447700900556", "Bob Tester").username = "bobby";
		}
		profile.usernameView.performClick();
		profile.formHolder.usernameField.setText("bobby");
		profile.formHolder.dialog.findViewById(R.id.my_profile_username_submit).performClick();
		assertTrue(HomeFixture.waitFor(() -> profile.formHolder.inputLayout.getError() != null, 10000));
		assertTrue(profile.formHolder.dialog.isShowing());
		profile.formHolder.usernameField.setText("annlee");
		profile.formHolder.dialog.findViewById(R.id.my_profile_username_submit).performClick();
		assertTrue(HomeFixture.waitFor(() -> "annlee".equals(profile.usernameView.getText().toString()), 10000));
		assertFalse(profile.formHolder.dialog.isShowing());

		// the number is shown to others; closing the screen uploads the profile
		profile.shareOnView.performClick();
		profile.finish();
		screen.pause();
		backend.Account me = fixture.state.findByLogin(HomeFixture.LOGIN);
		assertTrue("the profile was not uploaded: " + fixture.backendLog, HomeFixture.waitFor(() -> {
			synchronized (fixture.state) {
				return "Ann".equals(me.firstName) && me.sharePhone;
			}
		}, 10000));
		assertEquals("Lee", me.lastName);
		assertEquals("annlee", me.username);
	}

	/** Alice Smith in the address book, joined with the app's raw contact and its free-call row: an app user. */
	private long appUserAlice() {
		Account me = AccountAuthenticator.getAccount(app);
		long alice = AddressBook.addContact(resolver, "ann@example.com", "com.google", "Alice Smith", "+447700900555");
		long aliceOurs = AddressBook.addContact(resolver, me.name, me.type, "Alice Smith", "+447700900555");
		ContentValues freeCall = new ContentValues();
		freeCall.put(ContactsContract.Data.RAW_CONTACT_ID, aliceOurs);
		freeCall.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.callmama.rcs.phone");
		freeCall.put(ContactsContract.Data.DATA3, "447700900555");
		freeCall.put(ContactsContract.Data.DATA4, "+447700900555");
		resolver.insert(ContactsContract.Data.CONTENT_URI, freeCall);
		AddressBook.join(alice, aliceOurs);
		return alice;
	}

	@Test
	public void avatarTapInTheContactsTabOpensTheBadge() throws Exception {
		long alice = appUserAlice();
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		final ContactListFragment tab = tabs.contactsFragment;
		assertTrue("the contacts tab lists no app user",
				HomeFixture.waitFor(() -> tab.adapter.getCursor() != null && tab.adapter.getCount() == 1, 10000));

		tab.adapter.getView(0, null, tab.getListView()).findViewById(R.id.avatar_image).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactBadgeFragmentActivity.class.getName(), opened.getComponent().getClassName());
		ContactBadgeFragmentActivity badge = Robolectric.buildActivity(ContactBadgeFragmentActivity.class, opened)
				.setup().get();
		ContactDetailsFragment details = (ContactDetailsFragment) badge.getSupportFragmentManager()
				.findFragmentById(R.id.frame);
		assertEquals("Alice Smith", details.nameView.getText().toString());
		// chat, call, video call, and the contact's page
		assertEquals(4, details.actionsLayout.getChildCount());

		details.actionsLayout.getChildAt(3).performClick();
		Intent page = shadowOf(badge).getNextStartedActivity();
		assertEquals(ContactInfoActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(AddressBook.contactOf(alice), page.getLongExtra("EXTRA_CONTACT_ID", -1L));
	}

	@Test
	public void appUsersPageShowsTheChatOptionsThatMuteBlockAndOpenDetails() throws Exception {
		long alice = appUserAlice();
		ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class,
				ContactInfoActivity.intentForContactId(app, AddressBook.contactOf(alice))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PolicyOptionsChatFragment options = (PolicyOptionsChatFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_policy_fragment);
		assertNotNull("no chat options on an app user's page", options);
		assertTrue(options.getView().isShown());

		// mute for 8 hours
		options.muteSwitch.setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		androidx.appcompat.app.AlertDialog mute = (androidx.appcompat.app.AlertDialog) ((MuteDialogFragment) options
				.getChildFragmentManager().findFragmentByTag("MUTE_DIALOG_TAG")).getDialog();
		((ListView) mute.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		mute.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new PoliciesTable().getPolicy("447700900555", 0).isMuted());

		// block, sent to the server; the block list shows the number once with its "+"
		options.blockCheckBox.setChecked(true);
		options.getView().findViewById(R.id.chat_options_block_save).performClick();
		assertTrue("not blocked: " + fixture.backendLog,
				HomeFixture.waitFor(() -> fixture.logged("a=add, n=+447700900555"), 10000));
		BlockListActivity blockList = Robolectric.buildActivity(BlockListActivity.class).setup().get();
		assertTrue(HomeFixture.waitFor(() -> blockList.adapter != null && blockList.adapter.getCount() == 1, 10000));
		View row = blockList.adapter.getView(0, null, blockList.listView);
		assertEquals("+447700900555", ((TextView) row.findViewById(R.id.row_number)).getText().toString());

		// the contact's details
		options.getView().findViewById(R.id.chat_options_details).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonalDetailsActivity.class.getName(), details.getComponent().getClassName());
	}

	@Test
	public void foundUserIsAddedToAnExistingContactThroughTheSystemPicker() throws Exception {
		FoundUser user = new FoundUser(new org.json.JSONObject(
				"{\"l\":\"447700900555\",\"fn\":\"Alice\",\"ln\":\"Smith\",\"em\":\"\",\"un\":\"\",\"os\":\"\","
						+ "\"pn\":\"447700900555\",\"co\":\"GB\",\"ci\":\"\",\"ts\":\"\",\"fe\":\"0\"}"));
		ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class,
				ContactInfoActivity.intentForFoundUser(app, user)).setup().get();
		ContactInfoFragment page = (ContactInfoFragment) activity.contentFragment;
		page.addExistingPanel.performClick();

		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		long contactId = AddressBook.contactOf(AddressBook.addContact(resolver, "ann@example.com", "com.google", "Alice", "+447700900999"));
		Uri picked = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		// the system editor opens the picked contact with the found user's number to add
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
		assertEquals(picked, edit.intent.getData());
		assertEquals("+447700900555", edit.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().setData(picked));

		Account me = AccountAuthenticator.getAccount(app);
		assertTrue("the edited contact's numbers are not synced",
				ShadowContentResolver.getStatus(me, ContactsContract.AUTHORITY).syncRequests > 0);
	}

	@Test
	public void foundUserWithoutANameIsTitledByTheirLogin() throws Exception {
		// the user hides the number, so the found user's own screen shows them
		FoundUser user = new FoundUser(new org.json.JSONObject(
				"{\"l\":\"quietuser\",\"fn\":\"\",\"ln\":\"\",\"em\":\"\",\"un\":\"\",\"os\":\"\","
						+ "\"pn\":\"\",\"co\":\"GB\",\"ci\":\"\",\"ts\":\"\",\"fe\":\"0\"}"));
		ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class,
				ContactInfoActivity.intentForFoundUser(app, user)).setup().get();
		FoundUserInfoFragment page = (FoundUserInfoFragment) activity.contentFragment;
		assertEquals("quietuser", page.headerView.titleText.getText().toString());
	}

	@Test
	public void callerIdNumberIsChosenFromTheSettings() throws Exception {
		fixture.state.money.addDidArea(new Money.DidArea("gb-ldn", "GB", "United Kingdom", "London", "44203",
				new BigDecimal("1.00"), new BigDecimal("2.00")));
		synchronized (fixture.state) {
			fixture.state.findByLogin(HomeFixture.LOGIN).balance = new BigDecimal("10.00");
		}
		// the number the account was registered with, and one bought as the numbers screen buys it
		AppSettings.getInstance().setRegPhoneNumber(HomeFixture.LOGIN);
		String bought = new DidRepository().order("gb-ldn", 1);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceActivity.Header callerId = null;
		for (PreferenceActivity.Header header : settings.headers) {
			if (header.id == R.id.headerSettingsCallerId) {
				callerId = header;
			}
		}
		assertNotNull("no caller-ID header", callerId);
		settings.onHeaderClick(callerId, settings.headers.indexOf(callerId));
		ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
		UserDidNumberActivity screen = Robolectric.buildActivity(UserDidNumberActivity.class, opened.intent)
				.setup().get();
		assertTrue("the bought number is not offered", HomeFixture.waitFor(() -> screen.buttons != null
				&& screen.buttons.stream().anyMatch(b -> bought.contains(b.getText().toString())), 10000));
		// the registered number is checked, as it is the one in use
		assertTrue(screen.buttons.get(screen.checkedIndex).isChecked());
		assertEquals(HomeFixture.LOGIN, screen.buttons.get(screen.checkedIndex).getText().toString());

		UserDidNumberActivity.DidNumberButton did = screen.buttons.stream()
				.filter(b -> bought.contains(b.getText().toString())).findFirst().get();
		did.performClick();
		assertTrue(screen.isFinishing());
		shadowOf(settings).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(did.getText().toString(), AppSettings.getInstance().getDisplayNumber());
	}

	@Test
	public void contactWatcherMarksChangesWhileInTheBackground() throws Exception {
		// the app's last screen is left: the app goes to the background after the delay it gives other screens
		ActivityController<AddContactActivity> screen = Robolectric.buildActivity(AddContactActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent started = null;
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (ContactWatchService.class.getName().equals(next.getComponent().getClassName())) {
				started = next;
			}
		}
		assertNotNull("the watcher is not started in the background", started);
		Robolectric.buildService(ContactWatchService.class, started).create().startCommand(0, 1);
		// the service registers its observer on a thread of its own
		assertTrue("no observer", HomeFixture.waitFor(() -> shadowOf(resolver)
				.getContentObservers(ContactsContract.Contacts.CONTENT_URI).stream()
				.anyMatch(observer -> observer instanceof ContactObserver), 5000));

		AddressBook.addContact(resolver, "ann@example.com", "com.google", "Carol White", "+447700900777");
		// as Android's contacts provider tells its observers after a write
		resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		assertTrue("the change is not marked", HomeFixture.waitFor(() -> PreferenceManager
				.getDefaultSharedPreferences(app).getBoolean("contactChange", false), 10000));
	}
}
