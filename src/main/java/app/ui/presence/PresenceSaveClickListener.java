/*
 * Save handler for the presence dialog. It shows the typed text and the status icon for the
 * selected radio button, then writes only the changed text and status to the profile and commits
 * them. It tells the web presence manager what changed and dismisses the holder's dialog.
 */
package app.ui.presence;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.core.presence.web.WebPresenceManager;
import app.profile.ContactInfo;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;

import unique.packagename.features.profile.MyProfileEntry;
import unique.packagename.sip.SipManager;

public class PresenceSaveClickListener implements View.OnClickListener {
    final public TextView presenceText;
    final public EditText nameInput;
    final public RadioGroup presenceGroup;
    final public ImageView statusIcon;
    final public DialogHolder owner;

    public PresenceSaveClickListener(
            DialogHolder owner,
            EditText nameInput, TextView presenceText,
            RadioGroup presenceGroup, ImageView statusIcon) {
        this.owner = owner;
        this.nameInput = nameInput;
        this.presenceText = presenceText;
        this.presenceGroup = presenceGroup;
        this.statusIcon = statusIcon;
    }

    @Override
    public void onClick(View v) {
        final String presenceTextStr = nameInput.getText().toString();
        presenceText.setText(presenceTextStr);
        // getCheckedRadioButtonId returns -1 when nothing is checked, which falls to the default
        // status 3.
        int checkedId = presenceGroup.getCheckedRadioButtonId();
        int presenceStatus;
        switch (checkedId) {
            case R.id.presence_away:
                presenceStatus = 4;
                break;
            case R.id.presence_busy:
                presenceStatus = 5;
                break;
            case R.id.presence_online:
                presenceStatus = 2;
                break;
            default:
                presenceStatus = 3;
        }
        statusIcon.setImageResource(ProfileRepository.presenceIcon(presenceStatus));


        ContactInfo profile = ProfileRepository.getCurrentProfile();
        // The editor is created lazily, so when neither field changed nothing is written,
        // committed or reported.
        ProfileEditor editor = null;
        boolean updatedText = !presenceTextStr.equals(profile.getPresenceText());
        if (updatedText) {
            editor = (ProfileEditor) profile.getEditor();
            editor.editor.putString(MyProfileEntry.PRESENCE_TEXT.name(), presenceTextStr);
            // change event for the presence text
            editor.pendingIntents.add(new Intent(MyProfileEntry.PRESENCE_TEXT.name()));
        }

        // Example: busy maps to 5. If the stored status is 2, this is true, only the status is
        // written, and onProfileChanged(true, false) is called.
        boolean updatedStatus = presenceStatus != profile.getPresenceStatus();

        if (updatedStatus) {
            if (editor == null) {
                editor = (ProfileEditor) profile.getEditor();
            }
            editor.editor.putInt(MyProfileEntry.PRESENCE_STATUS.name(), presenceStatus);
        }
        if (editor != null) {
            editor.editor.commit();
            // With no presence manager, the changes are still committed but not reported.
            if (((SipManager) SipManager.getInstance()).presenceManager != null) {
                ((WebPresenceManager) ((SipManager) SipManager.getInstance())
                        .presenceManager)
                        .onProfileChanged(updatedStatus, updatedText);
            }
        }

        // The holder's dialog may be unset, so it is checked for null before the showing and
        // finishing checks.
        boolean canBeDismissed =
                owner.dialog != null &&
                owner.dialog.isShowing() &&
                !owner.activity.isFinishing();
        if (canBeDismissed) {
            owner.dialog.dismiss();
        }
    }
}
