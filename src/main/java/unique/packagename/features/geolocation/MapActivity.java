/*
 * Shows a map on which the user picks a place and returns the chosen markers to the calling screen
 * as an activity result. Once fine-location permission is held, initViews wires the widgets and
 * asks the map fragment for the map. onMapReady then reads the intent: the "intent_markers" flag
 * turns on picking, and "intent_received_markers" are drawn as purple pins, with the camera
 * restored to "intent_zoom". A tap or the first location update ends in placeMarker, which clears
 * the map, drops one orange marker, starts a nearby-places fetch and a reverse-geocode task, and
 * records the marker in selectedMarkers; the size of selectedMarkers drives whether the go button
 * is enabled. A main-thread Handler takes numbered messages to place that marker, run a keyword
 * search and show fetched places, and setResultAndFinish packs markers, zoom and optional place
 * details into the result.
 */
package unique.packagename.features.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.callmama.rcs.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.core.BaseActivity;
import app.registration.country.NoOpDialogListener;
import app.registration.country.OpenLocationSettingsListener;
import app.core.features.AppComponent;
import app.core.location.map.ErrorDialogListener;
import app.core.location.map.GoButtonClickListener;
import app.core.location.map.InfoWindowClickListener;
import app.places.LocationJson;
import app.core.location.map.MapListener;
import app.core.location.map.MapLongClickListener;
import app.core.location.map.MarkerClickListener;
import app.places.MarkerInterface;
import app.core.location.map.MyLocationClickListener;
import app.core.location.map.NearbyItemClickListener;
import app.core.location.map.NearbyPlacesAdapter;
import app.places.PlaceMarker;
import app.core.location.map.PlaceResultCallback;
import app.places.PlacesCallback;
import app.places.PlacesFetchTask;
import app.core.location.map.SearchButtonClickListener;
import app.core.location.map.SearchTextWatcher;

import lib.voip.log.AppLog;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.VippieApplication;

