/*
 * Stand-in for com.jalvatra.pjsipwrapper.PJSIPWrapper, the Java face of the native SIP stack (a pjsua build reached
 * through JNI), which can't be had here. It keeps the stack's settings, accounts, calls and presence subscriptions in
 * memory and makes its callbacks on its own worker thread, as the native stack does:
 * - a REGISTER (on account creation with register-on-add, registerAccount, networkChanged) is answered by the
 *   registrar hook and reported as the app-local broadcast <package>.REGSTATE_CHANGED (int EXTRA_REGSTATE = SIP
 *   status code, String EXTRA_REGSTATE_INFO = reason phrase), followed, when accepted, by <package>.SIP_ACOUNTS_MSG
 *   (accounts ready);
 * - a MESSAGE sent (sendSMS) is handed to the registrar hook; a MESSAGE that arrives (receiveMessage) goes to the
 *   listener set with setListener.
 * - calls: makeCall sends the INVITE to the registrar hook (invite), which answers with a SIP code: 180 makes the call
 *   ring (EARLY), 200 connects it, a final error ends it. The other side answers or hangs up through remoteAnswer and
 *   remoteHangup, and an incoming INVITE arrives through incomingCall. makeCallToParking sends the INVITE with the
 *   parked call's header to the hook's pickUp. Each change of a call's state goes to the
 *   CallListener set with setCallListener (pjsua's on_incoming_call / on_call_state), with states as pjsip's
 *   invite session states (0 NULL, 1 CALLING, 2 INCOMING, 3 EARLY, 4 CONNECTING, 5 CONFIRMED, 6 DISCONNECTED).
 * - presence: publishPresence (the other side's PUBLISH) stores a user's state; a subscribed URI's state is reported
 *   as the app-local broadcast <package>.SIP_PRESENCE (onPresenceChangedUriExtra, onPresenceChangedStatusExtra:
 *   2 online, 3 offline, 4 away, 5 busy, onPresenceChangedTextExtra, onPresenceChangedTimestampExtra), on subscribe
 *   and on every change.
 * - INFO: receiveInfo (another user's SIP INFO) is reported as <package>.SIP_INFO_MSG (EXTRA_URI, EXTRA_SIP_INFO_BODY).
 * - voicemail: voicemailWaiting (the voicemail server's NOTIFY) is reported as <package>.MWI (EXTRA_MESSAGE_BODY).
 * The registrar hook stands for the SIP server; the backend stand-in sets its own with setRegistrar. By default every
 * account with a user name and a password is registered (200, else 401) and every message that carries an id is
 * confirmed back to its sender with "~[CONF:id]".
 * Results are status codes, 0 for success, or ids (account, call) that are negative on failure.
 */
