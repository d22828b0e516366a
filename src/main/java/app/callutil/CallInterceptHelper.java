package app.callutil;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.SipUri;

import sip.base.AbstractSipManager;
import sip.base.SipManager2;
import lib.voip.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.sip.SipManager;

/**
 * This class helps to handle calls that are initiated from android native
 * actions.
 * <p>
 * It keeps the number of an intercepted call. If the app is not yet
 * registered, it waits for the registration result before going on.
 */
public class CallInterceptHelper {


    public final static String[] callIntentActions = new String[]{
            "android.intent.action.CALL_PRIVILEGED", "android.intent.action.CALL_DIAL", "android.intent.action.CALL",
            "android.intent.action.NEW_OUTGOING_CALL", "android.intent.action.DIAL"
    };

    public String pendingNumber;
    public Context context;

    public CallInterceptHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the helper to idle by clearing the pending number and removing registrationListener.
     * It runs on every end path: call handled, registration failed, detached, or error.
     */
    public static void reset(final CallInterceptHelper instance) {
        instance.pendingNumber = null;

        ((AbstractSipManager) VippieApplication.getSipManager()).removeListener(
                instance.registrationListener);
    }

    public Handler interceptHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // MSG_WAIT_FOR_check starts handling the pending number. MSG_AFTER_fail finishes it
            // once registration is known.
            switch (msg.what) {
                case MSG_AFTER_fail:
                    try {

                        final String number = pendingNumber;
                        Logger.debug("NativeActionInterceptHelper making call after registration: "
                                + number);
                        // The pending number is the intent's uri ("tel:+12"), called on the paid route as the dialer
                        // calls a number.
                        if (number != null) {
                            CallActivity.startInternationalCall(context, new SipUri(number, true).toFormattedUri(), null);
                        }

                    } catch (Exception e) {
                        Logger.error(
                                "NativeActionInterceptHelper Error while handling call interception: "
                                        + e, e);
                    }

                    // Runs even when the try block threw, so every MSG_AFTER_fail leaves the
                    // helper idle.
                    reset(CallInterceptHelper.this);
                    break;

                case MSG_WAIT_FOR_check:
                    try {

                        final String number = pendingNumber;
                        Logger.debug("NativeActionInterceptHelper making call registration: "
                                + number);

                        // With no pending number there is nothing to wait for. This break leaves
                        // the switch without adding a listener.
                        if (number == null)
                            break;

                        // The listener is added before registered is read a second time. A
                        // registration that completes between the two checks is then caught by the
                        // re-check and not lost. If already registered on the first check, the call
                        // is made at once.
                        if (!((AbstractSipManager) VippieApplication.getSipManager()).registered) {

                            Logger.debug("NativeActionInterceptHelper waiting until register");
                            ((AbstractSipManager) SipManager.getInstance()).addListener(
                                    registrationListener);

                            // already registered meanwhile: go on without waiting for the listener
                            if (((AbstractSipManager) SipManager.getInstance()).registered) {
                                interceptHandler.sendEmptyMessage(MSG_AFTER_fail);
                            }
                        } else {
                            interceptHandler.sendEmptyMessage(MSG_AFTER_fail);
                        }

                    } catch (Exception e) {

                        Logger.warn(
                                "NativeActionInterceptHelper Error while handling call interception: "
                                        + e);

                        // On any error the pending number is dropped and the listener removed.
                        reset(CallInterceptHelper.this);
                    }

                    break;
            }
        }
    };


    /**
     * These are only used as msg.what codes for interceptHandler.
     */
    private final static int MSG_AFTER_fail = 8;
    private final static int MSG_WAIT_FOR_check = 7;


    public SipManager2.SipListener registrationListener = new SipManager2.SipListener() {

        @Override public void onSipStopped(SipManager2 manager) {}

        @Override public void onSipStarted(SipManager2 manager) {}

        @Override public void onSipReset(SipManager2 manager) {}

        @Override public void onAttached(SipManager2 manager) {}

        @Override
        public void onRegistrationResult(SipManager2 sipManager, int result, int details, String message) {
            // Goes on only when result is 200 and details is not 200. Every other combination
            // cancels the intercepted call.
            if (result == 200 && details != 200) {
                interceptHandler.sendEmptyMessage(MSG_AFTER_fail);
            } else {
                Logger.debug("NativeActionInterceptHelper registration failed, intercepted call cancelled");
                reset(CallInterceptHelper.this);
            }
        }

        // Losing the stack is handled the same as a failed registration.
        @Override
        public void onDetached(SipManager2 sipManager) {
            Logger.debug("NativeActionInterceptHelper registration failed, intercepted call cancelled");
            reset(CallInterceptHelper.this);
        }

    };
}
