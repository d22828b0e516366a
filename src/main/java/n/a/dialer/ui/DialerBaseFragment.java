package n.a.dialer.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import app.core.BaseFragment;
import app.settings.callbacks.AppSettings;
import app.sip.core.PhoneNumbers;
import sip.base.AbstractSipManager;
import sip.base.SipManager2;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.sip.SipManager;

/**
 * Base of the dialer screens: knows the SIP manager, blocks calls while the server refuses the
 * account (403), and places a call to a dialed number.
 */
public abstract class DialerBaseFragment extends BaseFragment {

	public SipManager2 sipManager;
	/** Set while the SIP server refuses the account: calls would be refused too. */
	public boolean callsBlocked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sipManager = SipManager.getInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
		sipManager = SipManager.getInstance();
		callsBlocked = sipManager instanceof AbstractSipManager && ((AbstractSipManager) sipManager).lastStatus == 403;
	}

	/**
	 * Calls the number (international form, with its country code): network-only numbers through
	 * the system dialer, others through the call screen as a paid call. The displayed form names
	 * the call.
	 */
	public void placeCall(String number, String displayedNumber) {
		if (TextUtils.isEmpty(number) || getActivity() == null) {
			return;
		}
		if (NativeNumbers.isNativeNumber(number)) {
			VippieApplication.nativeCall(getActivity(), number);
			return;
		}
		if (callsBlocked) {
			return;
		}
		String dialable = PhoneNumbers.buildE164(number, ((AppSettings) VippieApplication.getAccount()).getCountryCode(), "+");
		SipUri uri = new SipUri(dialable, null, null, TextUtils.isEmpty(displayedNumber) ? dialable : displayedNumber, dialable);
		uri.isPhone = true;
		CallActivity.startInternationalCall(getActivity(), uri.toFormattedUri(), null);
	}
}
