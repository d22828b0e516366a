/*
 * Spinner adapter whose collapsed view shows a country's short name, an optional text color and
 * its flag; drop-down rows come from the parent class.
 */
package app.registration.country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callmama.rcs.R;

public class ClosedCountrySpinnerAdapter extends CountrySpinnerAdapter {
  
  // Collapsed item text color
  public int textColor = -2;
  
  public ClosedCountrySpinnerAdapter(Context context) {
    super(context);
  }
  
  @Override
  public View createClosedView(int position, View view, ViewGroup parent) {
    // A recycled view is reused, and only a new one is inflated.
    if (view == null) {
      view =
          LayoutInflater.from(this.context).inflate(
              R.layout.registration_spinner_item_closed_label, null);
    }
    
    String text = this.countryNames[position];
    TextView label = (TextView) view.findViewById(R.id.label);
    label.setText(shortName(text));
    // The value -2 leaves the layout's own color in place.
    if (this.textColor != -2) {
      label.setTextColor(this.textColor);
    }
    loadFlag(view, text);
    return view;
  }
}
