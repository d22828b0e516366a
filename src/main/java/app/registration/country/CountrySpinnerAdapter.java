/*
 * Serves the country string-array to a Spinner. Labels are shaped like 'Name (+49) [de]', and the
 * code parses them for the dial code and the ISO. The collapsed view shows only the flag, while
 * drop-down rows show the full label and the flag. Both load the flag from assets by ISO, and
 * subclasses change the collapsed view by overriding createClosedView, which getView delegates to.
 */
package app.registration.country;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.callmama.rcs.R;
import lib.voip.log.AppLog;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CountrySpinnerAdapter implements SpinnerAdapter {
	
	/**
	 * The greedy '.+' makes the capture take the last bracketed group, so 'Germany (+49) [DE]'
	 * gives 'DE'.
	 */
	public static final Pattern ISO_PATTERN = Pattern
			.compile(".+\\[(.+)\\]");
	/**
	 * Captures what lies between '(+' and the closing ')', such as '49' from 'Germany (+49) [de]'.
	 */
	public static final Pattern CODE_PATTERN = Pattern
			.compile(".+\\(\\+(.+)\\)");
	public Context context;
	public String[] countryNames;

	public CountrySpinnerAdapter(Context context) {
		this.context = context;
		loadCountries(context);
	}

	/**
	 * Same lookup as the fragment's findCountryIndex but over the raw array: a case-sensitive
	 * bracket match, with 0 for an empty ISO or no match.
	 */
	public int indexOfCountry(String iso) {
		if (!iso.equals(""))
			for (int i = 0; i < countryNames.length; i++) {
				String item = countryNames[i].toString();
				if (item.contains("[" + iso + "]"))
					return i;
			}
		return 0;
	}

	public String getDialCode(int position) {
		return parseDialCode((String) getItem(position));
	}
	
	/**
	 * Returns the dial code in lower case, or null when there is no '(+...)' part. A null label
	 * throws inside, is logged and also gives null.
	 */
	public String parseDialCode(String country) {
		try {
			Matcher m = CODE_PATTERN.matcher(country);
			if (m.find()) {
				return m.group(1).toLowerCase();
			}
		} catch (Exception e) {
			AppLog.Logger.warn("RegistrationActivity error parsing country prefix: " + e);
		}
		return null;
	}
	
	public String getIsoAt(int position) {
		return parseIso((String) getItem(position));
	}

	/**
	 * Returns the bracketed ISO in lower case, so 'DE' becomes 'de', which loadFlag uses as the
	 * asset file name; null when there is none.
	 */
	public String parseIso(String country) {
		try {
			Matcher m = ISO_PATTERN.matcher(country);
			if (m.find()) {
				return m.group(1).toLowerCase();
			}
		} catch (Exception e) {
			AppLog.Logger.warn("RegistrationActivity error parsing country prefix: " + e);
		}
		return null;
	}

	public View createClosedView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view =
					LayoutInflater.from(this.context).inflate(
							R.layout.registration_spinner_item_closed, null);
		}
		String text = (String) getItem(position);
		loadFlag(view, text);
		return view;
	}

	public void loadCountries(Context context) {
		// Called from the constructor, so countryNames is set before any other method runs.
		countryNames = context.getResources().getStringArray(R.array.countries_list);
	}

	@Override
	public int getCount() {
		return countryNames.length;
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {

		if (view == null) {
			view =
					LayoutInflater.from(this.context).inflate(R.layout.registration_spinner_item, null);
		}

		String text = (String) getItem(position);

		TextView label = (TextView) view.findViewById(R.id.label);
		label.setText(text);

		loadFlag(view, text);

		return view;
	}

	@Override
	public Object getItem(int position) {
		try {
			return countryNames[position];
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Out of range positions yield an empty item
		}
		return "";
	}

	@Override
	public long getItemId(int position) {
		// Every row has id 0, in line with hasStableIds returning false.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return createClosedView(position, view, parent);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	/**
	 * Cuts the label at ' (', so 'Germany (+49) [de]' becomes 'Germany'. 'Local' is kept whole,
	 * any other label must contain ' (', and null stays null.
	 */
	public final String shortName(String text) {
		if (text != null) {
			if (text.equals("Local")) {
				return text;
			}
			int length = text.indexOf(" (");
			return text.substring(0, length);
		}
		return null;
	}

	/**
	 * Loads the asset 'flags/<iso>.png' into the view's flag image.
	 */
	public void loadFlag(View view, String text) {
		String prefix = parseIso(text);
		boolean success = false;
		ImageView flagImage = (ImageView) view.findViewById(R.id.flag);
		if (prefix != null) {
			try {
				String location = String.format("flags/%s.png", prefix);
				AssetManager manager = context.getAssets();
				InputStream inputStream = null;
				try {
					inputStream = manager.open(location);
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					flagImage.setImageBitmap(bitmap);
					success = true;
				} finally {
					try {
						inputStream.close();
					} catch (Exception ex) {
						// Either stream was NULL or Stream failed to close,
						// anyway it's nothing thing we can do here
					}
				}
			} catch (Throwable e) {
				AppLog.Logger.warn(String.format(
						"RegistrationActivity error loading flag for prefix:%s e:%s",
						prefix, e));
			}
		}
		// Clearing the image on failure stops a recycled view from keeping an earlier row's flag.
		if (!success) {
			flagImage.setImageBitmap(null);
		}
	}
}
