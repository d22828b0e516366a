/*
 * Wraps the native PJSIP stack behind static methods. init installs the listeners, configures
 * network and security, and starts the stack; register then creates or updates the SIP account;
 * the call, hold, transfer and INFO methods act on that account until release tears it down. State
 * lives in static fields: transportMode from init feeds getTransportSuffix, and the domain, user,
 * port and accountId stored by register are reused by makeCall and sendInfo. Methods that check
 * initialized log and return without touching the wrapper when called before init or after
 * release. Incoming messages arrive through SipEventListener, which turns them into commands or
 * events.
 */
package app.sip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import common.http.HttpRequestSender;

import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import app.util.StrUtil;
import lib.voip.log.AppLog;

import java.util.HashMap;
import java.util.List;

import app.attachment.events.EventFactoryRegistry;
import app.callutil.AppInfo;
import app.command.CommandHandler;
import app.command.CommandRegistry;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsMarker;

import events.processor.EventProcessor;
import events.processor.EventProcessors;
import events.sync.ConnectivitySyncService;
import events.sync.EventsSyncService;
import app.events.parsers.AttachmentDescriptor;
import app.core.cleanup.EventCleanupHelper;

import unique.packagename.calling.CallActivity;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

public class SipManager2
{ 

    /**
     * Monitor taken around PJSIPWrapper calls, so that, for example, makeCall on one thread cannot
     * run while init holds it to start the stack.
     */
    public static final Object lock = new Object();

    /**
     * Set by register from the account settings and reused by sendInfo to build the From URI.
     */
    public static String domain;

    public static String userName;

    /**
     * After register, this is null when the setting was blank, and sendInfo passes it on in that
     * form.
     */
    public static String contactAddress;

    /**
     * Null when the setting is blank; register then authenticates with userName instead.
     */
    public static String authUserName;

    /**
     * Copied into the target URI by makeCall and sendInfo.
     */
    public static int sipPort;

    /**
     * Set true only after both PJSIPWrapper.init and main return 0, and cleared at the start of
     * release.
     */
    public static boolean initialized;

    /**
     * A negative value means no account. register passes the current value into
     * createOrModifyAccount and stores the returned id; makeCall and isRegistered treat a negative
     * value as no account.
     */
    public static int accountId = -1;

    /**
     * Chosen in init from the TLS preference. Values 1 and 2 add TCP or TLS parameters through
     * getTransportSuffix; any other value adds none.
     */
    public static int transportMode;

    /**
     * Receives messages from the stack through PJSIPWrapper.a. A matching command handler consumes
     * the message; otherwise the first matching primary factory builds an incoming event for the
     * processors and the store.
     */
    public static final class SipEventListener implements PJSIPWrapper.a
    {

        public SipEventListener()
        {
        }

