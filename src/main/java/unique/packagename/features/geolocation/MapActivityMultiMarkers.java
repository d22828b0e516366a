/*
 * Shows the chat locations exchanged with one contact as avatar markers on a map. onCreate reads
 * the contact number and chat type from the intent and starts a loader; the loader id is the
 * ordinal of an entry type. onCreateLoader maps that id back to the messages table or the
 * group-chat table. The cursor can arrive before the map is ready, so onLoadFinished parks it in
 * pendingCursor and onMapReady replays it. loadMarkers adds one marker per usable row, records it
 * in both markers and receivedMarkers, and then fits the camera around the markers.
 */
package unique.packagename.features.geolocation;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.jalvatra.contacts.Contact;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import util.StringUtils;

import app.attachment.events.EventFactoryRegistry;
import app.places.BoundsLayoutListener;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MapActivityMultiMarkers extends MapActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public String contactNumber;
	public PolicyOptionsChatFragment.ChatType chatType;

	/**
	 * Holds the markers added by loadMarkers and is null until the first one. Its size decides how
	 * the camera moves.
	 */
	public LinkedList<Marker> markers;
	/**
	 * The view with id map. Its layout listener applies the bounds fit when there are several
	 * markers.
	 */
	public View mapView;
	/** Rows the loader handed before the map was ready (always so after a rotation). */
	public Cursor pendingCursor;

	@Override
	public GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
		return null;
	}

	/**
	 * Left empty, because markers come from loader rows through loadMarkers.
	 */
	public void setUpMap() {
	}

	/** Keeps a chat location's marker with the received ones, which restoreZoom reads. */
	public void registerMarker(Marker marker) {
		// Created lazily, because the inherited list may still be null.
		if (receivedMarkers == null) {
			receivedMarkers = new LinkedList<>();
		}
		receivedMarkers.add(marker);
	}

	public void loadMarkers(Cursor cursor) {

		cursor.toString();

		// a loader hands the same cursor again after a rotation, already past its last row
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {

			// get event factory
			Object factory = EventFactoryRegistry.getFactory(
					cursor.getInt(6),
					cursor.getInt(7));

			if (factory == null) {
				Log.w("TAG", "Cannot found factory for type:"
						+ cursor.getInt(6)
						+ " and subtype:"
						+ cursor.getInt(7));
			} else {

				LocationEventData ev = new LocationEventData(cursor);
				// A missing or empty title becomes a single space.
				String title = StringUtils.isEmpty(ev.getTitle()) ? " " : ev
						.getTitle();

				GoogleMap map = this.map;
				MarkerOptions marker = new MarkerOptions().title(title);

				// Each marker gets its own icon, drawn from an inflated map_marker layout on a
				// transparent background.
				IconGenerator iconGenerator = new IconGenerator(this);
				Drawable background;
				// Context.getDrawable(int) exists only from API 21, so older devices use the
				// Resources method.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					background = this.getDrawable(R.drawable.transparent_bg);
				} else {
					background = this.getResources().getDrawable(
							R.drawable.transparent_bg);
				}
				iconGenerator.setBackground(background);
				View markerView = getLayoutInflater().inflate(
						R.layout.map_marker, null);
				final String number = ev.number;

				Contact contact = StringUtils
						.contactRepository.findByNumber(number, false);

				// Outgoing rows are labelled with the "me" string. Incoming rows show the
				// contact's name, or the raw number when the lookup finds no contact.
				if (!ev.isIncoming()) {
					((TextView) markerView.findViewById(R.id.map_title))
							.setText(getString(R.string.message_me));
				} else {
					((TextView) markerView.findViewById(R.id.map_title))
							.setText(contact != null ? contact.name : ev.number);
				}
				((TextView) markerView.findViewById(R.id.map_address)).setText(
						DateUtils.getRelativeTimeSpanString(
								new Date(ev.timestamp).getTime(), Calendar
										.getInstance().getTimeInMillis(),
								DateUtils.MINUTE_IN_MILLIS).toString());

				ImageView avatarView = (ImageView) markerView
						.findViewById(R.id.map_marker_avatar);
				if (ev.isIncoming()) {
					if (contact != null)
						avatarView.setImageBitmap(AppImageLoader.getInstance()
								.getPhoto(contact.getPhotoUri(), this, contact.name));
					else
						avatarView.setImageBitmap(AppImageLoader.getInstance()
								.getPhoto(null, this, ev.number));
				} else {
					String avatarPath = AvatarManager.getInstance()
							.getAvatarPath();
					avatarView.setImageBitmap(AppImageLoader.getInstance()
							.getPhoto(avatarPath, this,
									getString(R.string.message_me)));
				}

				iconGenerator.setContentView(markerView);

				Marker addedMarker = map.addMarker(marker.icon(
						BitmapDescriptorFactory.fromBitmap(iconGenerator
								.makeIcon())).position(
						new LatLng(ev.getLatitude(), ev.getLongitude())));

				registerMarker(addedMarker);

				if (markers == null)
					markers = new LinkedList<>();

				markers.add(addedMarker);
			}
		}

		// With one marker the camera centres on it at zoom 10, and with several it fits their
		// bounds. With no markers the camera stays where it is.
		if (markers != null && markers.size() == 1)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0)
					.getPosition(), 10));
		else if (markers != null && markers.size() > 1) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0, n = markers.size(); i < n; i++) {
				builder.include(markers.get(i).getPosition());
			}

			// Fitting bounds needs a laid-out map size, so the builder goes to a layout listener
			// instead of moving the camera now.
			mapView
					.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new BoundsLayoutListener(this, builder));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = findViewById(R.id.map);
		contactNumber = getIntent().getStringExtra("contactnumber");
		chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get("chattype");


		chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getSerializableExtra("chattype");
		// FREE_CHAT selects MESSAGE. Any other chat type, including a null one, selects
		// GROUP_CHAT.
		EntryProvider.Type entry = chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT ? EntryProvider.Type.MESSAGE
				: EntryProvider.Type.GROUP_CHAT;
		// The ordinal is used as the loader id, and onCreateLoader turns it back into a type with
		// values()[id].
		getSupportLoaderManager().initLoader(entry.ordinal(), null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

		CursorLoader loader = null;

		// Both cases select subtype 1 rows for contactNumber, oldest first by timestamp. Any other
		// type returns a null loader.
		switch (EntryProvider.Type.values()[id]) {
		case MESSAGE:
			loader = new CursorLoader(
					MapActivityMultiMarkers.this,
					EventsContract.MessageColumns.MESSAGES_URI,
					EventsContract.EventColumns.EVENTS_PROJECTION,
					"number=? AND subtype in (1)", new String[] { contactNumber },
					"timestamp");
			break;

		case GROUP_CHAT:
			loader = new CursorLoader(
					MapActivityMultiMarkers.this,
					EventsContract.GroupChatColumns.GROUP_CHAT_URI,
					EventsContract.EventColumns.EVENTS_PROJECTION,
					"number=? AND subtype in (1)", new String[] { contactNumber },
					"timestamp");
			break;
		default:
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// map stays null until onMapReady, so the rows wait there instead of being dropped.
		if (map == null) {
			pendingCursor = cursor;
			return;
		}
		loadMarkers(cursor);

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);
		if (pendingCursor != null) {
			loadMarkers(pendingCursor);
			// Cleared so that the same rows are not drawn a second time.
			pendingCursor = null;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// The reference is dropped because the loader is giving up this cursor.
		pendingCursor = null;
	}

}
