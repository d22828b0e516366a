/*
 * Empty Binder subclass that adds no state or behavior beyond Binder.
 */
package app.contact.service;

import android.os.Binder;

public class SipBinder extends Binder {

    public SipBinder() {
    }
}
