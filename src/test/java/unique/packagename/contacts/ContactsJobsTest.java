package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.contact.info.ContactInfoFragment;
import app.contact.info.FoundUserInfoFragment;
import app.contacts.vcard.ContactIdentity;
import app.contacts.vcard.ContactIdentityScribe;
import app.core.http.BlockAction;
import app.profile.ContactInfo;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.profiles.PrefKeyProvider;
import app.profiles.ProfilesFragment;
import app.search.SearchContactFragment;
import backend.Account;
import common.http.HttpRequestSender;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.block.BlockListActivity;
import unique.packagename.codec.Codec;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.MyProfileEntry;
import unique.packagename.home.HomeFixture;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.settings.profile.SettingsProfileActivity;

/**
 * The contacts area's jobs against the backend stand-in, with a signed-in account: the user search of the add-contact
 * screen, the page of a number that is no contact, the block list, the own avatar, the profile upload and download,
 * another user's details, the settings profiles, and the contact identity a shared vCard carries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class ContactsJobsTest {

	private HomeFixture fixture;
	private Application app;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	private Account otherUser(String number, String firstName) {
		synchronized (fixture.state) {
			Account other = fixture.state.createAccount(number, "other-pass", number, firstName + " Tester");
			other.firstName = firstName;
			other.lastName = "Tester";
			other.sharePhone = true;
			return other;
		}
	}

	@Test
	public void searchTabFindsUser() throws Exception {
		otherUser("447700900555", "Alice");
		AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
		SearchContactFragment search = null;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SearchContactFragment) {
				search = (SearchContactFragment) fragment;
			}
		}
		assertNotNull("the search tab is not shown", search);
		search.searchBox.setText("alice");
		search.searchButton.performClick();
		final SearchContactFragment tab = search;
		assertTrue("nothing found: " + fixture.backendLog,
				HomeFixture.waitFor(() -> tab.resultsAdapter.getCount() > 0, 10000));
		assertEquals("447700900555", tab.resultsAdapter.users.get(0).login);
		assertEquals("+447700900555", tab.resultsAdapter.users.get(0).phoneNumber);

		// a tap on the user opens the user's page, with the panel that saves the user as a contact
		tab.resultsList.performItemClick(null, 0, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		ContactInfoActivity page = Robolectric.buildActivity(ContactInfoActivity.class, opened).setup().get();
		assertEquals(View.VISIBLE, ((ContactInfoFragment) page.contentFragment).savePanel.getVisibility());

		// a user who hides the number gets the found-user page, titled with the name
		synchronized (fixture.state) {
			otherUser("447700900556", "Bob").sharePhone = false;
		}
		tab.searchBox.setText("bob");
		tab.searchButton.performClick();
		assertTrue(HomeFixture.waitFor(() -> tab.resultsAdapter.getCount() > 0
				&& "447700900556".equals(tab.resultsAdapter.users.get(0).login), 10000));
		tab.resultsList.performItemClick(null, 0, 0);
		ContactInfoActivity hidden = Robolectric.buildActivity(ContactInfoActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Bob Tester", ((FoundUserInfoFragment) hidden.contentFragment).headerView.titleText.getText().toString());
	}

	@Test
	public void leavingTheSearchScreenEndsItsSearchThread() throws Exception {
		ActivityController<AddContactActivity> controller = Robolectric.buildActivity(AddContactActivity.class).setup();
		SearchContactFragment search = null;
		for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SearchContactFragment) {
				search = (SearchContactFragment) fragment;
			}
		}
		assertNotNull("the search tab is not shown", search);
		Thread searchThread = search.searcher.handler.getLooper().getThread();
		assertTrue(searchThread.isAlive());

		// the user leaves the add-contact screen: its views are destroyed with it
		controller.pause().stop().destroy();
		searchThread.join(5000);
		assertFalse("the search looper thread outlives the screen", searchThread.isAlive());
	}

	@Test
	public void numberThatIsNoContactHasItsPage() throws Exception {
		Intent intent = new Intent(app, ContactInfoActivity.class);
		intent.putExtra(ContactInfoActivity.EXTRA_NOT_A_CONTACT_NUMBER, "+447700900777");
		ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
		ContactInfoFragment page = (ContactInfoFragment) activity.contentFragment;
		assertEquals(-1L, page.contact.id);
		assertEquals("+447700900777", page.collapseActionBar.titleText.getText().toString());
		// the header shows the number; the fragment gives the toolbar no title of its own
		assertEquals("", activity.getSupportActionBar().getTitle().toString());
		assertEquals(1, page.numbersList.getChildCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void blockListBlocksAndUnblocks() throws Exception {
		BlockListActivity activity = Robolectric.buildActivity(BlockListActivity.class).create().get();
		HttpActionResponse blocked = HttpRequestSender.execute(activity, new BlockAction(true, "447700900888"));
		assertEquals(HttpActionResponse.Status.OK, blocked.getStatus());

		List<?> list = BlockListActivity.fetchBlockList(activity);
		assertEquals(1, list.size());
		assertEquals("447700900888", list.get(0));
		assertTrue(new File(activity.getFilesDir(), "vblocklist").exists());

		HttpRequestSender.execute(activity, new BlockAction(false, "447700900888"));
		assertTrue(BlockListActivity.fetchBlockList(activity).isEmpty());
	}

	@Test
	public void ownAvatarIsUploadedAndFetched() throws Exception {
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		final AvatarManager avatars = AvatarManager.getInstance();
		avatars.uploadAvatar(picture);
		assertTrue("the avatar was not kept by the server", HomeFixture.waitFor(
				() -> avatars.fetchAvatar(HomeFixture.LOGIN, 0, 0, AvatarManager.AvatarType.FULL_SIZE), 10000));
		assertTrue(new File(AvatarManager.getAvatarPath(HomeFixture.LOGIN)).exists());
	}

	@Test
	public void profileIsUploadedAndDownloaded() throws Exception {
		ContactInfo profile = ProfileRepository.getCurrentProfile();
		ProfileEditor editor = (ProfileEditor) profile.getEditor();
		editor.editor.putString(MyProfileEntry.FIRST_NAME.name(), "Ann");
		editor.setLastName("Lee");
		editor.editor.putString(MyProfileEntry.CITY.name(), "Leeds");
		final AtomicReference<String> result = new AtomicReference<>();
		ProfileRepository.ProfileCallback callback = new ProfileRepository.ProfileCallback() {
			@Override
			public void onSuccess(ContactInfo info) {
				result.set("ok");
			}

			@Override
			public void onFailure() {
				result.set("failed");
			}
		};
		editor.uploadProfile(app, callback);
		assertTrue(HomeFixture.waitFor(() -> result.get() != null, 10000));
		assertEquals("ok", result.get());
		Account me = fixture.state.findByLogin(HomeFixture.LOGIN);
		assertEquals("Ann", me.firstName);
		assertEquals("Leeds", me.city);

		synchronized (fixture.state) {
			me.city = "York";
		}
		result.set(null);
		ProfileRepository.loadProfile(app, null, null, callback, true);
		assertTrue(HomeFixture.waitFor(() -> result.get() != null, 10000));
		assertEquals("York", ProfileRepository.getCurrentProfile().getCity());
	}

	@Test
	public void otherUsersDetailsAreDownloaded() throws Exception {
		Account bob = otherUser("447700900556", "Bob");
		synchronized (fixture.state) {
			bob.city = "York";
		}
		// as the chat options' details row opens it
		Intent intent = new Intent(app, PersonalDetailsActivity.class);
		PersonalDetailsActivity.putLogin(intent, "447700900556");
		PersonalDetailsActivity activity = Robolectric.buildActivity(PersonalDetailsActivity.class, intent).setup().get();
		assertTrue("the details are not shown",
				HomeFixture.waitFor(() -> "Bob".equals(activity.firstNameView.getText().toString()), 10000));
		assertEquals("Tester", activity.lastNameView.getText().toString());
		assertEquals("York", activity.cityView.getText().toString());
	}

	@Test
	public void settingsProfileSwitchLoadsItsCodecs() throws Exception {
		// the profile "work" has G729 switched off
		app.getSharedPreferences("codec_pref_work", 0).edit().putInt(Codec.G729.name(), -1).commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceActivity.Header profiles = null;
		for (PreferenceActivity.Header header : settings.headers) {
			if (header.intent != null
					&& SettingsProfileActivity.class.getName().equals(header.intent.getComponent().getClassName())) {
				profiles = header;
			}
		}
		assertNotNull("no profiles header", profiles);
		settings.onHeaderClick(profiles, settings.headers.indexOf(profiles));
		Intent opened = shadowOf(settings).getNextStartedActivity();
		ActivityController<SettingsProfileActivity> screen = Robolectric.buildActivity(SettingsProfileActivity.class, opened)
				.setup();
		ProfilesFragment page = (ProfilesFragment) screen.get().contentFragment;
		page.profileNameField.setText("work");
		page.addButton.performClick();
		page.getListView().setItemChecked(page.profilesAdapter.getPosition("work"), true);
		screen.pause().stop().destroy();

		assertEquals("work", new PrefKeyProvider().getCurrentProfile(app));
		assertFalse(Codec.G729.mIsEnable);
	}

	@Test
	public void deletingAProfileAboveTheCheckedOneKeepsTheCheckedOne() throws Exception {
		ActivityController<SettingsProfileActivity> screen = Robolectric.buildActivity(SettingsProfileActivity.class)
				.setup();
		ProfilesFragment page = (ProfilesFragment) screen.get().contentFragment;
		for (String name : new String[] { "home", "work" }) {
			page.profileNameField.setText(name);
			page.addButton.performClick();
		}
		page.getListView().setItemChecked(page.profilesAdapter.getPosition("work"), true);
		final int home = page.profilesAdapter.getPosition("home");
		page.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, home, 0);
			}
		});
		screen.pause().stop().destroy();

		assertEquals("work", new PrefKeyProvider().getCurrentProfile(app));
	}

	@Test
	public void sharedCardCarriesContactIdentity() throws Exception {
		VCard card = new VCard();
		card.setFormattedName("Ann Lee");
		ContactIdentity identity = new ContactIdentity();
		identity.contactId = 42;
		identity.login = "447700900321";
		card.addProperty(identity);
		String text = Ezvcard.write(card).register(new ContactIdentityScribe()).go();
		assertTrue(text, text.contains("X-ID:LOGIN=447700900321;CONTACT_ID=42"));

		VCardReader reader = new VCardReader(text);
		reader.registerScribe(new ContactIdentityScribe());
		VCard read = reader.readNext();
		reader.close();
		ContactIdentity back = read.getProperty(ContactIdentity.class);
		assertEquals(42L, back.contactId);
		assertEquals("447700900321", back.login);
		assertEquals("Ann Lee", read.getFormattedName().getValue());
	}
}
