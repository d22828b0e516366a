/*
 * Shows the SIP account's registration state as an icon in an ImageView. The listener does not
 * touch the view itself. On registration results, resets and detaching it posts a runnable to
 * uiHandler, so the icon changes on that handler's thread rather than in the SIP callback.
 * RegistrationStateRunnable calls refreshStatus, which turns the manager's registered and
 * registering flags into a string id. updateStatus then turns that id into a drawable.
 */
package n.a.dialer.ui;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.callmama.rcs.R;

import app.profile.ProfileRepository;

import sip.base.AbstractSipManager;
import sip.base.SipManager2;
import unique.packagename.VippieApplication;

public class AccountStatusIndicator {

	/**
	 * Attach, start and stop events are ignored. For the other events, a null icon is the only
	 * thing that stops the post.
	 */
	public SipManager2.SipListener registrationListener = new SipManager2.SipListener() {

		@Override
		public void onRegistrationResult(SipManager2 sipSimpleAndroid, int resultCode, int event, String msg) {
			if (statusIcon != null) {
				uiHandler.post(new RegistrationStateRunnable(AccountStatusIndicator.this));
			}
		}

		@Override
		public void onDetached(SipManager2 sipSimpleAndroid) {
			if (statusIcon != null) {
				uiHandler.post(new NotRegisteredRunnable(AccountStatusIndicator.this));
			}
		}
		@Override
		public void onAttached(SipManager2 sipSimpleAndroid) {
		}

		@Override
		public void onSipStarted(SipManager2 sipSimpleAndroid) {
		}

		@Override
		public void onSipStopped(SipManager2 sipSimpleAndroid) {
		}

		@Override
		public void onSipReset(SipManager2 sipSimpleAndroid) {
			if (statusIcon != null) {
				uiHandler.post(new RegistrationStateRunnable(AccountStatusIndicator.this));
			}
		}
	};

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the indicator.
	 */
	public Handler uiHandler = new Handler();

	public SipManager2 account = VippieApplication.getSipManager();

	public ImageView statusIcon;

	public AccountStatusIndicator(ImageView img) {
		statusIcon = img;
	}

	/**
	 * Any id other than the three handled leaves the icon visible but unchanged. The registered
	 * case shows the current profile's presence icon rather than a fixed drawable.
	 */
	public void updateStatus(int textId) {
		statusIcon.setVisibility(View.VISIBLE);
		switch (textId) {
			case R.string.account_trying_register:
			{
				statusIcon.setImageResource(R.drawable.presence_offline);
				break;
			}
			case R.string.account_not_registered:
			{
				statusIcon.setImageResource(R.drawable.presence_offline);
				break;
			}
			case R.string.account_registered:
			{
				statusIcon.setImageResource(ProfileRepository.presenceIcon(ProfileRepository.getCurrentProfile().getPresenceStatus()));
				break;
			}
		}
	}

	public void refreshStatus() {
		// Assumes the manager is an AbstractSipManager. registered is checked before registering,
		// so a manager with both flags set shows as registered.
		if (((AbstractSipManager) account).registered) {
        	updateStatus(R.string.account_registered);
        } else if (((AbstractSipManager) account).registering) {
        	updateStatus(R.string.account_trying_register);
        } else {
            updateStatus(R.string.account_not_registered);
        }
	}
}
