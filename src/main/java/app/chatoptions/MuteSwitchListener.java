/*
 * Switch listener for muting a chat. Turning it on opens the mute dialog with a handler that
 * applies the choice. Turning it off clears the mute in the policy, saves the policy and refreshes
 * the views.
 */
package app.chatoptions;

import android.widget.CompoundButton;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class MuteSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    public final PolicyOptionsChatFragment fragment;

    public MuteSwitchListener(PolicyOptionsChatFragment f)
    {
        fragment = f;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
        {
            MuteDialogFragment muteDialog = new MuteDialogFragment();
            // The handler gets the dialog itself so that it can read the selected period and
            // checkbox state when OK is pressed.
            muteDialog.choiceListener = new MuteChoiceHandler(fragment, muteDialog);
            muteDialog.show(fragment.getChildFragmentManager(), "MUTE_DIALOG_TAG");
        }
        else
        {
            fragment.policy.resetMute();
            fragment.policy.save();
            fragment.refreshViews();
        }
    }
}
