/*
 * Shows a screen for inviting friends. onCreate reveals only the sharing buttons enabled by
 * AppInfo.sizeTypes and fills the two invite captions with the app name. It then gives each button
 * a listener that receives this activity. Results of activities started with the three request
 * codes come back to onActivityResult, which either starts a background recommendation or sends an
 * SMS or email invite through inviter.
 */
package unique.packagename.features.lordalor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import lib.voip.log.AppLog;

import java.util.ArrayList;

import app.core.BaseActivity;

import app.recommendation.RecommendationProvider;
import app.recommendation.RecommendationSetThread;
import app.lordalor.ContactPickClickListener;
import app.lordalor.InviteChannelClickListener;
import app.lordalor.InviteContactsClickListener;
import app.lordalor.NoOpClickListener;
import app.lordalor.LordaLorContactsClickListener;
import app.lordalor.LordaLorHelper;
import app.lordalor.TwitterInviteClickListener;
import app.sip.core.PhoneNumbers;
import app.callutil.AppInfo;

import org.apache.http.message.BasicNameValuePair;

public class LordaLorActivity extends BaseActivity {
	/**
	 * Request codes matched in onActivityResult; each one decides which extra holds the picked
	 * SipUri and what is done with it.
	 */
	private static final int REQUEST_CODE_RECOMMEND = 1;
	private static final int REQUEST_CODE_SMS = 2;
	private static final int REQUEST_CODE_MAIL = 3;

	public ImageButton smsButton;
	public ImageButton mailButton;
	public ImageButton facebookButton;
	public ImageButton twitterButton;

	public ViewSwitcher dollarsSwitcher;

	public TextView urlGetDollars;
	public TextView inviteByVippie;
	public TextView inviteAndCall;
	public LinearLayout whoInvitesLayout;
	public ImageView whoInvitesIcon;
	public TextView whoInvitesText;

	/**
	 * Contact passed in by createIntent under "extra_contact"; it is null when the intent was
	 * built without one.
	 */
	public Contact contact;

	public Context context;
	/**
	 * Set in onCreate, which Android runs before onActivityResult, so the SMS and mail cases can
	 * use it.
	 */
	public LordaLorHelper inviter;

	public RecommendationProvider recommendationProvider = new RecommendationProvider();

	public LordaLorActivity() {
		// the handler is created but not kept
		new Handler();
	}

	/**
	 * onCreate reads the contact back from the same "extra_contact" key, so the two keys must stay
	 * equal.
	 */
	public static Intent createIntent(Context context, Contact contact) {
		Intent intent = new Intent(context, LordaLorActivity.class);
		intent.putExtra("extra_contact", contact);
		return intent;
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.more_tell_friends);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker, are skipped here, but
		// super.onActivityResult still runs for every result.
		if (resultCode == RESULT_OK) {
			SipUri uri;
			switch (requestCode) {
			case REQUEST_CODE_RECOMMEND:
				uri = data.getParcelableExtra("uri");
				if (uri != null) {
					String number = uri.getNumber();
					number = PhoneNumbers.toDialable(number);
					AppLog.Logger.debug("Tell friend activity: number picked and prepared: " + number);
					// The length is measured on the dialable form. A 12-character result passes,
					// while a 6- or 16-character one is dropped without any log line.
					int length = number.length();
					// only numbers of 7 to 15 characters are recommended
					if (length >= 7 && length <= 15) {
						ArrayList params = new ArrayList<>(2);
						params.add(new BasicNameValuePair("t", "pn"));
						params.add(new BasicNameValuePair("v", number));
						// The request runs on its own thread so onActivityResult returns at once;
						// the prepared number is sent as the value of "v".
						new RecommendationSetThread(recommendationProvider, params, number).start();
					}
				} else {
					AppLog.Logger.warn("No contact in activity result!");
				}
				break;
			case REQUEST_CODE_SMS:
				uri = data.getParcelableExtra("uri");
				// SMS invites use the uri's user part from the "uri" extra, while the mail case
				// reads a different extra, "extra_phone", and passes getNumber() with an empty
				// first argument.
				if (uri != null) inviter.sendSmsInvite(uri.user);
				break;
			case REQUEST_CODE_MAIL:
				uri = data.getParcelableExtra("extra_phone");
				if (uri != null) inviter.sendEmailInvite("", uri.getNumber());
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tell_friend);

		contact = getIntent().getParcelableExtra("extra_contact");
		inviter = new LordaLorHelper(this);

		smsButton = (ImageButton) findViewById(R.id.tell_sms);
		mailButton = (ImageButton) findViewById(R.id.tell_mail);
		facebookButton = (ImageButton) findViewById(R.id.tell_facebook);
		twitterButton = (ImageButton) findViewById(R.id.tell_twitter);

		// Each entry of AppInfo.sizeTypes reveals one container: 0 for SMS, 1 for mail, 3 for
		// Twitter. Any other value is ignored, so containers with no listed value keep the
		// visibility set in the layout.
		for (int c : AppInfo.sizeTypes) {
			switch (c) {
			case 0: {
				findViewById(R.id.tell_sms_container).setVisibility(View.VISIBLE);
				break;
			}
			case 1: {
				findViewById(R.id.tell_mail_container).setVisibility(View.VISIBLE);
				break;
			}
			case 3: {
				findViewById(R.id.tell_twitter_container).setVisibility(View.VISIBLE);
				break;
			}
			}
		}

		if (!TextUtils.isEmpty("")) {
			findViewById(R.id.tell_facebook_container).setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty("")) {
			findViewById(R.id.tell_facebook_container).setVisibility(View.VISIBLE);
		}

		urlGetDollars = (TextView) findViewById(R.id.tell_url_get_dolars);
		dollarsSwitcher = (ViewSwitcher) findViewById(R.id.tell_get_dolars_switcher);
		inviteByVippie = (TextView) findViewById(R.id.tell_invite_by_vippie);
		inviteAndCall = (TextView) findViewById(R.id.tell_invite_and_call);
		whoInvitesLayout = (LinearLayout) findViewById(R.id.tell_who_invites);
		whoInvitesIcon = (ImageView) findViewById(R.id.tell_who_invites_icon);
		whoInvitesText = (TextView) findViewById(R.id.tell_who_invites_text);

		context = this;

		// Both captions are format strings that take the app name as their only argument.
		inviteByVippie.setText(String.format(getString(R.string.tell_invite_to_vippie), getString(R.string.app_name)));
		inviteAndCall.setText(String.format(getString(R.string.tell_invite_and_call), getString(R.string.app_name)));

		// Each listener receives this activity, so it can reach public fields such as inviter and
		// contact.
		smsButton.setOnClickListener(new InviteContactsClickListener(this));
		mailButton.setOnClickListener(new ContactPickClickListener(this));
		facebookButton.setOnClickListener(new InviteChannelClickListener(this));
		twitterButton.setOnClickListener(new TwitterInviteClickListener(this));

		whoInvitesLayout.setOnClickListener(new LordaLorContactsClickListener(this));
		urlGetDollars.setOnClickListener(new NoOpClickListener(this));

	}

}
