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
    public void onCheckedChanged(CompoundButton arg0, boolean arg1)
    {
        // Switching on only opens the mute dialog, and the policy changes after OK. Switching off
        // clears the mute and saves at once.
        if (arg1)
        {
            MuteDialogFragment muteDialog = new MuteDialogFragment();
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
