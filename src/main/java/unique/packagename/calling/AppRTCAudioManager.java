package unique.packagename.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.core.calling.WiredHeadsetReceiver;
import app.core.features.policies.PoliciesTable;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import app.sip.core.SipAudioManager;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import lib.voip.audio.AudioModule;
import lib.voip.log.AppLog;

import java.util.HashSet;
import java.util.Set;

import unique.packagename.VippieApplication;
import unique.packagename.features.policies.Policy;
import unique.packagename.sip.SipManager;

/**
 * Manages audio devices, audio focus and call sounds.
 */
public class AppRTCAudioManager {

  private static final String TAG = "AppRTCAudioManager";

  /**
   * AudioDevice is the names of possible audio devices that we currently
   * support.
   */
  
  public enum AudioDevice {
    
    SPEAKER_PHONE,
    
    WIRED_HEADSET,
    
    EARPIECE,
  }

  /** AudioManager state. */
  public enum AudioMode 
  {
	  NONE			,
      RINGING		,
      DIALING		,
	  ACTIVE		,
      STOP			,
      CLOSE			,
  }
  
  /** Listener for audio manager events. */
  public static interface AudioManagerEvents {
  }

  public boolean started = false;
  public AudioManager audioManager;

  public AudioManagerEvents listener;

  
  public int savedAudioMode = AudioManager.MODE_INVALID;
  public boolean savedSpeakerphoneOn = false;
  public boolean savedMicrophoneMute = false;

  
  public AudioMode audioMode = AudioMode.NONE;
  public boolean autoSpeakerOnRing = true;
  public boolean invertSpeaker = false; 

  
  // List of available audio devices.
  public final Set<AudioDevice> audioDevices = new HashSet<AudioDevice>();

  // Broadcast receiver for wired headset intent.
  public BroadcastReceiver wiredHeadsetReceiver;

  // Selected audio device for the call.
  public AudioDevice selectedDevice;
  public AudioDevice activeDevice;

  public AppRTCAudioManager(Context context, AudioManagerEvents listener) {
    
    this.listener = listener;
    audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    
    /////////////////////////////////////////////
    String sdkVer 	= android.os.Build.VERSION.RELEASE; 				// string
    String brand 	= android.os.Build.BRAND; 							// string
    String device 	= android.os.Build.DEVICE; 							// string
    String id 		= android.os.Build.ID; 								// string
    String hw 		= android.os.Build.HARDWARE; 						// string
    String proddt 	= android.os.Build.MANUFACTURER; 					// string
    String model 	= android.os.Build.MODEL; 							// string
    String prod 	= android.os.Build.PRODUCT; 						// string
    /////////////////////////////////////////////
  }