        @Override
        public void a(String fromUri, String toUri, String content, String subject)
        { 
            // try to process command - stop if processed
            for (final CommandHandler command : CommandRegistry.handlers)
            {
                if (command.accepts(content))
                {
                    // Only the first accepting handler runs, so the order of
                    // CommandRegistry.handlers decides which one takes a message.
                    command.execute(appContext, fromUri, content);
                    return;
                }
            }

            // factory keeps the last primary factory examined. It is only used when event is
            // non-null, and the loop breaks right after the one factory that set event.
            EventData event = null;
            IEventFactory factory = null;
            for (int i = 0; i < EventFactoryRegistry.primaryFactories.size(); i++) {
                factory = EventFactoryRegistry.primaryFactories.get(i);
            	final AttachmentDescriptor descriptor = factory.getDescriptor();
	        	if (descriptor.matches(content, false))
	            { 
	            	final SipUri uri = SipUri.parse(fromUri);
	            	event = factory.newData();
	            	// A factory that yields no data drops the message silently; no later factory
	            	// is tried.
	            	if (event == null)
	            	{ 
	            		return;
	            	}
	                event.timestamp = StrUtil.currentTime();
	                // Fixed direction and state values are set before the descriptor parses the
	                // content into the event.
	                event.direction = 1;
	                event.state = 1; 
	                
	                // process fills the event from the content and returns any embedded attachment
	                // text. A null or empty result skips the secondary pass.
	                final String rawAttachment = descriptor.process(event, content, uri, false);         
	                if (!TextUtils.isEmpty(rawAttachment)) {
			            // Only the first secondary factory whose descriptor matches the attachment
			            // converts the event, and its process call gets no URI.
			            for (IEventFactory innerFactory : EventFactoryRegistry.secondaryFactories) {
			            	AttachmentDescriptor innerDescriptor = innerFactory.getDescriptor();
			            	if (innerDescriptor.matches(rawAttachment, false)) {
				                // copyData replaces event, so processors and the confId lookup
				                // see the converted object.
				                event = innerFactory.copyData(event);
				                innerDescriptor.process(event, rawAttachment, null, false);
				                break;
			            	}
			            }
	
		            }
	                // Stops after the first matching primary factory, so at most one event is
	                // built per message.
	                break; 
	            } 
            } 

            // process event
            if (event != null && event.isProcessable())
            {
            	// Every registered processor sees the event, in list order, before the
            	// confirmation-id handling below.
            	for (EventProcessor processor : EventProcessors.processors) {
            		processor.processEvent(appContext, event);
            	}
                
                // factory is non-null here because event can only be set inside the loop, which
                // assigns factory first.
                if (factory != null) {
                    if (!TextUtils.isEmpty(event.confirmationId)) {
	                    // if we have session id of the event then it can be update of something that already exists
	                    // so we try to find this existing event
	                    final List<EventData> conferenceEvents = factory.queryAll(appContext.getContentResolver(), event);
	                    // No stored event has this confirmation id. A displayable event notifies
	                    // the user as new; anything else is only logged.
	                    if (conferenceEvents == null || conferenceEvents.isEmpty())
	                    { 
	                    	if (event.isDisplayable())
	                        {
	                            event.notifyUser(appContext);
	                        }
	                        else
	                        { 
	                        	AppLog.logger.debug("PJSIPManager ignore event:" + event);
	                        }
	                    }
	                    else
	                    {
	                    	if (conferenceEvents.size() > 1) {
	                    		// unexpected things may happen - log it
	                    		AppLog.logger.info("PJSIPManager found " + conferenceEvents.size() + " events with the same confId:" +
	                    				event.confirmationId + ". Please report this and fixme me!!");
	                    	}
	                    	
	                    	// Stored events are merged so their status only rises: a stored 2 with
	                    	// an incoming 3 becomes 3, while an incoming 1 leaves 2. State is
	                    	// copied only where canUpdateState allows, and each event is then
	                    	// notified again.
	                    	for (EventData eventData : conferenceEvents) {
	                    		// keep the higher status and take over the state where allowed
	                    		if (event.status > eventData.status) {
	                    			eventData.status = event.status;
	                    		}
	                    		if (eventData.canUpdateState()) {
	                    			eventData.state = event.state;
	                    		}
	                    		eventData.notifyUser(appContext);
	                    	}
	                    }
	                    
                    } else {
                    	// The event have no confId - starting background sync
                    	EventsSyncService.start(appContext);
                    	// Without a confirmation id, the event is neither notified nor merged
                    	// here. Both sync services start, EventCleanupHelper runs, and a sync is
                    	// scheduled in the events.sync2 service.
                    	ConnectivitySyncService.start(appContext);
                    	EventCleanupHelper.cleanup(appContext);
                    	events.sync2.EventsSyncService.scheduleSync(appContext);
                    }
                }
            } 
        }
    }

    /**
     * Used by the listener for commands, processors and queries; broadcastIntent does nothing
     * while it is null.
     */
    public static Context appContext;

    /**
     * Emptied only by release here, which first warns if any entries remain.
     */
    public static final HashMap<String, EventData> pendingTransactions = new HashMap<String, EventData>(); 

    /**
     * Send intent to the application following normal notification mechanism - current implementation
     */
    public static void broadcastIntent(Intent intent)
    { 
        if (appContext != null)
        {
            appContext.sendBroadcast(intent);
        }
    }

    public static final String getTransportSuffix()
    {
        // For transportMode 2 the suffix is ";lr;transport=tls". A mode of 0, or any unlisted
        // mode, yields an empty suffix, so the URIs carry no transport parameter.
        switch (transportMode)
        {
            case 1:
                return ";lr;" + "transport=tcp";
            case 2:
                return ";lr;" + "transport=tls";
            default:
                return "";
        }
    }

