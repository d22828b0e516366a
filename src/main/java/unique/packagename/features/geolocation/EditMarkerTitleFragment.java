/*
 * A fragment for editing a map marker's title, with one text field and a delete button.
 * onCreateView inflates the layout, keeps both views, and passes this fragment to a click listener
 * and a text watcher. setMarker copies the marker's title into the field. Hiding or showing the
 * fragment hides or raises the soft keyboard. setMarker, showKeyboard and onHiddenChanged all use
 * titleEdit, so they need onCreateView to have run first.
 */
package unique.packagename.features.geolocation;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;
import com.google.android.gms.maps.model.Marker;

import util.StringUtils;

import app.places.ClearTitleClickListener;
import app.places.TitleTextWatcher;

public class EditMarkerTitleFragment extends Fragment {
	public EditText titleEdit;
	public ImageButton deleteButton;
	public Marker marker;
	public Fragment self;

	public void setMarker(Marker marker) {
		this.marker = marker;

		if (marker != null) {
			// A null or empty title becomes "", which leaves the field blank.
			String title = (StringUtils.isEmpty(marker.getTitle())) ? ""
					: marker.getTitle();
			// Clearing the field and then appending leaves the cursor after the title rather than
			// at its start.
			titleEdit.setText("");
			titleEdit.append(title);
		}
	}

	public void showKeyboard() {
		// Focus comes first so that the keyboard attaches to the title field.
		titleEdit.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The reference is stored here, but nothing in this class reads it.
		self = this;

		View view = inflater.inflate(R.layout.map_edittitle_fragment,
				container, false);
		titleEdit = (EditText) view.findViewById(R.id.map_edittitle_edit);
		deleteButton = (ImageButton) view.findViewById(R.id.map_edittitle_delete);

		ClearTitleClickListener deleteTitle = new ClearTitleClickListener(this);
		deleteButton.setOnClickListener(deleteTitle);
		
		TextWatcher textWatcher = new TitleTextWatcher(this);
		titleEdit.addTextChangedListener(textWatcher);
		
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			showKeyboard();
		} else {
			// The window token of the title field identifies which window's keyboard to close.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
		}
	}
}
