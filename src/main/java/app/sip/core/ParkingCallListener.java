/*
 * SIP listener that acts only when told the SIP stack has stopped; every other callback does
 * nothing. It then queues a task on the service executor. The task places a call to the stored uri
 * with the hold flag and the call's parking slot, stores the returned id in call.cipherCallId, and
 * unregisters the call's listener.
 */
package app.sip.core;

import com.jalvatra.sip.SipUri;

import lib.voip.log.AppLog;
import sip.base.SipManager2;

import util.StringUtils;

import app.contact.service.ServiceExecutor;
import app.contact.service.SipService;

import unique.packagename.sip.ParkingSipCall;

public class ParkingCallListener implements SipManager2.SipListener {
    public final ParkingSipCall call;
    public final boolean hold;
    public final SipUri uri;

    public ParkingCallListener(ParkingSipCall call, boolean hold, SipUri uri) {
        this.call = call;
        this.hold = hold;
        this.uri = uri;
    }

    @Override
    public void onSipStopped(SipManager2 sipManager) {
        AppLog.Logger.info("ParkingSipCall pjsip stack and accounts ready, make parking call");
        ServiceExecutor serviceExecutor = StringUtils.getServiceExecutor();
        // The call is made on the executor's thread rather than inside the callback, and
        // unregistering happens in the same task only after cipherCallId is set.
        serviceExecutor.enqueue(new Runnable() {
            @Override
            public void run() {
                call.cipherCallId = SipService.makeCallWithHeader(uri, hold, call.parkingSlot);
                call.unregisterListener();
            }
        });
    }

    @Override
    public void onRegistrationResult(SipManager2 sipManager, int accountId, int status, String otherData) {
    }

    @Override
    public void onSipStarted(SipManager2 sipManager) {
    }

    @Override
    public void onAttached(SipManager2 sipManager2) {
    }

    @Override
    public void onDetached(SipManager2 sipManager) {
    }

    @Override
    public void onSipReset(SipManager2 sipManager) {
    }
}
