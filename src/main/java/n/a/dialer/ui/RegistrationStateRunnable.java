/*
 * Re-reads the SIP manager's registration flags through refreshStatus. It is posted on
 * registration results and resets.
 */
package n.a.dialer.ui;

public class RegistrationStateRunnable implements Runnable
{
	public final AccountStatusIndicator indicator;

	public RegistrationStateRunnable(AccountStatusIndicator i)
	{
		indicator = i;
	}
	@Override
	public void run()
	{
		indicator.refreshStatus();
	}
}
