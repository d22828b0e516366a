package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.callmama.rcs.R;
import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.SipUri;

import app.sip.SipManager2;
import chat.http.action.ConferenceInvite;

/**
 * The call screen of a group chat's conference: calls the group's conference number. The first
 * member starts the conference, later ones join the running one.
 */
public class CallGroupChatActivity extends CallActivity {

	public static final String EXTRA_START_CONFERENCE = "EXTRA_START_CONFERENCE";

	/** A call to the group's conference; startConference is set when nobody is in it yet. */
	public static Intent createIntentForNumber(Context context, String groupNumber, boolean startConference) {
		SipUri uri = new SipUri(groupNumber, SipManager2.domain, null, groupNumber);
		uri.isGroup = true;
		Intent intent = new Intent(context, CallGroupChatActivity.class);
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_CALL_TYPE, AbstractSipCall.TYPE_OUTGOING);
		intent.putExtra(EXTRA_CALL_URI, (android.os.Parcelable) uri);
		intent.putExtra(EXTRA_CALL_VIDEO, false);
		intent.putExtra(EXTRA_START_CONFERENCE, startConference);
		return intent;
	}

	@Override
	public void handleIntent(Intent intent) {
		if (intent != null && intent.hasExtra(EXTRA_START_CONFERENCE)) {
			Toast.makeText(this, intent.getBooleanExtra(EXTRA_START_CONFERENCE, true)
					? R.string.calls_conference_starting : R.string.calls_conference_joining, Toast.LENGTH_SHORT).show();
		}
		// Starting the group call calls the other members through the group chat server.
		if (intent != null && intent.getBooleanExtra(EXTRA_START_CONFERENCE, false)) {
			SipUri group = intent.getParcelableExtra(EXTRA_CALL_URI);
			if (group != null) {
				ConferenceInvite.start(this, group.getUser());
			}
		}
		super.handleIntent(intent);
	}
}
