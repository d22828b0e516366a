package app.calling.rtc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;
import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Map;
import java.util.TreeMap;

/**
 * The call screen's pages: one per call, by page index. The selected call is shown large (name,
 * state, duration), the others are listed below it; tapping one selects it.
 */
public class CallPagesFragment extends Fragment {

    public final Map<Integer, ISipCall> calls = new TreeMap<Integer, ISipCall>();
    public int selectedIndex = 0;
    public TextView nameView;
    public TextView stateView;
    public TextView durationView;
    public LinearLayout otherCallsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calls_fragment_call_pages, container, false);
        nameView = (TextView) view.findViewById(R.id.call_page_name);
        stateView = (TextView) view.findViewById(R.id.call_page_state);
        durationView = (TextView) view.findViewById(R.id.call_page_duration);
        otherCallsView = (LinearLayout) view.findViewById(R.id.call_page_others);
        refreshPages();
        return view;
    }

    /** Puts the call on the page it has, or on the next free page. Returns the page index. */
    public int putCall(ISipCall call) {
        for (Map.Entry<Integer, ISipCall> entry : calls.entrySet()) {
            if (entry.getValue().getId() == call.getId()) {
                entry.setValue(call);
                return entry.getKey();
            }
        }
        int index = 0;
        while (calls.containsKey(index)) {
            index++;
        }
        calls.put(index, call);
        if (calls.size() == 1) {
            selectedIndex = index;
        }
        return index;
    }

    public void removeCall(int callId) {
        Integer found = null;
        for (Map.Entry<Integer, ISipCall> entry : calls.entrySet()) {
            if (entry.getValue().getId() == callId) {
                found = entry.getKey();
            }
        }
        if (found != null) {
            calls.remove(found);
            if (found == selectedIndex && !calls.isEmpty()) {
                selectedIndex = calls.keySet().iterator().next();
            }
        }
    }

    public ISipCall getSelectedCall() {
        return calls.get(selectedIndex);
    }

    public void refreshPages() {
        if (nameView == null) {
            return;
        }
        ISipCall selected = getSelectedCall();
        if (selected != null) {
            nameView.setText(displayName(selected));
            stateView.setText(stateText(selected));
            long seconds = selected.getDuration() / 1000;
            durationView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        } else {
            nameView.setText("");
            stateView.setText(R.string.calls_state_ended);
            durationView.setText("");
        }
        otherCallsView.removeAllViews();
        for (final Map.Entry<Integer, ISipCall> entry : calls.entrySet()) {
            if (entry.getKey() == selectedIndex) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(displayName(entry.getValue()) + " - " + stateText(entry.getValue()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = entry.getKey();
                    refreshPages();
                }
            });
            otherCallsView.addView(row);
        }
    }

    public String displayName(ISipCall call) {
        if (call.getContact() != null && call.getContact().displayName != null) {
            return call.getContact().displayName;
        }
        SipFormattedUri uri = call.getUri();
        if (uri == null) {
            return "";
        }
        if (uri.displayName != null && uri.displayName.length() > 0) {
            return uri.displayName;
        }
        return uri.getUser();
    }

    public String stateText(ISipCall call) {
        if (call.isHeld()) {
            return getString(R.string.calls_state_on_hold);
        }
        switch (call.getState()) {
            case AbstractSipCall.STATE_CALLING:
                return getString(R.string.calls_state_calling);
            case AbstractSipCall.STATE_INCOMING:
                return getString(call.isVideo() ? R.string.calls_state_incoming_video : R.string.calls_state_incoming);
            case AbstractSipCall.STATE_EARLY:
                return getString(call.isIncoming() ? R.string.calls_state_incoming : R.string.calls_state_ringing);
            case AbstractSipCall.STATE_CONNECTING:
                return getString(R.string.calls_state_connecting);
            case AbstractSipCall.STATE_CONFIRMED:
                return getString(R.string.calls_state_connected);
            default:
                return getString(R.string.calls_state_ended);
        }
    }
}
