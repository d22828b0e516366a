package app.places;

import android.view.View;

import unique.packagename.features.geolocation.EditMarkerTitleFragment;

/**
 * Clears the title being edited.
 */
public class ClearTitleClickListener implements View.OnClickListener {

    public final EditMarkerTitleFragment fragment;

    public ClearTitleClickListener(EditMarkerTitleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.titleEdit.setText("");
    }
}