public class MapActivity extends BaseActivity implements
		EasyPermissions.PermissionCallbacks,
		PlacesCallback,
		OnMapReadyCallback,
		MapListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		GoogleMap.OnMapClickListener,
		GoogleMap.OnMyLocationChangeListener {
	// Map related
	public GoogleMap map;
	/**
	 * Markers the user has picked, each mapped to whether it is currently selected. Because this
	 * is a MarkerHashMap, adding an entry enables the go button and removing the last one disables
	 * it.
	 */
	public MarkerHashMap<Marker, Boolean> selectedMarkers;
	// Intent data
	public LinkedList<Marker> receivedMarkers;
	/**
	 * Read from the "intent_markers" extra in onMapReady. When it is false the screen only
	 * displays received pins: the go button is hidden, the tap and marker listeners are not set,
	 * and message 0 places nothing.
	 */
	public boolean hasIntentMarkers = false;
	// UI widgets
	public RelativeLayout goButton;
	// Edit section
	public AutoCompleteTextView searchText;
	public PlaceAdapter searchAdapter;
	public String query;
	// Services
	public GoogleApiClient apiClient;
	public EditMarkerTitleFragment titleFragment;
	public FragmentManager fragmentManager;
	public RelativeLayout mapLayout;
	public View sendSection;
	public LocationJson appModel;

	public ListView nearbyList;
	public NearbyPlacesAdapter nearbyAdapter;
	public FloatingActionButton placesFab;
	public FloatingActionButton centerMapFab2;
	public FloatingActionButton mapTypeFab;
	public LinearLayout mapTypeOptionsLayout;
	public Fragment mapFragment;
	/**
	 * Kept so that onPause can cancel the GPS prompt shown by onPostCreate; it stays null when GPS
	 * is on.
	 */
	public AlertDialog gpsDialog = null;

	/**
	 * Created on the main thread, so every case runs there and may touch the map and views.
	 * Message 0 carries a LatLng from onMyLocationChange, message 1 carries the search text from
	 * the SearchView, and message 2 carries a list of places to show.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Only in picking mode does the first location update become a marker.
					if (hasIntentMarkers) {
						LatLng latLng = (LatLng) msg.obj;
						placeMarker(latLng);
					}
					break;

				case 1:
					// Sent while the user types a search query: reload places
					// around the current camera target
					map.clear();

					String text = msg.obj.toString(); // Text the user searches for
					LatLng latLng = map.getCameraPosition().target;
					// The search covers 2000 m around the point the camera now looks at, not the
					// user's position. For a camera target of 52.5, 13.4 the URL carries
					// location=52.5,13.4.
					String googlePlacesURL = String.format("https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%1$s,%2$s&radius=2000&sensor=true&key=%3$s",
														   latLng.latitude,
														   latLng.longitude,
														   "YOUR_PLACES_API_KEY"
														   );
					// Uri.encode escapes the raw query, so "cafe bar" becomes keyword=cafe%20bar.
					googlePlacesURL = googlePlacesURL + "&keyword=" + Uri.encode(text);
					PlacesFetchTask locTask = new PlacesFetchTask(googlePlacesURL, MapActivity.this);
					locTask.execute();
					break;

				case 2:
					// This is an unchecked cast, so the sender must put a List of MarkerInterface
					// into obj.
					List<MarkerInterface> places = (List<MarkerInterface>) msg.obj;

					// Each place gets its own pin, with the place stored as the marker tag and its
					// info window opened.
					for (MarkerInterface place : places) {
						addPlaceMarker(MapActivity.this, place);
					}

					// The same list object backs the nearby ListView, and each new result replaces
					// the previous adapter.
					nearbyAdapter = new NearbyPlacesAdapter(MapActivity.this, (List) msg.obj);
					nearbyList.setAdapter(nearbyAdapter);
					nearbyAdapter.notifyDataSetChanged();
					break;
			}
			return true;
		}
	});

	/**
	 * This and the other static helpers below forward to the activity they are given, so code that
	 * holds only a MapActivity can reach its instance methods.
	 */
	public static void finishWithMarkers(MapActivity activity, LinkedList<PlaceMarker> markers, MarkerInterface place) {
		activity.setResultAndFinish(markers, place);
	}

	public static void dismissKeyboard(MapActivity activity) {
		activity.hideKeyboard();
	}

	/**
	 * Draws the place with the place icon, stores the place as the marker's tag and opens the info
	 * window at once.
	 */
	public static Marker addPlaceMarker(MapActivity activity, MarkerInterface place) {
		Marker newLoc = activity.addMarker(place.location, R.drawable.map_marker_place);
		newLoc.setTag(place);
		newLoc.showInfoWindow();
		return newLoc;
	}

	public static void onMapTapped(MapActivity activity, LatLng latLng) {
		activity.selectLocation(latLng);
	}

	// Moves the position up on screen by the space taken in marker edit mode
	public static LatLng offsetForEditMode(MapActivity activity, LatLng latLng) {
		// Example: a marker projected to y = 800 px with a 120 px margin is moved up to y = 680,
		// and the LatLng under that higher point is returned.
		Projection projection = activity.map.getProjection();
		Point point = projection.toScreenLocation(latLng);
		int topMargin = activity.getResources()
				.getDimensionPixelSize(R.dimen.map_top_margin_for_marker_in_edit_mode);
		point.y -= topMargin;
		return projection.fromScreenLocation(point);
	}

	/**
	 * This is a blocking Geocoder call for up to five addresses, so it belongs off the main
	 * thread, as in AddressLookupTask. An IOException is logged and the empty list is returned.
	 */
	public static List<Address> geocodeLocation(MapActivity activity, LatLng latLng) {
		List<Address> addresses = new ArrayList<>();
		try {
			addresses = new Geocoder(activity).getFromLocation(latLng.latitude, latLng.longitude, 5);
		} catch (IOException e) {
			AppLog.instance.error("Error in taking address from location", e);
		}
		return addresses;
	}

	public static String formatAddress(MapActivity activity, Address address) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
			builder.append(address.getAddressLine(i) + ", ");
		}
		return builder.append(address.getAddressLine(address.getMaxAddressLineIndex())).toString();
	}

	// Re-shows an open info window so that it picks up the new snippet
	public static void refreshInfoWindow(MapActivity activity, Marker marker) {
		// Hiding and then showing the window redraws it; a window that is closed stays closed.
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}

	public static boolean isViewVisible(MapActivity activity, View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	public static void setTypeOptionsVisible(MapActivity activity, boolean visible) {
		activity.mapTypeOptionsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPermissionsGranted(int request, List<String> perms) {
		// Permission has just been granted through the dialog, so unlike in onCreate the client is
		// also connected here before the views are set up.
		apiClient = new GoogleApiClient.Builder(this)
				.addApi(Places.GEO_DATA_API)
				.addApi(Places.PLACE_DETECTION_API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		apiClient.connect();
		initViews();
	}

	@Override
	public void onPermissionsDenied(int request, List<String> perms) {
		// The settings dialog is offered only when the user chose never to be asked again; in
		// either case the activity then finishes.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			// Each empty string below is replaced by the library's or the platform's default text,
			// so the dialog always shows the defaults. The theme id of -1 is passed on unchanged.
			String rationale = "";
			int themeResId = -1;
			if (TextUtils.isEmpty(rationale)) {
				rationale = getString(pub.devrel.easypermissions.R.string.rationale_ask_again);
			}

			String title = "";
			if (TextUtils.isEmpty(title)) {
				title = getString(pub.devrel.easypermissions.R.string.title_settings_dialog);
			}

			String positiveButton = "";
			if (TextUtils.isEmpty(positiveButton)) {
				positiveButton = getString(android.R.string.ok);
			}

			String negativeButton = "";
			if (TextUtils.isEmpty(negativeButton)) {
				negativeButton = getString(android.R.string.cancel);
			}

			new AppSettingsDialog.Builder(this)
					.setThemeResId(themeResId)
					.setRationale(rationale)
					.setTitle(title)
					.setPositiveButton(positiveButton)
					.setNegativeButton(negativeButton)
					.setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE)
					.build()
					.show();
		}
		finish();
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.map_activity_title);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only logs; the map's own location callback, onMyLocationChange, is what moves the
		// camera.
		AppLog.instance.debug("Your location is= " + location.toString());
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The connection callbacks only log; nothing in this class reacts to them.
		AppLog.instance.debug("MapActivity onConnected()");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		AppLog.instance.debug("MapActivity onConnectionFailed()");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		AppLog.instance.debug("MapActivity onConnectionSuspended()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);

		// ACCESS_FINE_LOCATION is the only permission checked or requested.
		String[] des = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

		// The client is built here but not connected; onStart, which follows onCreate, connects
		// it.
		if (EasyPermissions.hasPermissions(this, des)) {
			apiClient = new GoogleApiClient.Builder(this)
					.addApi(Places.GEO_DATA_API)
					.addApi(Places.PLACE_DETECTION_API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			initViews();
		}
		else {
			// Uses request code 8. The answer comes back through onRequestPermissionsResult, which
			// hands it to EasyPermissions, and that calls onPermissionsGranted or
			// onPermissionsDenied.
			EasyPermissions.requestPermissions(this,
											   "We require Location Permission.",
											   8,
											   des
											   );
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.maps, menu);

		// Search nearby places while the query changes
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each query change posts its own message 1 for 700 ms later. None of them is
				// removed, so every change still runs its own search.
				Message msg = handler.obtainMessage(1, newText);
				handler.sendMessageDelayed(msg, 700);
				// Returning false leaves the default handling to the SearchView.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		});

		return true;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Reached only in picking mode, because onMapReady registers this listener only then.
		selectLocation(latLng);
	}

	/**
	 * Manipulates the map once available.
	 * This callback is triggered when the map is ready to be used.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Runs after initViews has called getMapAsync, so the view fields and appModel are already
		// set. The intent extras are assumed to be present.
		this.map = googleMap;
		// The built-in location button is turned off; the centre button set up in initViews moves
		// the camera instead.
		this.map.getUiSettings().setMyLocationButtonEnabled(false);

		Bundle extras = getIntent().getExtras();
		hasIntentMarkers = getIntent().getExtras().getBoolean("intent_markers", false);

		if (hasIntentMarkers) {
			// In picking mode the first location update centres the map and drops a marker.
			this.map.setOnMyLocationChangeListener(this);
		}
		else {
			// Without picking mode the go button is hidden, and the method returns before any tap
			// or marker listeners are set.
			goButton.setVisibility(View.GONE);
		}

		// Turning on the my-location layer needs fine-location permission, which is held by the
		// time initViews has run.
		this.map.setMyLocationEnabled(true);

		// Restore received markers
		if (extras.containsKey("intent_received_markers")) {
			Object obj = extras.get("intent_received_markers");
			List<PlaceMarker> markerParams = (List<PlaceMarker>) obj;

			for (PlaceMarker markerParam : markerParams) {
				// A blank title becomes a single space, so every pin has a non-empty title.
				String title = TextUtils.isEmpty(markerParam.title) ? " " : markerParam.title;
				MarkerOptions pinOptions = new MarkerOptions().title(title)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_purple))
						.position(new LatLng(markerParam.latitude, markerParam.longitude));
				Marker m = this.map.addMarker(pinOptions);
				// The address snippet for each pin is filled in later by AddressLookupTask.
				lookupAddress(m);

				// Created lazily, so it stays null when the extra is absent.
				if (receivedMarkers == null) {
					receivedMarkers = new LinkedList<>();
				}

				receivedMarkers.add(m);
			}

			// Called only after all pins exist, because it reads the first entry of
			// receivedMarkers.
			restoreZoom();
		}

		// Registers the activity in the shared LocationJson listener list; onDestroy removes it
		// again.
		if (appModel.mapListeners != null) {
			appModel.mapListeners.add(this);
		}

		if (hasIntentMarkers == false) {
			return;
		}

		this.map.setOnMapLongClickListener(new MapLongClickListener(this));
		this.map.setOnMyLocationChangeListener(this);
		this.map.setOnMapClickListener(this);
		this.map.setOnInfoWindowClickListener(new InfoWindowClickListener(this));
		this.map.setOnMarkerClickListener(new MarkerClickListener(this));
	}

	@Override
	public void onMyLocationChange(Location location) {
		final LatLng locationLatlng = new LatLng(location.getLatitude(), location.getLongitude());

		// Zooms to 14 over 2 s. Only when the animation completes is a message 0 with this
		// location sent, 1 s later. A cancelled animation places nothing.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatlng, 14.0f),
						  2000,
						  new GoogleMap.CancelableCallback() {
							  @Override
							  public void onFinish() {
								  Message message = Message.obtain(handler,
																   0,
																   locationLatlng
																   );
								  handler.sendMessageDelayed(message, 1000);
							  }

							  @Override
							  public void onCancel() {
							  }
						  });

		// The listener is removed at once, so only the first location update after registration is
		// used.
		map.setOnMyLocationChangeListener(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.map_menu_normal:
				// Each map-type entry does nothing until onMapReady has set map.
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				return true;
			case R.id.map_menu_satellite:
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				return true;
			case R.id.map_menu_terrain:
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				return true;
			// Clears the map and then falls through into default, so the return value comes from
			// the superclass.
			case R.id.map_menu_refresh:
				if (map != null) {
					map.clear();
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling the GPS prompt here keeps it from outliving the visible screen. onPostCreate
		// shows it again only when the activity is created anew.
		if (gpsDialog != null) {
			gpsDialog.cancel();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, so having network location on does not stop the
		// prompt.
		boolean isProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (isProviderEnabled == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.map_gps_disabled));
			builder.setPositiveButton(getString(R.string.map_gps_enable), new OpenLocationSettingsListener(this));
			builder.setNegativeButton(getString(R.string.button_cancel), new NoOpDialogListener());
			gpsDialog = builder.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Passing the result to EasyPermissions is what leads to onPermissionsGranted or
		// onPermissionsDenied.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode,
												   permissions,
												   grantResults,
												   this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A value of 0 is PackageManager.PERMISSION_GRANTED. A null client means neither onCreate
		// nor onPermissionsGranted built one, so the views are set up here too; otherwise only
		// connect is needed.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
			if (apiClient == null) {
				apiClient = new GoogleApiClient.Builder(this)
						.addApi(Places.GEO_DATA_API)
						.addApi(Places.PLACE_DETECTION_API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();
				initViews();
			}

			apiClient.connect();
		}
	}

	@Override
	public void onStop() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
			// Mirrors onStart: the client is disconnected only under the same permission check
			// that connected it.
			apiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// appModel stays null when initViews stopped at the Play services check.
		if (appModel != null && appModel.mapListeners != null) {
			appModel.mapListeners.remove(this);
		}
		super.onDestroy();
	}

	public final Marker addMarker(LatLng latLng, int drawableId) {
		MarkerOptions pinOptions = new MarkerOptions()
				.position(latLng)
				.icon(BitmapDescriptorFactory.fromResource(drawableId));

		// Needs map, so it works only after onMapReady.
		return map.addMarker(pinOptions);
	}

	// Adds marker and query nearby places on it
	public final Marker addSearchMarker(LatLng latLng) {
		// Clearing removes every marker, received pins and place pins included, before the new
		// marker is drawn.
		map.clear();
		Marker m = addMarker(latLng, R.drawable.map_marker_orange);

		// get nearby POIs
		LatLng location = m.getPosition();
		// Unlike the message 1 search, this query is centred on the marker and has no keyword.
		String googlePlacesURL = String.format("https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%1$s,%2$s&radius=2000&sensor=true&key=%3$s",
											   location.latitude,
											   location.longitude,
											   "YOUR_PLACES_API_KEY"
											   );
		PlacesFetchTask locTask = new PlacesFetchTask(googlePlacesURL, MapActivity.this);
		locTask.execute();
		// The address snippet arrives later, and the info window is redrawn when it does.
		lookupAddress(m);
		// show info
		m.showInfoWindow();

		return m;
	}

	public final Marker placeMarker(LatLng latLng) {
		// Read before the map is cleared so that the title survives. An empty title is used when
		// the edit fragment has no marker.
		String title = titleFragment.marker == null ? "" : titleFragment.marker.getTitle();
		// Generate a single marker on map
		map.clear();
		// clear the selection to make sure there is no
		// mix between different places' markers and
		// the current marker
		selectedMarkers.clear();
		Marker m = addSearchMarker(latLng);
		m.setTitle(title);
		selectedMarkers.put(m, true);
		hideKeyboard();
		return m;
	}

	/**
	 * Reverse-geocodes one marker. The position is read on the main thread in onPreExecute, the
	 * geocoding runs in the background, and the first result becomes the marker snippet.
	 */
	public class AddressLookupTask extends AsyncTask<Void, Void, List<Address>> {
		public LatLng position;
		public Marker marker;

		@Override
		public List<Address> doInBackground(Void... params) {
			return geocodeLocation(MapActivity.this, position);
		}

		@Override
		public void onPostExecute(List<Address> listVa) {
			super.onPostExecute(listVa);
			// An empty list, from no match or from an IOException, leaves the snippet unchanged.
			if (listVa != null && listVa.size() > 0) {
				String address = formatAddress(MapActivity.this, listVa.get(0));
				if (TextUtils.isEmpty(address)) {
					marker.setSnippet("");
				}
				else {
					marker.setSnippet(getResources().getString(R.string.map_nearby) + " " + address);
				}
				refreshInfoWindow(MapActivity.this, marker);
			}
		}

		@Override
		public void onPreExecute() {
			// The marker is read on the main thread here, and doInBackground uses only the copied
			// LatLng.
			position = marker.getPosition();
			super.onPreExecute();
		}
	}

	// Tries to reverse geocode the address of a marker and if it succeeds then
	// it shows it
	public void lookupAddress(Marker m) {
		// marker must be assigned before execute, because onPreExecute reads it.
		AddressLookupTask lookupTask = new AddressLookupTask();
		lookupTask.marker = m;
		lookupTask.execute();
	}

	// Enables the go button while markers are selected
	public class MarkerHashMap<K, V> extends HashMap<K, V> {
		@Override
		public V put(K key, V value) {
			// Example: putting A and then B enables the button. Removing A leaves one entry, so
			// the button stays enabled; removing B brings the size to 0 and disables it. goButton
			// must be set before either method is called.
			V result = super.put(key, value);
			if (!goButton.isEnabled()) {
				goButton.setEnabled(true);
			}
			return result;
		}

		@Override
		public V remove(Object key) {
			V result = super.remove(key);
			if (size() <= 0) {
				goButton.setEnabled(false);
			}
			return result;
		}
	}

	public class PlaceAdapter extends ArrayAdapter {
		public PlaceAdapter(Context context, int resId) {
			super(context, resId);
		}

		// The adapter never holds suggestions
		@Override
		public Object getItem(int position) {
			throw null;
		}

		@Override
		public int getCount() {
			// A count of zero leaves the autocomplete dropdown with no rows to show.
			return 0;
		}
	}

	// Hide soft keyboard
	public final void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of searchText, so it works only after initViews has run with Play
		// services present.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	// Deselect any selected markers and
	// place a marker at the tapped location
	public final void selectLocation(LatLng latLng) {
		// Changing the value of an existing key is not a structural change, so the put inside this
		// keySet iteration leaves the iterator valid.
		Iterator<Marker> iterator = selectedMarkers.keySet().iterator();
		while (iterator.hasNext()) {
			Marker m = iterator.next();
			boolean selected = selectedMarkers.get(m);
			if (selected) {
				selectedMarkers.put(m, false);
				m.hideInfoWindow();
			}
		}
		placeMarker(latLng);
	}

	public final void initViews() {
		// A result of 0 is ConnectionResult.SUCCESS. Any other code shows the library's error
		// dialog with request code 1 and leaves every field below unset.
		int playServicesResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean hasPlayServices = true;
		if (playServicesResult != 0) {
			String error = "Is google play services available: " + playServicesResult;
			AppLog.instance.warn(error);
			GooglePlayServicesUtil.getErrorDialog(playServicesResult,
												  this,
												  1,
												  new ErrorDialogListener(this)
												  ).show();
			hasPlayServices = false;
		}

		if (hasPlayServices) {
			selectedMarkers = new MarkerHashMap<>();
			fragmentManager = getSupportFragmentManager();

			// Retrieve appModel and initialize sub-fragments
			appModel = ((AppComponent) VippieApplication.getComponentHolder()).locationJson;
			// The title editor starts out hidden.
			titleFragment = (EditMarkerTitleFragment) fragmentManager.findFragmentById(R.id.map_editTitle);
			fragmentManager.beginTransaction()
					.hide(titleFragment)
					.commit();

			// getMapAsync calls onMapReady later, so map is still null for the rest of this
			// method.
			mapFragment = fragmentManager.findFragmentById(R.id.map);
			((SupportMapFragment) mapFragment).getMapAsync(this);

			// Find views by declared field IDs
			searchText = (AutoCompleteTextView) findViewById(R.id.map_activity_autocomplete_tv);
			searchAdapter = new PlaceAdapter(this, R.layout.map_auto_complete_row);
			searchText.setAdapter(searchAdapter);
			// Set minimum characters before showing dropdown
			searchText.setThreshold(6);
			sendSection = findViewById(R.id.send_section);
			mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
			goButton = (RelativeLayout) findViewById(R.id.map_goButton);

			if (goButton != null) {
				goButton.setEnabled(false);
			}

			placesFab = (FloatingActionButton) findViewById(R.id.places_fab);

			if (placesFab != null) {
				placesFab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the list's visibility first and then picks the icon, so an open
						// list shows the expand icon.
						nearbyList.setVisibility(isViewVisible(MapActivity.this,
															   nearbyList)
														 ? View.GONE
														 : View.VISIBLE);
						placesFab.setImageResource(isViewVisible(MapActivity.this, nearbyList) ? R.drawable.ic_show_locations_expand : R.drawable.ic_show_locations);
					}
				});
			}

			centerMapFab2 = (FloatingActionButton) findViewById(R.id.center_map_fab);

			if (centerMapFab2 != null) {
				centerMapFab2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Before the first location is known getMyLocation returns null and
						// nothing happens; otherwise the camera moves to it at zoom 15.
						Location lastLocation = map.getMyLocation();

						if (lastLocation != null) {
							LatLng latLngCenter = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngCenter, 15);
							map.animateCamera(cameraUpdate);
						}
					}
				});
			}

			mapTypeOptionsLayout = (LinearLayout) findViewById(R.id.map_type_options);
			mapTypeFab = (FloatingActionButton) findViewById(R.id.map_type_fab);

			if (mapTypeFab != null) {
				mapTypeFab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips the options panel between shown and gone.
						setTypeOptionsVisible(MapActivity.this, !isViewVisible(MapActivity.this,
																			   mapTypeOptionsLayout));
					}
				});
			}

			nearbyList = (ListView) findViewById(R.id.map_nearby_locations);
			nearbyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row position is looked up in nearbyAdapter.places.
					final MarkerInterface placeMarker = nearbyAdapter.places.get(position);
					LatLng location = placeMarker.location;
					// This clears the map and starts a new nearby fetch around the chosen place.
					Marker m = addSearchMarker(location);
					final LinkedList<PlaceMarker> markers = new LinkedList<>();
					markers.add(new PlaceMarker(m));

					// The details request runs on apiClient, and PlaceResultCallback receives the
					// place together with the one-marker list.
					Places.GeoDataApi.getPlaceById(apiClient, placeMarker.placeId)
							.setResultCallback(new PlaceResultCallback(MapActivity.this, placeMarker, markers));
				}
			});

			TextView normalTypeMenu = (TextView) findViewById(R.id.map_menu_normal);

			if (normalTypeMenu != null) {
				normalTypeMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// These on-screen entries set the map type and close the options panel.
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						setTypeOptionsVisible(MapActivity.this, false);
					}
				});
			}

			TextView terrainTypeMenu = (TextView) findViewById(R.id.map_menu_terrain);

			if (terrainTypeMenu != null) {
				terrainTypeMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						setTypeOptionsVisible(MapActivity.this, false);
					}
				});
			}

			TextView satelliteTypeMenu = (TextView) findViewById(R.id.map_menu_satellite);

			if (satelliteTypeMenu != null) {
				satelliteTypeMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						setTypeOptionsVisible(MapActivity.this, false);
					}
				});
			}

			// Set info window adapter for map markers
			GoogleMap.InfoWindowAdapter infoWindowAdapter = createInfoWindowAdapter();

			// Skipped while createInfoWindowAdapter returns null, as the version in this class
			// does.
			if (infoWindowAdapter != null) {
				map.setInfoWindowAdapter(infoWindowAdapter);
			}

			hideKeyboard();
			ImageButton searchBtn = (ImageButton) findViewById(R.id.map_acitivty_search_btn);

			if (searchBtn != null) {
				searchBtn.setOnClickListener(new SearchButtonClickListener(this));
			}

			ImageButton myMapLocationButton = (ImageButton) findViewById(R.id.map_activity_mymapLocationButton);

			if(myMapLocationButton != null) {
				myMapLocationButton.setOnClickListener(new MyLocationClickListener(this));
			}

			searchText.setOnItemClickListener(new NearbyItemClickListener(this));
			searchText.addTextChangedListener(new SearchTextWatcher(this));
			goButton.setOnClickListener(new GoButtonClickListener(this));
		}
	}

	public GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
		return null;
	}

	public final void setResultAndFinish(LinkedList<PlaceMarker> markers, MarkerInterface place) {
		// Return markers to the caller
		Intent returnMarkers = new Intent();
		// On the result this key holds the marker list, while on the incoming intent the same key
		// is a boolean flag.
		returnMarkers.putExtra("intent_markers", markers);
		// The zoom goes out under "intent_zoom", the key that restoreZoom reads from an incoming
		// intent.
		returnMarkers.putExtra("intent_zoom", map.getCameraPosition().zoom);
		// The place name, URL and address are added only when a place was given.
		if (place != null) {
			returnMarkers.putExtra("intent_place_name", place.name);
			returnMarkers.putExtra("intent_place_url", place.url);
			returnMarkers.putExtra("intent_place_address", place.address);
		}
		setResult(RESULT_OK, returnMarkers);

		AppLog.instance.debug("xxxA maps zoom on finish="
							  +
							  map.getCameraPosition().zoom);

		finish();
	}

	public void restoreZoom() {
		Bundle extras = getIntent().getExtras();

		// Does nothing without "intent_zoom"; otherwise it jumps, with no animation, to the first
		// received pin at that zoom.
		if (extras.containsKey("intent_zoom")) {
			float zoom = extras.getFloat("intent_zoom");

			// Zoom to the first received marker
			Marker recvM = receivedMarkers.get(0);
			LatLng markerToShow = recvM.getPosition();
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerToShow, zoom));
		}
	}
}
