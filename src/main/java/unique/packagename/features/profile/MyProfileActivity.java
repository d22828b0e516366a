package unique.packagename.features.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.callmama.rcs.R;
import com.google.android.material.textfield.TextInputLayout;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.core.BaseActivity;
import app.http.response.HttpResponse;
import app.profile.ContactInfo;
import app.profile.DetailsClickListener;
import app.profile.EditNameClickListener;
import app.profile.EditPhotoClickListener;
import app.profile.ProfileData;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.profile.ProfileUiCallback;
import app.profile.ProfileWriter;
import app.profile.ToggleClickListener;
import app.profile.UsernameSubmitClickListener;
import app.settings.callbacks.AppSettings;
import app.ui.presence.CustomDialog;
import app.ui.presence.DialogHolder;
import app.ui.presence.PresenceSaveClickListener;
import common.http.HttpRequestSender;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.imageloader.AppImageLoader;

import static unique.packagename.features.profile.MyProfileEntry.FIRST_NAME;
import static unique.packagename.features.profile.MyProfileEntry.SHARE_PHONE;

/**
 * The user's own profile: photo, name, user name, presence, whether the number is shown to others,
 * and the details screen. Changes are kept in the profile's editor and uploaded when the screen
 * closes. The user name is set on the server at once (/username.ashx: 200 set, 408 taken, 405
 * server error).
 */
public class MyProfileActivity extends BaseActivity {

	public static final int REQUEST_PHOTO = 5;
	public static final int REQUEST_DETAILS = 6;

	public final Handler handler = new Handler();
	public ContactInfo contactInfo;
	public ProfileWriter editor;
	public ImageView avatarView;
	public TextView nameView;
	public TextView usernameView;
	public TextView statusView;
	public ImageView statusIcon;
	public TextView shareOnView;
	public TextView shareOffView;
	public UsernameForm formHolder;
	public ProfileUiCallback avatarCallback;

	/**
	 * The user-name dialog.
	 */
	public static class UsernameForm {
		public final Context context;
		public final AlertDialog dialog;
		public final EditText usernameField;
		public final TextInputLayout inputLayout;

		public UsernameForm(Context context, AlertDialog dialog, EditText usernameField, TextInputLayout inputLayout) {
			this.context = context;
			this.dialog = dialog;
			this.usernameField = usernameField;
			this.inputLayout = inputLayout;
		}

		/** Lets the user type again; an error already shown stays until then. */
		public void resetErrors() {
			usernameField.setEnabled(true);
		}

		public void dismiss() {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile_activity);
		contactInfo = ProfileRepository.loadDefaultProfile(this, null, false);
		avatarView = (ImageView) findViewById(R.id.my_profile_avatar);
		nameView = (TextView) findViewById(R.id.my_profile_name);
		usernameView = (TextView) findViewById(R.id.my_profile_username);
		statusView = (TextView) findViewById(R.id.my_profile_status);
		statusIcon = (ImageView) findViewById(R.id.my_profile_status_icon);
		shareOnView = (TextView) findViewById(R.id.my_profile_share_on);
		shareOffView = (TextView) findViewById(R.id.my_profile_share_off);

