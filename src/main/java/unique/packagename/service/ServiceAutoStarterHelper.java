/*
 * Broadcast receiver that hands its context to ServiceAutoStarter.startServiceIfAllowed, which
 * decides whether to register.
 */
package unique.packagename.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceAutoStarterHelper extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceAutoStarter.startServiceIfAllowed(context);
    }
}
