package app.core.location.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.places.MarkerInterface;

/**
 * The places of a nearby search: name, and the vicinity under it.
 */
public class NearbyPlacesAdapter extends ArrayAdapter<MarkerInterface> {

	public final List<MarkerInterface> places;

	public NearbyPlacesAdapter(Context context, List<MarkerInterface> places) {
		super(context, android.R.layout.simple_list_item_2, places);
		this.places = places;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		MarkerInterface place = places.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(place.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(place.vicinity);
		return view;
	}
}
