package app.calling.rtc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import app.registration.country.DialogCallback;
import app.registration.country.InputDialogListener;
import unique.packagename.calling.CallActivity;

/**
 * The in-call buttons of the selected call: mute, speaker, hold (the call's flag), video, transfer
 * (to a number asked for) and hang up (remove). Tapping the panel brings disabled controls back.
 */
public class CallControls extends Fragment {

    public CallActivity callManager;
    public ISipCall call;
    public View root;
    public ToggleButton muteButton;
    public ToggleButton speakerButton;
    public ToggleButton holdButton;
    public ToggleButton videoButton;
    public View hangupButton;
    public View transferButton;
    public boolean controlsEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        callManager = (CallActivity) getActivity();
        root = inflater.inflate(R.layout.calls_fragment_call_controls, container, false);
        muteButton = (ToggleButton) root.findViewById(R.id.call_control_mute);
        speakerButton = (ToggleButton) root.findViewById(R.id.call_control_speaker);
        holdButton = (ToggleButton) root.findViewById(R.id.call_control_hold);
        videoButton = (ToggleButton) root.findViewById(R.id.call_control_video);
        hangupButton = root.findViewById(R.id.call_control_hangup);
        transferButton = root.findViewById(R.id.call_control_transfer);
        root.setOnClickListener(new CallControlClickListener(this));
        muteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                callManager.setMicrophoneMuted(checked);
            }
        });
        speakerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                callManager.setSpeakerOn(checked);
            }
        });
        videoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (button.isPressed()) {
                    callManager.setVideoEnabled(checked);
                }
            }
        });
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askTransferTarget();
            }
        });
        bindCall(call);
        return root;
    }

    /** Asks for the number to transfer the bound call to, and transfers it there. */
    public void askTransferTarget() {
        final ISipCall transferred = call;
        EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.calls_control_transfer)
                .setView(input)
                .setPositiveButton(R.string.button_ok, new InputDialogListener(new DialogCallback() {
                    @Override
                    public void onDialogAction(DialogInterface dialog, Object... which) {
                        if (!TextUtils.isEmpty((String) which[0])) {
                            callManager.transferCall(transferred.getId(), new SipUri((String) which[0], true));
                        }
                    }

                    @Override
                    public void onDialogDismissed(DialogInterface dialog) {
                    }
                }, input))
                .show();
    }

    /** Binds hold and hang up to the call, and enables the controls. */
    public void bindCall(ISipCall call) {
        this.call = call;
        if (root == null) {
            return;
        }
        if (call == null) {
            setControlEnabled(this, false);
            return;
        }
        holdButton.setChecked(call.isHeld());
        holdButton.setOnClickListener(call.isHeld() ? new CallFlagOffClickListener(this, call) : new CallFlagOnClickListener(this, call));
        hangupButton.setOnClickListener(new CallRemoveClickListener(this, call));
        videoButton.setChecked(call.isVideo());
        muteButton.setChecked(call.isMuted());
        setControlEnabled(this, true);
    }

    public void setSpeakerOn(boolean on) {
        if (speakerButton != null && speakerButton.isChecked() != on) {
            speakerButton.setChecked(on);
        }
    }

    public static void setControlEnabled(CallControls controls, boolean enabled) {
        controls.controlsEnabled = enabled;
        if (controls.root == null) {
            return;
        }
        controls.muteButton.setEnabled(enabled);
        controls.speakerButton.setEnabled(enabled);
        controls.videoButton.setEnabled(enabled);
        controls.hangupButton.setEnabled(enabled || controls.call != null);
        controls.transferButton.setEnabled(enabled && controls.call != null);
        controls.holdButton.setEnabled(enabled && controls.call != null && controls.call.isConnected());
    }
}
