package app.core.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unique.packagename.calling.AppRTCAudioManager;

/**
 * Follows the wired headset (ACTION_HEADSET_PLUG, extra "state" 1 = plugged in) for the call's
 * audio routing.
 */
public class WiredHeadsetReceiver extends BroadcastReceiver {
    public final AppRTCAudioManager audioManager;

    public WiredHeadsetReceiver(AppRTCAudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        audioManager.updateAudioDeviceState(context, plugged);
    }
}
