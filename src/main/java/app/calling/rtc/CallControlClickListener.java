/*
 * Click handler that calls CallControls.setControlEnabled with true for its owner on every tap.
 */
package app.calling.rtc;

import android.view.View;

public class CallControlClickListener implements View.OnClickListener {
	public final CallControls owner;
	
	public CallControlClickListener(CallControls owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		CallControls.setControlEnabled(owner, true);
	}
}