    /**
     * Answer call
     * 
     * @param accept Answer code
     * @return The call status
     */
    public static final int answerCall(int callId, int accept, boolean videoCall) throws SipException
    {
        // Before init this returns 0 without calling the stack, a value distinct from both results
        // below.
        if (!initialized)
        {
            AppLog.logger.warn("PJSIPManager not inited - ignoring answer call");
            return 0;
        }

        synchronized (lock)
        {
            final int status = PJSIPWrapper.answerCall(callId, accept, videoCall);
            // A wrapper status of 0 is reported as -10, and any other status as -11 after logging,
            // so callers compare against these two codes rather than the raw status.
            if (status == 0)
            {
                return -10;
            }
            else
            {
                Log.e("PJSIPWrapper", "PJSIPWrapper.answerCall: status=" + status);
                return -11;
            }
        }
    }
     

    public static final void register() throws SipException
    {
        if (!initialized)
        {
            AppLog.logger.warn("PJSIPManager not inited - ignoring register");
            return;
        }

        // Get account params
        final SettingsMarker account = VippieApplication.getAccount();
        // ensureInitialized runs before the cast and before all the settings reads below.
        AppSettings.ensureInitialized();
        final AppSettings settings = (AppSettings) account;

        String sUserName = settings.getUserName();
        String sPassword = settings.getPassword(); 
        String sDomain = settings.getSipServer();
        // Unlike the auth user name and contact-rewrite entries, the port is read without a
        // fallback, so an exception here propagates out of register.
        int nPort = settings.settingsStore.settings.get("settings_key_sip_port").getInt();
        String sAuthUserName = "";
        // A missing or unreadable entry keeps the empty default, which is turned into null further
        // down.
        try {
	         sAuthUserName = settings.settingsStore.settings.get(
	                "settings_key_auth_user_name").value;
        }
        catch (Exception e) {
        }
        String sContactAddress = settings.getContactAddress();

        boolean allowRewrite = false;
        // Contact rewriting stays off unless the setting can be read as true.
        try {
			allowRewrite = settings.settingsStore.settings
					.get("settings_key_allow_contact_rewrite").getBoolean();
        }
        catch (Exception e) {
        }

        // save to fields
        domain = sDomain;
        // The fields are stored before the account is created, so sendInfo and makeCall see the
        // new values even if createOrModifyAccount then fails.
        userName = sUserName;
        contactAddress = sContactAddress;
        authUserName = sAuthUserName;
        sipPort = nPort;

        // prepare account params
        if (isBlank(contactAddress))
        {
            contactAddress = null;
        }
        if (isBlank(authUserName))
        {
            authUserName = null;
        } 

        // For example, user u1 at a domain with port 5060 in TLS mode gives a registration URI
        // carrying ";lr;transport=tls"; the identity URI is that same string with ";hide"
        // appended.
        SipUri sipUri = new SipUri(userName, domain, sipPort, "", getTransportSuffix()); 
        String strRegUri = sipUri.getUri();
        String strIDUri = sipUri.getUri() + ";hide";
        // contact is assigned only after the registration and identity URIs are read, so only
        // strContactUri includes the contact address.
        sipUri.contact = contactAddress;
        String strContactUri = sipUri.getUri();  
        // A new id from HttpRequestSender.generateUuid is wrapped as <urn:uuid:...> on every
        // register call.
        String strInstanceUuid = String.format("<urn:uuid:%s>", HttpRequestSender.generateUuid());
        AppLog.logger.debug(String.format("SIP createOrModifyAccount: from=%s reguri=%s instance=%s", strContactUri, strRegUri, strInstanceUuid));
        synchronized (lock) {
	        // Authentication uses the separate auth user name when one is set, otherwise the SIP
	        // user name. The current accountId is passed in and then replaced by the returned id.
	        accountId = PJSIPWrapper.createOrModifyAccount(
	
	                strContactUri,
	                strRegUri,
	                "*",
	                // username
	                authUserName != null ? authUserName : userName,
	                // password
	                sPassword,
	                strIDUri,
	                true,
	                allowRewrite,
	                false,
	                strInstanceUuid,
	                accountId
	                ); 
        }
        AppLog.logger.debug("PJSIPManager createOrModifyAccount: id=" + accountId);
        // A negative id is kept in accountId before the throw, so isRegistered reports false and
        // makeCall refuses to dial.
        if (accountId < 0)
        {
            throw new SipException("PJSIPWrapper.register(): accountId=" + accountId);
        }
    }

