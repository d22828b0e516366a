/*
 * Reuses RegistrationFragment's number verification flow to change the account's number, shown
 * inside a dimmed dialog container. onAttach requires the host to implement
 * ChangeNumberResultListener. When new credentials arrive, saveUserData stores them, restarts SIP
 * registration if the service handler exists, reports the new number to the host and removes this
 * fragment.
 */
package registration.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.registration.listener.RegistrationStateListener;
import app.contact.service.SipService;
import app.contact.service.SipStartRunnable;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import lib.voip.log.AppLog;

import unique.packagename.VippieApplication;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Registration number change page
 */
public class ChangeNumberFragment extends RegistrationFragment implements RegistrationStateListener {

    public View activityView;
    public View groupView;
    public View dialogContainer;
    public ChangeNumberResultListener resultListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing at attach time means a host without the callback is reported before
            // saveUserData needs the callback.
            resultListener = (ChangeNumberResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChangeNumberResult");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Puts the shared state controller into state 1 right after the base view is built.
        stateController.onStateChanged(1);
        return view;
    }

    @Override
    public int getLayoutId() {
        return R.layout.change_number_group_view;
    }


    @Override
    public String getActivatedMessage() {
        return getText(R.string.registration_set_new_number_set).toString();
    }

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        dialogContainer = inflater.inflate(R.layout.dimmed_dialog_custom_container, null);
        LinearLayout dialogLayout = dialogContainer.findViewById(R.id.container);
        // With attachToRoot set to true, inflate returns dialogLayout itself, so groupView is that
        // container and the lookup below searches the newly attached content.
        groupView = inflater.inflate(R.layout.change_number_group_view, dialogLayout, true);
        activityView = groupView.findViewById(R.id.activity_view);

        TextView infoView = activityView.findViewById(R.id.registration_create_info);
        infoView.setText(getActivity().getResources()
                .getString(R.string.registration_activation_new_number));
        // The dimmed container, not the group view, becomes the fragment's root view.
        return dialogContainer;
    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void saveUserData(String codeUserName, String password, String rpid, RegistrationNumber registrationNumber) {
        // Each key must already exist in the settings map, because its entry's value is assigned
        // directly; the prepared number is used as both the registration user name and the display
        // name.
        SettingsStore settingsStore = ((AppSettings) VippieApplication.getAccount()).settingsStore;
        settingsStore.settings.get("settings_key_user_name").value = codeUserName;
        settingsStore.settings.get("settings_key_password").value = password;
        settingsStore.settings.get("settings_key_registration_username").value = registrationNumber.preparedNumber;
        settingsStore.settings.get("settings_key_display_name").value = registrationNumber.preparedNumber;
        settingsStore.saveToDefaultPrefs();

        AppLog.Logger.info("ChangeNumberFragment reregistering");
        // The SIP restart is skipped when no service handler exists; the rest of the save still
        // runs.
        if (SipService.serviceHandler != null) {
            SipService.serviceHandler.post(new SipStartRunnable());
        }
        resultListener.onNumberChanged(registrationNumber.preparedNumber);
        closeAndReturn();
    }

    public final void closeAndReturn() {
        // The fragment must still be attached, because getActivity is dereferenced here; the
        // fragment manager commits the removal asynchronously.
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(this)
                .commit();
    }


    public interface ChangeNumberResultListener {
        void onNumberChanged(String newNumber);
    }

    @Override
    public boolean isUpdateModeHook() {
        return true;
    }


}
