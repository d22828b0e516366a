/*
 * Combines the avatar-provider listener and the SIP event listener into one type.
 */
package sip.base;

import lib.voip.contacts.ContactAvatarProvider;

public interface SipRegistrationListener extends ContactAvatarProvider.Listener, SipManager2.SipListener {

}
