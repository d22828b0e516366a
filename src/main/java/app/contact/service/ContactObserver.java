/*
 * Sets the default-preferences flag "contactChange" to true when it is told of a content change,
 * so other code can later see that contacts changed. ContactWatchService registers it on the
 * contacts URI.
 */
package app.contact.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

public class ContactObserver extends ContentObserver {
    public Context context;

    public ContactObserver(Handler handler,Context context) {
        super(handler);
        this.context = context;
    }


    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.e("ContatWaServic","onChange");
        // Changes that report selfChange as true are skipped; only other changes set the flag.
        if(!selfChange) {
            //Set preferences marker
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
            // This class only ever sets the flag and never clears it.
            preferences.edit().putBoolean("contactChange",true).apply();

        }
    }


}
