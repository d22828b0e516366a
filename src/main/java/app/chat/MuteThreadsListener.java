/*
 * Applies the mute length picked in MuteDialogFragment to every thread that was selected when the
 * dialog opened, through MsgThreadsFragment.updatePolicy.
 */
package app.chat;

import android.content.DialogInterface;

import app.callutil.DateFormatter;

import app.chatoptions.MuteDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unique.packagename.events.data.EventData;

public class MuteThreadsListener implements MuteDialogFragment.MuteChoiceListener {

    public final MsgThreadsFragment msgThreadsFragment;
    public final List<EventData> threads;
    public final MuteDialogFragment dialog;

    public MuteThreadsListener(MsgThreadsFragment msgThreadsFragment, MuteDialogFragment dialog, List<EventData> threads) {
        this.msgThreadsFragment = msgThreadsFragment;
        this.dialog = dialog;
        this.threads = threads;
    }

    @Override
    public void onChoice(int choice) {
        Date now = Calendar.getInstance().getTime();
        // Only the positive button applies a change; any other button leaves every thread's policy
        // untouched.
        if (choice == DialogInterface.BUTTON_POSITIVE) {
            // Choice 0 gives now plus 8 hours, 1 gives now plus 7 days, 2 now plus one month; any
            // other index keeps the current time. updatePolicy also gets the raw index and the
            // dialog's muted flag.
            Date muteUntil = now;
            switch (dialog.selectedChoice) {
                case 0:
                    muteUntil = DateFormatter.addHours(now, 8);
                    break;
                case 1:
                    muteUntil = DateFormatter.addDays(now, 7);
                    break;
                case 2:
                    muteUntil = DateFormatter.addMonths(now, 1);
                    break;
            }
            for (EventData thread : threads) {
                MsgThreadsFragment.updatePolicy(msgThreadsFragment, thread, dialog.selectedChoice, muteUntil, dialog.muted);
            }
        }
    }
}
