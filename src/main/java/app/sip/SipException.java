package app.sip;

/**
 * The root SIP exception
 *
 */
public class SipException extends Exception
{

	/**
	 * Default ctor
	 * 
	 * @param msg The message
	 */
	public SipException(String msg)
	{
		// msg usually names the failing wrapper call and the status it returned.
		super(msg);
	}
}
