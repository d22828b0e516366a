/*
 * Click handler that clears the call flag of one call by passing its id and false to the owner's
 * call manager.
 */
package app.calling.rtc;

import android.view.View;

import com.jalvatra.sip.ISipCall;

public class CallFlagOffClickListener implements View.OnClickListener {
	public final ISipCall call;
	public final CallControls owner;
	
	public CallFlagOffClickListener(CallControls owner, ISipCall call) {
		this.owner = owner;
		this.call = call;
	}

	@Override
	public void onClick(View v) {
		owner.callManager.setCallFlag(call.getId(), false);
	}
}