package com.jalvatra.pjsipwrapper;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PJSIPWrapper {

    /** Listener of incoming MESSAGEs: sender URI, recipient URI, body, subject. */
    public interface a {
        void a(String from, String to, String content, String subject);
    }

    /** The SIP server side of the stack. */
    public interface Registrar {
        /** The SIP status code that answers a REGISTER of the user at the registrar URI. */
        int register(String registrarUri, String user, String password);

        /** Takes a MESSAGE sent; confId is the id of the app message it carries, or null. */
        void message(String from, String to, String text, String mimeType, String confId);

        /** The SIP code that answers an INVITE from the account to the target URI; 180 = the callee rings. */
        default int invite(String from, String to, boolean video) {
            return 180;
        }

        /** The SIP code that answers a call to the parking service picking up the parked call the header names. */
        default int pickUp(String from, String to, String header, boolean video) {
            return invite(from, to, video);
        }
    }

    /** Call events of the stack (pjsua's on_incoming_call and on_call_state). */
    public interface CallListener {
        void onIncomingCall(int accountId, int callId, String from, boolean video);

        void onCallState(int callId, int state, int statusCode);
    }

    public static final int CALL_NULL = 0;
    public static final int CALL_CALLING = 1;
    public static final int CALL_INCOMING = 2;
    public static final int CALL_EARLY = 3;
    public static final int CALL_CONNECTING = 4;
    public static final int CALL_CONFIRMED = 5;
    public static final int CALL_DISCONNECTED = 6;

    private static final int STATUS_OK = 0;
    private static final int ERR_NOT_RUNNING = -1;
    private static final int ERR_NO_ACCOUNT = -2;
    private static final int ERR_NO_CALL = -3;

    private static final Registrar LOCAL_REGISTRAR = new Registrar() {
        @Override
        public int register(String registrarUri, String user, String password) {
            return isEmpty(user) || isEmpty(password) ? 401 : 200;
        }

        @Override
        public void message(String from, String to, String text, String mimeType, String confId) {
            // the receiving side confirms each message with an id; receipts themselves are not confirmed
            if (!isEmpty(confId) && !text.startsWith("~[CONF:") && !text.startsWith("~[READ:")) {
                receiveMessage(to, from, "~[CONF:" + confId + "]", null);
            }
        }
    };

    private static final class Account {
        final int id;
        String contactUri;
        String registrarUri;
        String realm;
        String user;
        String password;
        String idUri;
        String instanceId;
        boolean registerOnAdd;
        boolean allowContactRewrite;
        boolean option;
        /** SIP status code of the last REGISTER, 0 before any answer. */
        int registrationStatus;
        int presenceStatus;
        String presenceText;

        Account(int id) {
            this.id = id;
        }
    }

    private static final class Call {
        final int id;
        final int accountId;
        final String uri;
        final String parkingHeader;
        final boolean secure;
        boolean video;
        boolean held;
        int answerCode;
        int reinvites;
        int state;
        String remoteSdp;

        Call(int id, int accountId, String uri, boolean video, boolean secure, String parkingHeader) {
            this.id = id;
            this.accountId = accountId;
            this.uri = uri;
            this.video = video;
            this.secure = secure;
            this.parkingHeader = parkingHeader;
        }
    }

    private static volatile Registrar registrar = LOCAL_REGISTRAR;
    private static a listener;
    private static CallListener callListener;
    private static Context context;
    private static boolean created;
    private static boolean initialized;
    private static ExecutorService worker;
    private static final Map<String, Object> settings = new HashMap<>();
    private static final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private static final Map<Integer, Call> calls = new HashMap<>();
    private static final Set<String> presenceSubscriptions = new HashSet<>();
    private static final Map<String, Object[]> presences = new HashMap<>();
    private static int nextAccountId;
    private static int nextCallId;

    private PJSIPWrapper() {
    }

    /** Sets the SIP server side; null puts the default back. */
    public static void setRegistrar(Registrar hook) {
        registrar = hook != null ? hook : LOCAL_REGISTRAR;
    }

    /** A MESSAGE from the network for this device: given to the listener on the stack's thread. */
    public static synchronized boolean receiveMessage(String from, String to, String content, String subject) {
        if (worker == null) {
            return false;
        }
        worker.execute(() -> {
            a target;
            synchronized (PJSIPWrapper.class) {
                target = listener;
            }
            if (target != null) {
                target.a(from, to, content, subject);
            }
        });
        return true;
    }

    public static synchronized int create() {
        created = true;
        return STATUS_OK;
    }

    public static synchronized int init(Context ctx, int transportType, String srvRecordsDomain, boolean publishPresence,
                                        boolean secureMedia, boolean option) {
        if (!created) {
            return ERR_NOT_RUNNING;
        }
        context = ctx.getApplicationContext();
        settings.put("transport", transportType);
        settings.put("srvRecordsDomain", srvRecordsDomain);
        settings.put("publishPresence", publishPresence);
        settings.put("secureMedia", secureMedia);
        settings.put("initOption", option);
        initialized = true;
        return STATUS_OK;
    }

    /** Starts the stack's worker thread. */
    public static synchronized int main() {
        if (!initialized) {
            return ERR_NOT_RUNNING;
        }
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "pjsua");
                thread.setDaemon(true);
                return thread;
            });
        }
        return STATUS_OK;
    }

    public static synchronized int release() {
        if (!created) {
            return ERR_NOT_RUNNING;
        }
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
        accounts.clear();
        calls.clear();
        presenceSubscriptions.clear();
        created = false;
        initialized = false;
        return STATUS_OK;
    }

    public static synchronized void setListener(a messageListener) {
        listener = messageListener;
    }

    public static synchronized void setOutboundProxy(String proxy) {
        settings.put("outboundProxy", proxy);
    }

    public static synchronized void setStunServer(String server) {
        settings.put("stunServer", server);
    }

    public static synchronized void setIceEnabled(boolean enabled) {
        settings.put("iceEnabled", enabled);
    }

    public static synchronized void setTurnServer(boolean enabled, String server, String realm, String user,
                                                  String password) {
        settings.put("turnEnabled", enabled);
        settings.put("turnServer", server);
        settings.put("turnRealm", realm);
        settings.put("turnUser", user);
        settings.put("turnPassword", password);
    }

    public static synchronized void setUserAgent(String userAgent) {
        settings.put("userAgent", userAgent);
    }

    public static synchronized void setTransportSecurity(int signalingMode, int mediaMode, String mediaModeName) {
        settings.put("signalingSecurity", signalingMode);
        settings.put("mediaSecurity", mediaMode);
        settings.put("mediaSecurityName", mediaModeName);
    }

    /**
     * Creates the account, or changes the one with accountId when it exists; registers it when registerOnAdd is set.
     * Returns the account id.
     */
    public static synchronized int createOrModifyAccount(String contactUri, String registrarUri, String realm,
                                                         String user, String password, String idUri,
                                                         boolean registerOnAdd, boolean allowContactRewrite,
                                                         boolean option, String instanceId, int accountId) {
        if (worker == null) {
            return ERR_NOT_RUNNING;
        }
        Account account = accounts.get(accountId);
        if (account == null) {
            account = new Account(nextAccountId++);
            accounts.put(account.id, account);
        }
        account.contactUri = contactUri;
        account.registrarUri = registrarUri;
        account.realm = realm;
        account.user = user;
        account.password = password;
        account.idUri = idUri;
        account.registerOnAdd = registerOnAdd;
        account.allowContactRewrite = allowContactRewrite;
        account.option = option;
        account.instanceId = instanceId;
        if (registerOnAdd) {
            register(account);
        }
        return account.id;
    }

    public static synchronized int registerAccount(int accountId) {
        Account account = accounts.get(accountId);
        if (worker == null) {
            return ERR_NOT_RUNNING;
        }
        if (account == null) {
            return ERR_NO_ACCOUNT;
        }
        register(account);
        return STATUS_OK;
    }

    /** A new network: the account registers again from it. */
    public static synchronized int networkChanged(int accountId) {
        return registerAccount(accountId);
    }

    public static synchronized int unregisterAccount2(int accountId) {
        Account account = accounts.get(accountId);
        if (account == null) {
            return ERR_NO_ACCOUNT;
        }
        account.registrationStatus = 0;
        return STATUS_OK;
    }

    public static synchronized int[] getAccounts() {
        int[] ids = new int[accounts.size()];
        int i = 0;
        for (int id : accounts.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    public static synchronized int removeAccount(int accountId) {
        if (accounts.remove(accountId) == null) {
            return ERR_NO_ACCOUNT;
        }
        calls.values().removeIf(call -> call.accountId == accountId);
        return STATUS_OK;
    }

    public static synchronized int makeCall(int accountId, String uri, boolean video, boolean secure) {
        return addCall(accountId, uri, video, secure, null);
    }

    /** A call to the parking service; the header names the parked call to pick up. */
    public static synchronized int makeCallToParking(int accountId, String uri, boolean video, String header) {
        return addCall(accountId, uri, video, false, header);
    }

    /** Code 200 answers the call; a code of 300 or more refuses it, which ends it. */
    public static synchronized int answerCall(int callId, int code, boolean video) {
        Call call = calls.get(callId);
        if (call == null) {
            return ERR_NO_CALL;
        }
        if (code >= 300) {
            calls.remove(callId);
            callState(call, CALL_DISCONNECTED, code);
        } else {
            call.answerCode = code;
            call.video = video;
            if (code == 200) {
                callState(call, CALL_CONFIRMED, code);
            }
        }
        return STATUS_OK;
    }

    public static synchronized int hangupCall(int callId) {
        Call call = calls.remove(callId);
        if (call == null) {
            return ERR_NO_CALL;
        }
        callState(call, CALL_DISCONNECTED, 200);
        return STATUS_OK;
    }

    public static synchronized void setCallListener(CallListener listener) {
        callListener = listener;
    }

    /** The invite session state of the call, -1 when the stack has no such call. */
    public static synchronized int getCallState(int callId) {
        Call call = calls.get(callId);
        return call == null ? -1 : call.state;
    }

    /** The SDP offer the other side sent with its INVITE, or one written for its audio (and video). */
    public static synchronized String getRemoteSdp(int callId) {
        Call call = calls.get(callId);
        if (call == null) {
            return null;
        }
        if (call.remoteSdp == null) {
            call.remoteSdp = offerFor(call);
        }
        return call.remoteSdp;
    }

    /** The other side's INVITE to this device: returns the new call's id, negative when no account can take it. */
    public static synchronized int incomingCall(String from, boolean video, String sdp) {
        if (worker == null || accounts.isEmpty()) {
            return ERR_NOT_RUNNING;
        }
        int accountId = accounts.keySet().iterator().next();
        Call call = new Call(nextCallId++, accountId, from, video, false, null);
        call.remoteSdp = sdp;
        call.state = CALL_INCOMING;
        calls.put(call.id, call);
        worker.execute(() -> {
            CallListener target;
            synchronized (PJSIPWrapper.class) {
                target = callListener;
            }
            if (target != null) {
                target.onIncomingCall(accountId, call.id, from, video);
            }
        });
        return call.id;
    }

    /** The callee answers a call this device placed. */
    public static synchronized int remoteAnswer(int callId) {
        Call call = calls.get(callId);
        if (call == null) {
            return ERR_NO_CALL;
        }
        callState(call, CALL_CONFIRMED, 200);
        return STATUS_OK;
    }

    /** The other side ends the call (BYE, or CANCEL while ringing). */
    public static synchronized int remoteHangup(int callId) {
        Call call = calls.remove(callId);
        if (call == null) {
            return ERR_NO_CALL;
        }
        callState(call, CALL_DISCONNECTED, call.state == CALL_CONFIRMED ? 200 : 487);
        return STATUS_OK;
    }

    /** Ids of the calls the stack holds. */
    public static synchronized int[] getCalls() {
        int[] ids = new int[calls.size()];
        int i = 0;
        for (int id : calls.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    public static synchronized int setCallHold(int callId, boolean hold) {
        Call call = calls.get(callId);
        if (call == null) {
            return ERR_NO_CALL;
        }
        call.held = hold;
        return STATUS_OK;
    }

    /** The call is handed over to the target, which ends this side of it. */
    public static synchronized int transferCall(int callId, String targetUri) {
        if (isEmpty(targetUri)) {
            return ERR_NO_CALL;
        }
        return hangupCall(callId);
    }

    public static synchronized int setCallReInvite(int callId) {
        Call call = calls.get(callId);
        if (call == null) {
            return ERR_NO_CALL;
        }
        call.reinvites++;
        return STATUS_OK;
    }

    public static synchronized int sendInfo(int accountId, String body, String to, String from, String contentType,
                                            String transactionId) {
        return accountStatus(accountId);
    }

    public static synchronized int sendSMS(int accountId, String text, String to, String from, String mimeType,
                                           String header, String confId) {
        int status = accountStatus(accountId);
        if (status == STATUS_OK) {
            Registrar server = registrar;
            worker.execute(() -> server.message(from, to, text, mimeType, confId));
        }
        return status;
    }

    public static synchronized int subscribeForPresence(String uri, boolean subscribe) {
        if (worker == null) {
            return ERR_NOT_RUNNING;
        }
        if (subscribe) {
            presenceSubscriptions.add(userOf(uri));
            Object[] state = presences.get(userOf(uri));
            if (state != null) {
                reportPresence(uri, state);
            }
        } else {
            presenceSubscriptions.remove(userOf(uri));
        }
        return STATUS_OK;
    }

    /** A SIP INFO from another user (for example typing): broadcast as <package>.SIP_INFO_MSG (EXTRA_URI, EXTRA_SIP_INFO_BODY). */
    public static synchronized boolean receiveInfo(String from, String body) {
        if (worker == null) {
            return false;
        }
        worker.execute(() -> broadcast(new Intent(action("SIP_INFO_MSG")).putExtra("EXTRA_URI", from)
                .putExtra("EXTRA_SIP_INFO_BODY", body)));
        return true;
    }

    /** The voicemail server's NOTIFY (message-summary): broadcast as <package>.MWI, "Voice-Message: new/old". */
    public static synchronized boolean voicemailWaiting(int newMessages, int oldMessages) {
        if (worker == null) {
            return false;
        }
        String body = "Messages-Waiting: " + (newMessages > 0 ? "yes" : "no") + "\r\nVoice-Message: "
                + newMessages + "/" + oldMessages + "\r\n";
        worker.execute(() -> broadcast(new Intent(action("MWI")).putExtra("EXTRA_MESSAGE_BODY", body)));
        return true;
    }

    /** Another user's PUBLISH (status 2 online, 3 offline, 4 away, 5 busy); subscribers are told. */
    public static synchronized void publishPresence(String uri, int status, String text, long lastSeen) {
        Object[] state = {status, text, lastSeen};
        presences.put(userOf(uri), state);
        if (worker != null && presenceSubscriptions.contains(userOf(uri))) {
            reportPresence(uri, state);
        }
    }

    private static void reportPresence(String uri, Object[] state) {
        worker.execute(() -> broadcast(new Intent(action("SIP_PRESENCE"))
                .putExtra("onPresenceChangedUriExtra", uri)
                .putExtra("onPresenceChangedStatusExtra", (Integer) state[0])
                .putExtra("onPresenceChangedTextExtra", (String) state[1])
                .putExtra("onPresenceChangedTimestampExtra", (Long) state[2])));
    }

    /** The user part of a SIP URI ("<sip:alice@host;transport=udp>" gives "alice"). */
    private static String userOf(String uri) {
        String user = uri.replace("<", "").replace(">", "");
        if (user.startsWith("sip:")) {
            user = user.substring(4);
        }
        int at = user.indexOf('@');
        return at >= 0 ? user.substring(0, at) : user;
    }

    public static synchronized int publishMyPresence(int accountId, int status, String text) {
        int result = accountStatus(accountId);
        if (result == STATUS_OK) {
            Account account = accounts.get(accountId);
            account.presenceStatus = status;
            account.presenceText = text;
        }
        return result;
    }

    private static int accountStatus(int accountId) {
        if (worker == null) {
            return ERR_NOT_RUNNING;
        }
        return accounts.containsKey(accountId) ? STATUS_OK : ERR_NO_ACCOUNT;
    }

    private static int addCall(int accountId, String uri, boolean video, boolean secure, String parkingHeader) {
        int status = accountStatus(accountId);
        if (status != STATUS_OK) {
            return status;
        }
        Call call = new Call(nextCallId++, accountId, uri, video, secure, parkingHeader);
        call.state = CALL_CALLING;
        calls.put(call.id, call);
        Account account = accounts.get(accountId);
        String from = account.idUri != null ? account.idUri : account.contactUri;
        Registrar server = registrar;
        worker.execute(() -> {
            int code = parkingHeader != null ? server.pickUp(from, uri, parkingHeader, video)
                    : server.invite(from, uri, video);
            synchronized (PJSIPWrapper.class) {
                if (calls.get(call.id) != call) {
                    return;
                }
                if (code >= 300) {
                    calls.remove(call.id);
                    callState(call, CALL_DISCONNECTED, code);
                } else if (code == 200) {
                    callState(call, CALL_CONFIRMED, code);
                } else {
                    callState(call, CALL_EARLY, code);
                }
            }
        });
        return call.id;
    }

    /** Sets the call's state and reports it to the call listener on the stack's thread. */
    private static void callState(Call call, int state, int code) {
        call.state = state;
        if (worker == null) {
            return;
        }
        worker.execute(() -> {
            CallListener target;
            synchronized (PJSIPWrapper.class) {
                target = callListener;
            }
            if (target != null) {
                target.onCallState(call.id, state, code);
            }
        });
    }

    private static String offerFor(Call call) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(1000 + call.id).append(" 1 IN IP4 127.0.0.1\r\n");
        sdp.append("s=pjmedia\r\n");
        sdp.append("c=IN IP4 127.0.0.1\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("m=audio ").append(40000 + call.id * 4).append(" RTP/AVP 111 0\r\n");
        sdp.append("a=rtpmap:111 opus/48000\r\n");
        sdp.append("a=rtpmap:0 PCMU/8000\r\n");
        sdp.append("a=sendrecv\r\n");
        if (call.video) {
            sdp.append("m=video ").append(40002 + call.id * 4).append(" RTP/AVP 96\r\n");
            sdp.append("a=rtpmap:96 VP8/90000\r\n");
            sdp.append("a=sendrecv\r\n");
        }
        return sdp.toString();
    }

    /** Sends the REGISTER on the worker thread and reports its answer. */
    private static void register(Account account) {
        int id = account.id;
        String registrarUri = account.registrarUri;
        String user = account.user;
        String password = account.password;
        worker.execute(() -> {
            int code = registrar.register(registrarUri, user, password);
            synchronized (PJSIPWrapper.class) {
                Account current = accounts.get(id);
                if (current == null) {
                    return;
                }
                current.registrationStatus = code;
            }
            broadcast(new Intent(action("REGSTATE_CHANGED")).putExtra("EXTRA_REGSTATE", code)
                    .putExtra("EXTRA_REGSTATE_INFO", reason(code)));
            if (code == 200) {
                broadcast(new Intent(action("SIP_ACOUNTS_MSG")));
            }
        });
    }

    private static synchronized String action(String name) {
        return context.getPackageName() + "." + name;
    }

    private static void broadcast(Intent intent) {
        Context target;
        synchronized (PJSIPWrapper.class) {
            target = context;
        }
        intent.setPackage(target.getPackageName());
        target.sendBroadcast(intent);
    }

    private static String reason(int code) {
        switch (code) {
            case 200:
                return "OK";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 408:
                return "Request Timeout";
            case 503:
                return "Service Unavailable";
            default:
                return "SIP " + code;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
