/*
 * Switch listener that stores the switch state as the policy's save-incoming-media flag and saves
 * the policy on every change. It gets the policy through getPolicy rather than reading the field
 * directly.
 */
package app.chatoptions;

import android.widget.CompoundButton;

import unique.packagename.features.policies.Policy;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class PolicyToggleListener implements CompoundButton.OnCheckedChangeListener
{
    public final PolicyOptionsChatFragment fragment;

    public PolicyToggleListener(PolicyOptionsChatFragment f)
    {
        fragment = f;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        Policy p = fragment.getPolicy();
        p.saveIncomingMedia = isChecked;
        p.save();
    }
}