  @SuppressWarnings("deprecation")
  public void start4(Context context,  boolean videoCallEnabled ) 
  {
	  
    // A repeat call returns here, so the saved values keep the state from before the first start.
    if (started)
        return;
    
    // The current state is saved before any change so close can restore it.
    savedAudioMode 			= audioManager.getMode();
    savedSpeakerphoneOn 	= audioManager.isSpeakerphoneOn();
    savedMicrophoneMute 	= audioManager.isMicrophoneMute();

    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    setMicrophoneMute(false);

    // Set initial device states.
    if(invertSpeaker)
    	videoCallEnabled = !videoCallEnabled;
    
  	// This reads the device set from the previous update, which is empty on the first start. For
  	// example, a first video call picks SPEAKER_PHONE and a first audio call picks EARPIECE; once
  	// EARPIECE is known, EARPIECE is always chosen.
  	if( !audioDevices.contains(AudioDevice.EARPIECE))
    {
		if(videoCallEnabled)
		  selectedDevice = AudioDevice.SPEAKER_PHONE;
		else 
			selectedDevice = AudioDevice.EARPIECE;
    }else
 	  selectedDevice = AudioDevice.EARPIECE;

    // Do initial selection of audio device.
    updateAudioDeviceState(context, audioManager.isWiredHeadsetOn());
 
    // Register receiver for broadcast intents related to adding/removing a
    // wired headset.
    if (wiredHeadsetReceiver == null) 
    {    
      final IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
      wiredHeadsetReceiver = new WiredHeadsetReceiver(this);
      context.getApplicationContext().registerReceiver(wiredHeadsetReceiver, filter);
    }
    
    new AudioModule(VippieApplication.instance);
	 
    	@SuppressWarnings("unused")
		AudioManager systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	@SuppressWarnings("unused")
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	 
	 started = true;
  }

  
  public void close(Context context) {
    // NONE hits the default branch and only records the mode, so the CLOSE call below still runs
    // its stop-and-beep sequence unless the mode was already CLOSE.
    setAudioMode( AudioMode.NONE, true, null);
    if (started) {
      
      Log.e(TAG, "unregisterForWiredHeadsetIntentBroadcast" );
      if (wiredHeadsetReceiver != null) 
      {
        // The receiver is unregistered from the application context it was registered with,
        // and the field is then cleared.
        context.getApplicationContext().unregisterReceiver(wiredHeadsetReceiver);
        wiredHeadsetReceiver = null;
      }

      // Restore previously stored audio states.
      setSpeakerphoneOn(savedSpeakerphoneOn);
      setMicrophoneMute(savedMicrophoneMute);
      audioManager.setMode(savedAudioMode);

      started = false;
    }

    // Focus is abandoned even when start4 never ran.
    audioManager.abandonAudioFocus(null);
    
    setAudioMode( AudioMode.CLOSE, true, null);
    
  }
  
  
  
  
	/**
	 * Starts or stops the ringtone, dialing tone and beeps for the new audio mode.
	 */
	public void setAudioMode(
			AudioMode mode,
			boolean useRingtoneWhenActive,
			SipUri remoteUri
	)
	{
		SipAudioManager processor = ((SipManager) VippieApplication.getSipManager()).sipStack;
		new StringBuilder()
			.append("setAudioMode: before:")
			.append(this.audioMode)
			.append(" after:")
			.append(mode)
			.toString()
		;
		
		switch( mode )
		{
		case RINGING:
			if( useRingtoneWhenActive  )
			{
				AppLog.Logger.debug("SipAudioManager - startBeepBeep");
				// The null checks on beepPlayer and ringingThread keep repeated RINGING calls
				// from starting a second sound.
				if( processor.beepPlayer == null )
					processor.beepPlayer = processor.playResource( R.raw.beepbeep4s );
			}else
			{
				if( processor.ringingThread == null )
				{
					SettingsStore.Setting entry = ((AppSettings) VippieApplication.getSettingsStore())
							.store.entries.get("settings_use_vippie_ringtone");
					String message = new StringBuilder("SipAudioManager: is default vippie ringtone enabled?: ")
							.append(entry != null ? entry.getBoolean() : false)
							.toString();
					AppLog.Logger.debug(message);

					PoliciesTable policyLoader = new PoliciesTable();
					// remoteUri must be non-null on the ringtone path.
					Policy policy = policyLoader.getPolicy(remoteUri.getUser(), 0);
					// A silent policy plays no ringtone; otherwise use its own or the global one
					Uri ringtoneUri = !policy.isMuted()
							? policy.enableCustomNotification
									? policy.getCallRingtone()
									: policyLoader.getPolicy("settings_global", 0).getCallRingtone()
							: null;
					(processor.ringingThread = processor.new RingingThread(ringtoneUri)).start();
				}
				// Transient focus is requested on every RINGING call that takes this path.
				audioManager.requestAudioFocus(null,
						AudioManager.STREAM_VOICE_CALL,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			}
			
			break;
		
		case DIALING:
			// Only DIALING locks the processor.
			synchronized( processor )
			{
				AppLog.Logger.debug("SipAudioManager - Start dialing");
				if( processor.beepPlayer == null )
					processor.beepPlayer = processor.playResource( R.raw.dialing );
			}
			break;
			
		case ACTIVE:
			// A repeated ACTIVE stops only hold music, and only when autoSpeakerOnRing is off or
			// useRingtoneWhenActive is set.
			if( this.audioMode == AudioMode.ACTIVE )
			{
				if( !autoSpeakerOnRing || useRingtoneWhenActive )
				{
					processor.stopHoldMusic( );
				}
				
				break;
			}
			
			processor.stopRingingThread();
			processor.stopDialingThread();
			processor.stopDialing();
			processor.stopBeep();
			
			break;

		case STOP:
			if( this.audioMode == AudioMode.STOP )
				break;
			
			processor.stopRingingThread();
			processor.stopDialingThread();
			processor.stopDialing();
			processor.stopBeep();
			break;

		case CLOSE:
			if( this.audioMode == AudioMode.CLOSE )
				break;
			
			processor.stopRingingThread();
			processor.stopDialingThread();
			processor.stopDialing();
			processor.stopBeep();
			
			processor.startPlayer(
					processor.getResourceUri( R.raw.beepbeep1s), 
					AudioManager.STREAM_VOICE_CALL, 
					false 
			);

			break;

		default:
			break;
		}
		
		// The mode is recorded for every value, including NONE.
		this.audioMode = mode;
  }	
  
  /**
   * microphone on/off
   */
  public void setMicrophoneMute(boolean on) 
  {    
    boolean wasMuted = audioManager.isMicrophoneMute();
    if (wasMuted == on){
      return;
    }
    audioManager.setMicrophoneMute(on);
  }
  
  
  public boolean setAudioDevice(AudioDevice device) {

	// Returns false when nothing changed, true otherwise.
	if ( activeDevice == device ) 
	{
		String s = "setAudioDevice device=" + device + " already set";
	    return false;  
	}
	
    // With a headset only, or a speaker-only device, the device is just recorded and the
    // speakerphone is left untouched.
    if (audioDevices.size() < 2 
    		|| audioDevices.contains(AudioDevice.EARPIECE) == false 
    		|| audioDevices.contains(AudioDevice.SPEAKER_PHONE) == false )
    {
    	String s = "setAudioDevice device=" + device + " as default";
    	
    	activeDevice 	= device;
    	selectedDevice	= device;
    	
    	return true;
    }
    
    
    String s = "setAudioDevice device=" + device;
    
    switch (device) {
    	case SPEAKER_PHONE:
	        setSpeakerphoneOn(true);
	        activeDevice = AudioDevice.SPEAKER_PHONE;
	        break;
	        
    	case WIRED_HEADSET:
	        setSpeakerphoneOn(false);
	        activeDevice = AudioDevice.WIRED_HEADSET;
	        break;
	        
    	case EARPIECE:
			setSpeakerphoneOn(false);
			activeDevice = AudioDevice.EARPIECE;
			break;
		default:
	        Log.e(TAG, "Invalid audio device selection");
	        break;
    }
    
    return true;
  }

  
  public final void setSpeakerphoneOn(boolean on) 
  {
    // The listener must be a CallActivity.CallActivityListener. The fragment's speaker state is
    // updated even when the audio state below is already correct.
    if( listener != null )
    {
    	CallActivity.CallActivityListener cal = (CallActivity.CallActivityListener) listener;
    	Fragment fragment = cal.callActivity.callFragment;
    	
    	if (fragment != null && fragment.isAdded())
    	{
    		cal.callActivity.callFragment.setSpeakerOn(on);
    	}
    }
    
    boolean wasOn = audioManager.isSpeakerphoneOn();
    if (wasOn == on) 
    {
      return;
    }
        
    audioManager.setSpeakerphoneOn(on);

  }

  @SuppressWarnings("deprecation")
  public void updateAudioDeviceState(Context context, boolean hasWiredHeadset) {
    // Update the set of available audio devices.
    audioDevices.clear();
    
    if (hasWiredHeadset) {
      // If a wired headset is connected, then it is the only possible option.
      audioDevices.add(AudioDevice.WIRED_HEADSET);
      
    } else {
      // No wired headset, hence the audio-device list can contain speaker
      // phone (on a tablet), or speaker phone and earpiece (on mobile phone).
      audioDevices.add(AudioDevice.SPEAKER_PHONE);
      // EARPIECE is offered only when the telephony feature is present.
      if ( context.getPackageManager().hasSystemFeature(
              PackageManager.FEATURE_TELEPHONY) ) 
      {
        audioDevices.add(AudioDevice.EARPIECE);
      }
    }

    new StringBuilder("audioDevices: ").append(audioDevices).toString();

    // Switch to correct audio device given the list of available audio devices.
    if (hasWiredHeadset) {
      // If a wired headset is connected, then it is used.
      setAudioDevice(AudioDevice.WIRED_HEADSET);
      
    } else {
      // No wired headset: keep the selected device if it is available,
      // otherwise use the speaker phone.
      if(  audioDevices.contains(selectedDevice) )
    	  setAudioDevice( selectedDevice );
      else
    	  setAudioDevice(AudioDevice.SPEAKER_PHONE);
    }
  }
}
