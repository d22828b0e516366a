package unique.packagename.features.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.loader.content.CursorLoader;

import org.json.JSONArray;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;

import com.callmama.rcs.R;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import java.util.LinkedList;

import app.account.AccountAuthenticator;
import app.attachment.events.EventFactoryRegistry;
import app.chat.BaseMessagesFragment;
import app.chat.attachment.LocationEventEntry;
import app.places.LocationJson;
import app.places.PlaceMarker;
import app.places.PlacesFetchTask;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import app.sip.SipManager2;
import backend.ChatHistory;
import backend.Places;
import backend.SipEndpoints;
import events.sync2.EventsSyncAdapter;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.home.HomeFixture;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * The location job as far as it runs without Play services: the chat's attach panel opens the location picker for
 * a result, the picker shows Play services' error dialog and closes when it is dismissed, and the place the picker
 * returns (in the form MapActivity.setResultAndFinish gives it) is stored, sent to the peer and shown as a location
 * row. A location the peer sends is stored as a location too (once, also after the history sync), shown as a location
 * row and found by the chat's locations map. The nearby-places search reaches the backend stand-in through the
 * places_server_url setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class LocationPickerTest {

	private static final String PEER = "447700900888";

	private HomeFixture fixture;
	private Application app;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		fixture.state.createAccount(PEER, "peer-pass", PEER, "Map Peer");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void chosenPlaceIsSentAsLocation() throws Exception {
		PJSIPWrapper.setRegistrar(new SipEndpoints(fixture.state));
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
		MessagesFragmentActivity chatActivity = Robolectric.buildActivity(MessagesFragmentActivity.class,
				MessagesFragmentActivity.createIntent(app, SipUri.fromNumber(PEER), null)).setup().get();
		BaseMessagesFragment chat = (BaseMessagesFragment) chatActivity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);

		// attach -> location
		shadowOf(chatActivity).clickMenuItem(R.id.action_messages_attachment);
		assertTrue("no attach panel", HomeFixture.waitFor(
				() -> chat.actionPickerFragment != null && chat.actionPickerFragment.isVisible(), 5000));
		ViewGroup grid = (ViewGroup) chat.actionPickerFragment.getView();
		String label = app.getString(R.string.attachment_menu_location);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (label.contentEquals(((TextView) grid.getChildAt(i)).getText())) {
				grid.getChildAt(i).performClick();
			}
		}
		ShadowActivity.IntentForResult picker = shadowOf(chatActivity).getNextStartedActivityForResult();
		assertNotNull("no picker started", picker);
		assertEquals(MapActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertTrue(picker.intent.getBooleanExtra("intent_markers", false));

		// without Play services the picker shows the error dialog and closes once it is dismissed
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MapActivity map = Robolectric.buildActivity(MapActivity.class, picker.intent).setup().get();
		Dialog error = ShadowDialog.getLatestDialog();
		assertNotNull("no Play services error dialog", error);
		assertTrue(error.isShowing());
		error.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isFinishing());

		// the picker's result, as setResultAndFinish builds it
		LinkedList<PlaceMarker> markers = new LinkedList<>();
		markers.add(new PlaceMarker(21.0122, 52.2297, "Meeting point"));
		Intent result = new Intent();
		result.putExtra("intent_markers", markers);
		result.putExtra("intent_zoom", 15f);
		result.putExtra("intent_place_name", "Old Town Cafe");
		result.putExtra("intent_place_url", "http://cafe.example/");
		result.putExtra("intent_place_address", "Market Square 1");
		shadowOf(chatActivity).receiveResult(picker.intent, Activity.RESULT_OK, result);

		Cursor cursor = app.getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
				EventsContract.EventColumns.EVENTS_PROJECTION, "number=?", new String[] { PEER }, null);
		assertTrue("no location stored", cursor.moveToFirst());
		LocationEventData stored = new LocationEventData(cursor);
		assertEquals(52.2297, stored.getLatitude(), 1e-9);
		assertEquals(21.0122, stored.getLongitude(), 1e-9);
		assertEquals("Old Town Cafe", stored.getTitle());
		// what the events service does with the stored event waiting to be sent (on its own thread)
		IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
		EventData pending = factory.fromCursor(cursor);
		cursor.close();
		Thread sender = new Thread(() -> factory.processChanged(app, pending));
		sender.start();
		sender.join(10000);

		assertTrue("not in the peer's history", HomeFixture.waitFor(() -> {
			for (ChatHistory.Event event : fixture.state.chats.list(PEER, HomeFixture.LOGIN)) {
				if (event.content.contains("~[LOCATION]") && event.content.contains(stored.getBody())) {
					return true;
				}
			}
			return false;
		}, 10000));
		JSONObject sent = new JSONArray(new String(android.util.Base64.decode(stored.getBody(), 0), "UTF-8"))
				.getJSONObject(0);
		assertEquals("Market Square 1", sent.getString("place_address"));

		assertTrue("chat not shown", HomeFixture.waitFor(() -> chat.messageAdapter.getCount() == 1, 5000));
		View row = chat.messageAdapter.getView(0, null, chat.getListView());
		assertTrue("not a location row: " + row.getTag(), row.getTag() instanceof LocationEventEntry.LocationViewHolder);
		// its text is the place's name and address
		assertEquals("Old Town Cafe\nMarket Square 1",
				((LocationEventEntry.LocationViewHolder) row.getTag()).text.getText().toString());
		// a tap on the row shows the place on the map
		chat.onListItemClick(chat.getListView(), row, 0, 1);
		Intent shown = shadowOf(chatActivity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), shown.getComponent().getClassName());
		PlaceMarker marker = ((LinkedList<PlaceMarker>) shown.getSerializableExtra("intent_received_markers")).get(0);
		assertEquals(52.2297, marker.latitude, 1e-9);
		assertEquals(21.0122, marker.longitude, 1e-9);
	}

	@Test
	public void receivedLocationIsShownAndMapped() throws Exception {
		PJSIPWrapper.setRegistrar(new SipEndpoints(fixture.state));
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
		LinkedList<PlaceMarker> markers = new LinkedList<>();
		markers.add(new PlaceMarker(21.0122, 52.2297, "Meeting point"));
		String text = "~[ID:peer-location-1]~[LOCATION]"
				+ LocationJson.encode(LocationJson.buildArray(markers, 15f, "Old Town Cafe", null, null));
		// the peer's MESSAGE as the server keeps it in the history and delivers it
		fixture.state.chats.recordMessage(PEER, HomeFixture.LOGIN, text, fixture.state.clock.getAsLong());
		PJSIPWrapper.receiveMessage("sip:" + PEER + "@127.0.0.1", "sip:" + HomeFixture.LOGIN, text, null);
		String[] peer = { PEER };
		assertTrue("no location stored", HomeFixture.waitFor(() -> {
			Cursor stored = app.getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
					EventsContract.EventColumns.EVENTS_PROJECTION, "number=? AND subtype=1", peer, null);
			boolean found = stored.getCount() == 1;
			stored.close();
			return found;
		}, 10000));
		// the history sync brings the same message: it is not stored a second time
		Account account = AccountAuthenticator.getAccount(app);
		new EventsSyncAdapter(app, true).onPerformSync(account, new Bundle(), "com.callmama.rcs.db.provider", null,
				new SyncResult());

		MessagesFragmentActivity chatActivity = Robolectric.buildActivity(MessagesFragmentActivity.class,
				MessagesFragmentActivity.createIntent(app, SipUri.fromNumber(PEER), null)).setup().get();
		BaseMessagesFragment chat = (BaseMessagesFragment) chatActivity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		assertTrue("chat not shown", HomeFixture.waitFor(() -> chat.messageAdapter.getCount() == 1, 5000));
		View row = chat.messageAdapter.getView(0, null, chat.getListView());
		assertTrue("not a location row: " + row.getTag(), row.getTag() instanceof LocationEventEntry.LocationViewHolder);

		// the chat's locations map, with the extras MapClickListener gives it, runs its query up to the Play services check
		Intent intent = new Intent(app, MapActivityMultiMarkers.class);
		intent.putExtra("contactnumber", PEER);
		intent.putExtra("chattype", PolicyOptionsChatFragment.ChatType.FREE_CHAT);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MapActivityMultiMarkers map = Robolectric.buildActivity(MapActivityMultiMarkers.class, intent).create().get();
		Cursor found = ((CursorLoader) map.onCreateLoader(EntryProvider.Type.MESSAGE.ordinal(), null)).loadInBackground();
		assertEquals(1, found.getCount());
		found.moveToFirst();
		LocationEventData location = new LocationEventData(found);
		found.close();
		assertTrue(location.isIncoming());
		assertEquals(52.2297, location.getLatitude(), 1e-9);
		assertEquals("Old Town Cafe", location.getTitle());
	}

	@Test
	@Config(shadows = { FakeMapsService.PlayServices.class, FakeMapsService.MapFragment.class })
	public void rotatedLocationsMapKeepsItsMarkers() throws Exception {
		PJSIPWrapper.setRegistrar(new SipEndpoints(fixture.state));
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
		LinkedList<PlaceMarker> places = new LinkedList<>();
		places.add(new PlaceMarker(21.0122, 52.2297, "Meeting point"));
		PJSIPWrapper.receiveMessage("sip:" + PEER + "@127.0.0.1", "sip:" + HomeFixture.LOGIN, "~[ID:peer-location-2]~[LOCATION]"
				+ LocationJson.encode(LocationJson.buildArray(places, 15f, "Old Town Cafe", null, null)), null);

		// the chat's locations map, with the extras MapClickListener gives it, shows the peer's location
		Intent intent = new Intent(app, MapActivityMultiMarkers.class);
		intent.putExtra("contactnumber", PEER);
		intent.putExtra("chattype", PolicyOptionsChatFragment.ChatType.FREE_CHAT);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<MapActivityMultiMarkers> screen = Robolectric.buildActivity(MapActivityMultiMarkers.class, intent).setup();
		assertTrue("no marker on the map", HomeFixture.waitFor(() -> FakeMapsService.markers.size() == 1, 10000));

		// the user turns the phone: the new map shows the location again
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("markers of the rotated map", 1, FakeMapsService.markers.size());
		assertEquals(52.2297, FakeMapsService.markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(1, screen.get().markers.size());
	}

	@Test
	public void nearbySearchReachesThePlacesService() {
		synchronized (fixture.state) {
			fixture.state.places.add(new Places.Place("p-cafe", "Old Town Cafe", "Market Square 1",
					"Market Square 1, Warsaw", "http://cafe.example/", 52.2397, 21.0122));
			fixture.state.places.add(new Places.Place("p-far", "Far Cafe", "Elsewhere 9", "Elsewhere 9, Krakow",
					"http://far.example/", 50.0614, 19.9366));
		}
		SettingsStore settings = AppSettings.getInstance().settingsStore;
		settings.setString("places_server_url", fixture.backend.getBaseUrl() + "place/");
		settings.saveToDefaultPrefs();

		// the request MapActivity's search sends for "cafe" around the camera target
		String url = String.format("https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%1$s,%2$s&radius=2000&sensor=true&key=%3$s",
				52.2297, 21.0122, "YOUR_PLACES_API_KEY") + "&keyword=cafe";
		String response = new PlacesFetchTask(url, null).doInBackground(new Void[0]);
		assertTrue(fixture.logged("/place/nearbysearch/json"));
		assertTrue(response, response.contains("\"place_id\":\"p-cafe\""));
		assertTrue(response, !response.contains("p-far"));
	}
}
