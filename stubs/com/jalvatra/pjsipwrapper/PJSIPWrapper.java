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
    }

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
    private static Context context;
    private static boolean created;
    private static boolean initialized;
    private static ExecutorService worker;
    private static final Map<String, Object> settings = new HashMap<>();
    private static final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private static final Map<Integer, Call> calls = new HashMap<>();
    private static final Set<String> presenceSubscriptions = new HashSet<>();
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
        } else {
            call.answerCode = code;
            call.video = video;
        }
        return STATUS_OK;
    }

    public static synchronized int hangupCall(int callId) {
        return calls.remove(callId) != null ? STATUS_OK : ERR_NO_CALL;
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
            presenceSubscriptions.add(uri);
        } else {
            presenceSubscriptions.remove(uri);
        }
        return STATUS_OK;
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
        calls.put(call.id, call);
        return call.id;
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
