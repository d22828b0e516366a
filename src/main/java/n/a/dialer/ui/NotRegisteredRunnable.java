/*
 * Sets the indicator to the not-registered icon. It is posted when the SIP manager reports
 * detaching.
 */
package n.a.dialer.ui;

import com.callmama.rcs.R;

public class NotRegisteredRunnable implements Runnable
{
	public final AccountStatusIndicator indicator;

	public NotRegisteredRunnable(AccountStatusIndicator i)
	{
		indicator = i;
	}
	@Override
	public void run()
	{
		indicator.updateStatus(R.string.account_not_registered);
	}
}
