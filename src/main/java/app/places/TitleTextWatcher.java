package app.places;

import android.text.Editable;
import android.text.TextWatcher;

import unique.packagename.features.geolocation.EditMarkerTitleFragment;

/**
 * Gives the edited marker the typed title, and refreshes its open info window.
 */
public class TitleTextWatcher implements TextWatcher {

    public final EditMarkerTitleFragment fragment;

    public TitleTextWatcher(EditMarkerTitleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (fragment.marker == null) {
            return;
        }
        fragment.marker.setTitle(s.toString());
        if (fragment.marker.isInfoWindowShown()) {
            fragment.marker.hideInfoWindow();
            fragment.marker.showInfoWindow();
        }
    }
}
