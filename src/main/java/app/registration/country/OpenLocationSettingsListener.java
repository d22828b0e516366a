/*
 * Click listener that opens the system location source settings screen from the held activity,
 * whatever button was pressed.
 */
package app.registration.country;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class OpenLocationSettingsListener implements DialogInterface.OnClickListener {

        public final Activity activity;

        public OpenLocationSettingsListener(Activity activity){
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A standard settings action, so the intent needs no extra data.
            Intent intent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
        }
    }