    /**
     * Initialize stack
     * 
     * @param ctx The context
     */
    public static final void init(Context ctx)
    {
        // Any failure, including the checked SipException thrown inside, is rethrown unchanged
        // through sneakyThrow, since init declares no exceptions.
        try {
            final SettingsMarker account = VippieApplication.getAccount();

            int transportType = 0;
		    try {
			    // The TLS preference holds the transport type as a number. A missing or
			    // non-numeric value leaves 0, which getTransportSuffix maps to no suffix.
			    transportType = Integer.parseInt(HttpRequestSender.getPref("TLS"));
		    }
		    catch (Exception e) {
		    }
		
            AppLog.logger.verbose("SipService: Transport mode: "
                        + HttpRequestSender.transportName(transportType));
            transportMode = transportType;

            final AppSettings settings = (AppSettings) account;
       
            int publishOption;
            try {
        	    publishOption = settings.settingsStore.settings
                        .get("settings_key_sip_presence_publish_method")
                        .getInt();
            } catch (Exception e) {
        	    AppLog.logger.exception(e);
        	    // When the setting cannot be read, the default is 2, the only value that turns
        	    // presence publishing on.
        	    publishOption = 2;
            } 
            boolean publishPresence = publishOption == 2; 
        
            final boolean secureMedia = settings.isSecureMedia();

            final String strTransportMode = HttpRequestSender.transportName(transportType);
            final String srvRecordsDomain = null;
            AppLog.logger.debug("PJSIPManager.init: transport=" + strTransportMode + " ,srvRecordsDomain=" + srvRecordsDomain);

            synchronized (lock)
            {
                // The listeners and network settings are applied before PJSIPWrapper.init, all
                // under a single hold of the lock.
                PJSIPWrapper.setListener(new SipEventListener());
                // The incoming-call listener is also stored in SipRTCClient.idleListener; release
                // clears both.
                PJSIPWrapper.setCallListener(SipRTCClient.idleListener = new CallActivity.IncomingCallStarter(ctx));
            
                configureNetwork(account);
            
                int status = PJSIPWrapper.init(
                        ctx,
                        transportType,
                        srvRecordsDomain,
                        publishPresence,
                        secureMedia,
                        true); 
            
                if (status != 0)
                {
                    throw new SipException("PJSIPWrapper.init: " + status);
                }

                // main runs only after init returned 0. Either non-zero status throws and leaves
                // initialized false, so the guarded methods stay no-ops.
                status = PJSIPWrapper.main();
                if (status != 0)
                {
                    throw new SipException("PJSIPWrapper.main(): " + status);
                }

                initialized = true;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

	/**
	 * Applies proxy, STUN, ICE, TURN, user agent and transport security to the wrapper in that
	 * order. init calls it just before PJSIPWrapper.init.
	 */
	public static void configureNetwork(final SettingsMarker account) {
		final AppSettings settings = (AppSettings) account;

		// The outbound proxy setting is read, but no proxy is applied
		try {
	        String outboundProxy = settings.settingsStore.settings
	                .get("settings_key_outbound_proxy").value;
		}
        catch (Exception e) {
        }
        String obAddress = null;
        AppLog.logger.debug("PJSipManager.setOutboundProxy=" + obAddress);
        synchronized (lock)
        {
            PJSIPWrapper.setOutboundProxy(obAddress);
        }
        
        // Stun settings
        String stunServer = "";
        
        int stunMode = 1;
        try {
	        stunMode = settings.settingsStore.settings
	                .get("settings_key_stun_mode").getInt();
        }
        catch (Exception e) {
        }
        // Mode 1, which is also the fallback when the setting is unreadable, uses the SIP server
        // as the STUN server. Mode 2 leaves an empty string and every other mode gives null; both
        // become null below, so only mode 1 sets a STUN server.
        switch (stunMode)
        {
            case 1:
                stunServer = settings.getSipServer();
                break;

            case 2:
                break;

            default:
                stunServer = null;
                break;
        } 

        if (isBlank(stunServer))
        {
            stunServer = null;
        } 

        AppLog.logger.debug("PJSipManager.setStunServer=" + stunServer);
        synchronized (lock)
        {
            PJSIPWrapper.setStunServer(stunServer);
        }

        // Ice
        boolean iceEnabled = true;

        // ICE is switched on in every configuration, with no setting consulted.
        AppLog.logger.debug("PJSipManager.setIceEnabled=" + iceEnabled);
        synchronized (lock)
        {
            PJSIPWrapper.setIceEnabled(iceEnabled);
        } 
        // Turn server
        String turnServer =  settings.getTurnServer();
        // Each TURN value falls back to its literal default only when reading the entry throws; a
        // present but empty value is passed as it is.
        String turnRealm = "VoipTurn";
        try {
            turnRealm = settings.settingsStore.settings
		                .get("settings_key_turn_realm").value;
        }
        catch (Exception e) {
        }
        String turnUsername = "test";
        try {
            turnUsername = settings.settingsStore.settings
		                .get("settings_key_turn_username").value;
        }
        catch (Exception e) {
        }
        String turnPassword = "1234";
        try {
            turnPassword = settings.settingsStore.settings
		                .get("settings_key_turn_password").value;
        }
        catch (Exception e) {
        }  
        
        // TURN is always enabled. The password appears as asterisks in the log and is passed only
        // to setTurnServer.
        AppLog.logger.debug(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",true, turnServer, turnRealm, turnUsername, "****"));
        synchronized (lock)
        {
            PJSIPWrapper.setTurnServer(true, turnServer, turnRealm, turnUsername, turnPassword);
        }  
         

        // For example, version 2.1 on Android 13 with model X1 yields "Voice App/2.1 (Android
        // 13)X1", with no space before the model.
        final String appName = "Voice App/" + AppInfo.getAppVersion() + " (Android " + Build.VERSION.RELEASE
                + ")" + Build.MODEL;

        // Set User-Agent
        AppLog.logger.debug("PJSIPManager.init: userAgent=" + appName);
        PJSIPWrapper.setUserAgent(appName);
        
        // Transport security is applied last, after the user agent.
        setTransportSecurity(account);
	}

	/**
	 * Passes the fixed signal mode 1, stream mode 1 and an empty mode name to the wrapper under
	 * the lock.
	 */
	public static void setTransportSecurity(SettingsMarker settings) {  
        
        int secureSignalMode = 1;
       	int encStreamMode = 1; // SRTP optional - normal security
       	String encStreamModeName = ""; 
        
        AppLog.logger.debug(String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",
        		"SRTP_OPTIONAL", secureSignalMode)); 
        
        synchronized (lock)
        {   
        	PJSIPWrapper.setTransportSecurity(secureSignalMode, encStreamMode, encStreamModeName);
        }	
	}

	/**
     * The account registration status
     * 
     * @return True if account is registered
     */
    public static final boolean isRegistered()
    {
        // True while accountId holds a non-negative id from createOrModifyAccount. release resets
        // it to -1 after a successful removal; no server state is queried.
        return accountId >= 0;

    }

    /**
     * Indicates if string is blank
     * 
     * @param s The string
     * @return True if string is null or empty
     */
    public static final boolean isBlank(String s)
    {
        // Whitespace does not count as blank: " " returns false.
        return s == null || s.equals("");
    }

    /**
     * Make Voice call.
     * 
     * @param sipUri The destination URI
     * @return Call ID
     * @throws SipException SIP exceptions - failed call
     */
    public static final int makeCall(SipUri sipUri, boolean isVideo, boolean secureCall)
            throws SipException
    {
        // Returns -1 before init but throws once init is done and no account exists, so callers
        // see different outcomes for the two cases.
        if (!initialized)
        {
            AppLog.logger.warn("PJSIPManager not inited - ignoring call");
            return -1;
        }

        if (accountId < 0)
        {
            throw new SipException("PJSIPWrapper.makeCall: Account not registered");
        }

        // The caller's SipUri is changed in place: its port and transport suffix are overwritten
        // with the current account values before getTargetUri.
        sipUri.port = sipPort;
        sipUri.transportSuffix = getTransportSuffix();
        AppLog.logger.debug(String.format("PJSIPManager make call - uri: %s", sipUri));

        synchronized (lock)
        {
            final int callId = PJSIPWrapper.makeCall(accountId, sipUri.getTargetUri(), isVideo, secureCall);
            if (callId >= 0)
            {
                return callId;
            }
            else
            {
                throw new SipException("PJSIPWrapper.makeCall: callId=" + callId);
            }
        }
    }
    
   /**
    * Make Voice call to parking.
    * 
    * @param sipUri The destination URI
    * @return Call ID
    * @throws SipException SIP exceptions - failed call
    */
   public static final int makeCallToParking(SipUri sipUri, boolean isVideo, String parkingNumber)
           throws SipException
   {
       if (!initialized)
       {
           AppLog.logger.warn("PJSIPManager not inited - ignoring call");
           return -1;
       }

       if (accountId < 0)
       {
           throw new SipException("PJSIPWrapper.makeCall: Account not registered");
       }

       // Only the transport suffix is set here and the URI's port stays as the caller gave it.
       // getUri, not getTargetUri, is passed along with the parking number.
       sipUri.transportSuffix = getTransportSuffix();
       AppLog.logger.debug(String.format("PJSIPManager make call - uri: %s replaceHeader:%s", sipUri, parkingNumber));

       synchronized (lock)
       {
           final int callId = PJSIPWrapper.makeCallToParking(accountId, sipUri.getUri(), isVideo, parkingNumber);
           if (callId >= 0)
           {
               return callId;
           }
           else
           {
               throw new SipException("PJSIPWrapper.makeCall: callId=" + callId);
           }
       }
   }
    
    /**
     * Inform the stack about new network location This will force account to re-register
     */
    public static final void networkChanged()
    {
        if (!initialized)
        {
            AppLog.logger.warn("PJSIPManager not inited - ignoring networkChanged");
            return;
        }
        
        synchronized (lock)
        {
            // The stored accountId is passed as it stands, including -1 when register has not
            // succeeded.
            PJSIPWrapper.networkChanged(accountId);
        }
    }

    /**
     * Inform the stack about accound
     */
    public static final void registerAccount() throws SipException
    {
        if (!initialized)
        {
            AppLog.logger.warn("PJSIPManager not inited - ignoring register");
            return;
        }
        AppLog.logger.debug("PJSIPManager register accound id:" + accountId);
        synchronized (lock)
        {
        	// The registration status is only logged; a failure does not throw.
        	int status = PJSIPWrapper.registerAccount(accountId);
        	AppLog.logger.info("PJSIPManager register: status = " + status);
        }
    }   

    /**
     * Release stack
     */
    public static final void release() throws SipException
    { 
        if (!initialized)
        {
            AppLog.logger.verbose("PJSIPManager release ignored - already released");

            return;
        }

        // initialized is cleared first, so the guarded methods become no-ops during teardown and a
        // second release returns early.
        initialized = false;
        if (!pendingTransactions.isEmpty()) {
            AppLog.logger.warn("PJSIPManager there are " + pendingTransactions.size() + " pending transactions. It can cause memory leaks. Track it carefully!");
        }
        pendingTransactions.clear();
               
        // Remove all accounts
        final int[] ids = PJSIPWrapper.getAccounts();
        // Every id the wrapper reports is removed and negative ids are skipped. accountId becomes
        // -1 after any successful removal.
        for (int id : ids)
        {
            if (id >= 0)
            {
                int status = PJSIPWrapper.removeAccount(id);
                if (status == 0)
                {
                	accountId = -1;
                    AppLog.logger.debug("PJSIPManager: account removed: id=" + id);
                }
                else
                {
                    AppLog.logger.debug("PJSIPManager: cannot remove account: id=" + id);
                }
            }
        }

        synchronized (lock)
        {
            // The listeners are cleared even when release reports an error, before the exception
            // is thrown.
            int status = PJSIPWrapper.release();
            PJSIPWrapper.setListener(null);
            PJSIPWrapper.setCallListener(SipRTCClient.idleListener = null);
            if (status != 0)
            {
                throw new SipException("PJSIPWrapper.release(): " + status);
            }
        }
    }

    /**
     * Release call
     * 
     * @param callId The call ID
     * @throws SipException SIP exceptions - failed call
     */
    public static final void hangupCall(int callId) throws SipException
    {
        if (!initialized)
        {
            AppLog.logger.warn("PJSIPManager not inited - ignoring release call");

            return;
        }

        synchronized (lock)
        {
            // A negative id is logged and ignored; a non-zero status from the wrapper throws.
            if (callId >= 0)
            {
                final int status = PJSIPWrapper.hangupCall(callId);
                if (status != 0)
                {
                    throw new SipException("PJSIPWrapper.makeCall: status=" + status);
                }
                AppLog.logger.warn("PJSIPManager releasing call with id < 0 ignored");
            }
            else
            {
                AppLog.logger.warn("PJSIPManager releasing call with id < 0 ignored");
            }
        }
    }

    public static final void sendInfo(String body, SipUri toUri, String contentType, String transactionId)
        throws SipException
    {  

        // This checks isRegistered rather than initialized, so it returns quietly whenever
        // accountId is negative, even after init.
        if (!isRegistered())
        {
            AppLog.logger.warn("PJSIPManager not inited - send info");
            return;
        }

		// The From URI is built from the fields register stored, including contactAddress, which
		// may be null.
		SipUri sipUrl = new SipUri(userName, domain, sipPort, contactAddress,
				getTransportSuffix());

		final String fromUri = sipUrl.getUri();
        String paddedBody = body;
        // A one-character body gets a trailing space, so "5" is sent as "5 ". Other lengths are
        // sent unchanged, and the log reports the original length.
        if (body.length() == 1) {
        	paddedBody = body + " ";
        }

        // toUri is updated in place with the account port and transport suffix.
        toUri.port = sipPort;
        toUri.transportSuffix = getTransportSuffix();
        AppLog.logger.debug(String.format("PJSIPManager - send info - uri: %s from: %s callId: %s" + "message: %d char(s)", toUri, fromUri, transactionId, body.length()));

        synchronized (lock)
        {
            int status = PJSIPWrapper.sendInfo(accountId, paddedBody, toUri.getTargetUri(), fromUri, contentType, transactionId);
            AppLog.logger.debug(String.format("PJSIPWrapper send info - status: %d uri: %s", status, toUri));
            if (status != 0)
            {
                throw new SipException(("PJSIPWrapper.sendInfo: status=" + status));
            } 
        }  
    }

    /**
     * Hold call
     * 
     * @param callId The call Id
     * @param onHold Hold flag
     * @throws SipException SIP exceptions - failed call
     */
    public static final void setCallHold(int callId, boolean onHold) throws SipException
    {
        if (!initialized)
        {
            AppLog.logger.warn("PJSIPManager not inited - ignoring call hold");
            return;
        }

        synchronized (lock)
        {
            // Any non-zero status throws, whether placing the call on hold or taking it off.
            final int status = PJSIPWrapper.setCallHold(callId, onHold);
            if (status != 0)
            {
                throw new SipException("PJSIPWrapper.setCallHold: status=" + status);
            }
        }
    }

    /**
     * Transfer call
     * 
     * @param callId The call ID
     * @param destUri Destination URI
     * @throws SipException SIP exceptions - failed call
     */
    public static final void transferCall(int callId, SipUri destUri)
        throws SipException
    {
        if (!initialized)
        {
            AppLog.logger.warn("PJSIPManager not inited - ignoring transfer call");

            return;
        } 
        // Only the transport suffix is applied to the destination; its port stays as given.
        destUri.transportSuffix = getTransportSuffix();

        synchronized (lock)
        {
            final int status = PJSIPWrapper.transferCall(callId, destUri.getTargetUri());
            if (status != 0)
            {
                throw new SipException("PJSIPWrapper.transferCall: status=" + status);
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original throwable, checked or not,
        // propagates as is. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
     
}
