/*
 * Shows one contact's personal details: name, sex, birthday, city, country code and a flag image
 * read from the app assets. onCreate takes the login from the extra written by putLogin. With no
 * login it binds the default profile. Otherwise it binds whatever the repository already holds for
 * that login and starts a download whose successful result returns through DetailsCallback and
 * rebinds the same views. Every view update goes through bindContact, which relies on onCreate
 * having looked up the views first.
 */
package unique.packagename.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callmama.rcs.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import app.core.BaseActivity;
import app.profile.ContactInfo;
import app.profile.ProfileDownloadAction;
import app.profile.ProfileRepository;

import unique.packagename.http.IHttpAction;

public class PersonalDetailsActivity extends BaseActivity {

	public String login;
	public TextView firstNameView;
	public TextView lastNameView;
	public TextView sexView;
	public TextView birthdayView;
	public TextView cityView;
	public TextView countryView;
	public ImageView flagView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null or empty when the starting intent was not built with putLogin; the branch below
		// treats both cases as "show the default profile".
		login = getIntent().getStringExtra(EXTRA_LOGIN);

		setContentView(R.layout.contact_info_personal_details);

		firstNameView = findViewById(R.id.profile_first_name_val);
		lastNameView  = findViewById(R.id.profile_last_name_val);
		sexView       = findViewById(R.id.profile_sex_val);
		birthdayView  = findViewById(R.id.profile_birthday_val);
		cityView      = findViewById(R.id.profile_city_val);
		countryView   = findViewById(R.id.contact_personal_details_country);
		flagView      = findViewById(R.id.contact_personal_details_flag);

		if (TextUtils.isEmpty(login)) {
			// The returned profile is bound at once; DetailsCallback rebinds the views if the
			// repository later reports success.
			bindContact(ProfileRepository.loadDefaultProfile(this, new DetailsCallback(), false));
		} else {
			final DetailsCallback callback = new DetailsCallback();
			final ContactInfo contact = ProfileRepository.getProfile(login);
			// show what is known now, the download refreshes it through the callback
			new ProfileRepository.ProfileFetchAction(this, login, callback).execute(new IHttpAction[]{new ProfileDownloadAction(login)});
			bindContact(contact);
		}
	}

	public final void bindContact(@NonNull ContactInfo contact) {
		firstNameView.setText(contact.getFirstName());
		lastNameView.setText(contact.getLastName());
		sexView.setText(contact.getSex());
		birthdayView.setText(contact.getBirthdayText(this));
		cityView.setText(contact.getCity());
		countryView.setText(contact.getCountryIso());
		try {
			Bitmap bitmap = null;

			InputStream stream = null;
			// Locale.ROOT makes the lower-casing independent of the device language, so a code
			// such as "IT" maps to flags/it.png even under a Turkish locale.
			final String flagImgUrl = String.format("flags/%s.png", contact.getCountryIso().toLowerCase(Locale.ROOT));
			try {
				stream = getAssets().open(flagImgUrl);
				bitmap = BitmapFactory.decodeStream(stream);
			} finally {
				// Errors from closing are swallowed, so they cannot replace an exception from
				// opening or discard a bitmap that was already decoded.
				try {
					stream.close();
				} catch (Exception ignored) {
				}
			}

			flagView.setImageBitmap(bitmap);
		} catch (IOException e) {
			// When no asset exists for the country code, the error is only logged and the flag
			// view keeps its previous image.
			Log.e("PersonalDetailsAct", "", e);
		}
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.contact_info_personal_details);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return switch (item.getItemId()) {
			case android.R.id.home -> {
				finish();
				yield true;
			}
			default -> false;
		};
	}

	/**
	 * Receives the download result: success rebinds the views, and failure leaves the data already
	 * shown.
	 */
	private class DetailsCallback implements ProfileRepository.ProfileCallback {
		@Override
		public void onSuccess(@NonNull ContactInfo contact) {
			showInfo(PersonalDetailsActivity.this, contact);
		}

		@Override
		public void onFailure() {
		}
	}

	private static final String EXTRA_LOGIN = "extra_login";

	public static void showInfo(@NonNull PersonalDetailsActivity activity, @NonNull ContactInfo contact) {
		activity.bindContact(contact);
	}

	/**
	 * Callers add the login here before starting this activity; onCreate reads it back under the
	 * same key.
	 */
	public static void putLogin(@NonNull Intent intent, @NonNull String login) {
		intent.putExtra(EXTRA_LOGIN, login);
	}
}