		avatarView.setOnClickListener(new EditPhotoClickListener(this));
		nameView.setOnClickListener(new EditNameClickListener(this));
		findViewById(R.id.my_profile_details).setOnClickListener(new DetailsClickListener(this));
		shareOnView.setOnClickListener(new ToggleClickListener(this, true));
		shareOffView.setOnClickListener(new ToggleClickListener(this, false));
		statusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEditor(statusView, statusIcon, MyProfileActivity.this);
			}
		});
		avatarCallback = new ProfileUiCallback(this);
		AvatarManager.getInstance().listeners.add(avatarCallback);
		showProfile();
	}

	public final void showProfile() {
		String name = (contactInfo.getFirstName() + " " + contactInfo.getLastName()).trim();
		nameView.setText(name);
		String username = ((ProfileData) contactInfo).getString(MyProfileEntry.USERNAME);
		if (TextUtils.isEmpty(username)) {
			usernameView.setText(R.string.my_profile_set_username);
			usernameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUsernameForm(MyProfileActivity.this);
				}
			});
		} else {
			usernameView.setText(username);
		}
		statusView.setText(contactInfo.getPresenceText());
		statusIcon.setImageResource(ProfileRepository.presenceIcon(contactInfo.getPresenceStatus()));
		showToggle(contactInfo.isSharePhone());
		refreshAvatar(this);
	}

	public final void showToggle(boolean enabled) {
		shareOnView.setSelected(enabled);
		shareOffView.setSelected(!enabled);
	}

	public final ProfileEditor getEditor() {
		if (editor == null) {
			editor = contactInfo.getEditor();
		}
		return (ProfileEditor) editor;
	}

	/**
	 * The presence dialog: the status text and online, away or busy. Saving updates the given views.
	 */
	public static void openEditor(TextView statusView, ImageView statusIcon, AppCompatActivity activity) {
		DialogHolder holder = new DialogHolder(activity);
		CustomDialog dialog = new CustomDialog(activity);
		dialog.withTitle(R.string.my_profile_status_title);
		View content = dialog.inflateContent(R.layout.presence_editor);
		EditText input = (EditText) content.findViewById(R.id.presence_editor_text);
		RadioGroup group = (RadioGroup) content.findViewById(R.id.presence_editor_group);
		ContactInfo profile = ProfileRepository.getCurrentProfile();
		input.setText(profile.getPresenceText());
		switch (profile.getPresenceStatus()) {
			case 4:
				group.check(R.id.presence_away);
				break;
			case 5:
				group.check(R.id.presence_busy);
				break;
			default:
				group.check(R.id.presence_online);
				break;
		}
		dialog.okButton.setOnClickListener(new PresenceSaveClickListener(holder, input, statusView, group, statusIcon));
		holder.dialog = dialog;
		dialog.show();
	}

	public static void openNameEditor(final MyProfileActivity activity) {
		final LinearLayout form = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.my_profile_name_form, null);
		final EditText first = (EditText) form.findViewById(R.id.my_profile_first_name);
		final EditText last = (EditText) form.findViewById(R.id.my_profile_last_name);
		first.setText(activity.contactInfo.getFirstName());
		last.setText(activity.contactInfo.getLastName());
		new AlertDialog.Builder(activity)
				.setTitle(R.string.my_profile_name_title)
				.setView(form)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProfileEditor editor = activity.getEditor();
						editor.editor.putString(FIRST_NAME.name(), first.getText().toString().trim());
						editor.setLastName(last.getText().toString().trim());
						editor.editor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.name(), true);
						editor.commitAndBroadcast(activity);
						activity.showProfile();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void openUsernameForm(MyProfileActivity activity) {
		View form = activity.getLayoutInflater().inflate(R.layout.my_profile_username_form, null);
		EditText field = (EditText) form.findViewById(R.id.my_profile_username_field);
		TextInputLayout layout = (TextInputLayout) form.findViewById(R.id.my_profile_username_layout);
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.my_profile_username_title)
				.setView(form)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		activity.formHolder = new UsernameForm(activity, dialog, field, layout);
		dialog.show();
		form.findViewById(R.id.my_profile_username_submit).setOnClickListener(new UsernameSubmitClickListener(activity));
	}

	public static void openPhotoPicker(MyProfileActivity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.my_profile_photo_title)), REQUEST_PHOTO);
	}

	public static void refreshAvatar(MyProfileActivity activity) {
		String path = AvatarManager.getInstance().getAvatarPath();
		AppImageLoader.getInstance().deleteImage(path);
		AppImageLoader.getInstance().displayPhotoWithSize(path, activity.avatarView,
				activity.nameView.getText().toString(), 0);
	}

	public static void applyToggle(MyProfileActivity activity, boolean enabled) {
		ProfileEditor editor = activity.getEditor();
		editor.editor.putBoolean(SHARE_PHONE.name(), enabled);
		editor.editor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.name(), true);
		editor.editor.commit();
		activity.showToggle(enabled);
	}

	/**
	 * Asks the server to give the user this user name; answers the reply's code (200 set, 408
	 * taken, 405 server error), "0" when no reply came.
	 */
	public static String checkUsername(MyProfileActivity activity, String username) {
		AppSettings settings = (AppSettings) VippieApplication.getAccount();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("l", settings.getLogin()));
		form.add(new BasicNameValuePair("p", settings.getPassword()));
		form.add(new BasicNameValuePair("un", username));
		try {
			HttpPost post = new HttpPost(VippieApplication.getDataManager().buildUrl("/username.ashx"));
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = HttpRequestSender.exchange(post);
			return String.valueOf(response.statusCode);
		} catch (Exception e) {
			AppLog.Logger.warn("checkUsername failed: " + e);
			return "0";
		}
	}

	public static void showError(MyProfileActivity activity, int messageRes) {
		Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show();
		if (activity.formHolder != null) {
			activity.formHolder.resetErrors();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_PHOTO && data != null && data.getData() != null) {
			Bitmap bitmap = readBitmap(data.getData());
			if (bitmap != null) {
				getEditor().saveAvatar(this, bitmap);
				AvatarManager.getInstance().uploadAvatar(bitmap);
			}
		} else if (requestCode == REQUEST_DETAILS) {
			contactInfo = ProfileRepository.getCurrentProfile();
			showProfile();
		}
	}

	public final Bitmap readBitmap(Uri uri) {
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			AppLog.Logger.warn("Cannot read picked photo " + uri + ": " + e);
			return null;
		}
	}

	/**
	 * Uploads pending changes of the profile when the screen closes.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (editor != null) {
			getEditor().editor.commit();
		}
		if (isFinishing() && contactInfo.hasEditor()) {
			getEditor().uploadProfile(getApplicationContext(), null);
		}
	}

	@Override
	public void onDestroy() {
		AvatarManager.getInstance().listeners.remove(avatarCallback);
		super.onDestroy();
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.more_my_profile_details);
	}
}
