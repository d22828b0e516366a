package app.calling.rtc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;
import com.jalvatra.sip.ISipCall;

import unique.packagename.calling.CallActivity;

/**
 * The in-call buttons of the selected call: mute, speaker, hold (the call's flag), video and hang
 * up (remove). Tapping the panel brings disabled controls back.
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
        bindCall(call);
        return root;
    }

    /** Binds hold and hang up to the call. */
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
        holdButton.setEnabled(controlsEnabled && call.isConnected());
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
        controls.holdButton.setEnabled(enabled && controls.call != null && controls.call.isConnected());
    }
}
