/*
 * Click handler that removes one call by passing its id to the owner's call manager.
 */
package app.calling.rtc;

import android.view.View;

import com.jalvatra.sip.ISipCall;

public class CallRemoveClickListener implements View.OnClickListener {
	public final ISipCall call;
	public final CallControls owner;
	
	public CallRemoveClickListener(CallControls owner, ISipCall callToCheck) {
		this.owner = owner;
		this.call = callToCheck;
	}

	@Override
	public void onClick(View v) {
		owner.callManager.removeCall(call.getId());
	}
}
