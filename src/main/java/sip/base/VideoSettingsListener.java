/*
 * Base SIP listener that, when SIP starts, reads the video and render configuration and checks
 * that the stored video settings parse as numbers. Each check that fails is only logged, so no
 * setting is changed or rejected. The attach, detach, registration and reset callbacks do nothing,
 * and onSipStopped is left to subclasses. The audio module is created once per listener and reused
 * on every start.
 */
package sip.base;

import app.settings.callbacks.AppSettings;

import lib.voip.audio.AudioModule;
import lib.voip.audio.AudioFactory;

import lib.voip.log.AppLog;

import unique.packagename.VippieApplication;

public abstract class VideoSettingsListener implements SipManager2.SipListener {
	public AudioFactory videoSettings;

	public VideoSettingsListener() {
        videoSettings = new AudioModule(VippieApplication.instance);
	}

	@Override
	public void onSipStarted(SipManager2 sipManager) {
		
		String s; 
		VippieApplication.isWifiConnected();
		((AudioModule) videoSettings).getVideoConfig();
		
		AppSettings settings = AppSettings.getInstance();
		try {
			// Reading the front camera flag throws when the setting is absent; the exception is
			// swallowed so the remaining checks still run.
			settings.settingsStore.items.get("settings_key_video_front_camera").getBooleanValue();
		} catch (Exception e) {
			// a missing camera setting is ignored
		}
		
		// the video settings are only validated here
		s = settings.settingsStore.items.get("settings_key_video_resolution").value;
		// The split is on spaces or x, so both 640x480 and 640 x 480 give two parts. Any other
		// part count skips the check without logging.
		String[] dim = s.split("[ x]+");
		if (dim.length == 2)
			try {
				Integer.parseInt(dim[0]);
				Integer.parseInt(dim[1]);
			} catch (NumberFormatException ex) {
				AppLog.LOG.error("Wrong video resolution setting: " + s);
			}
		
		s = settings.settingsStore.items.get("settings_key_video_frame_rate").value;
		try {
			Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			AppLog.LOG.error("Wrong camera fps setting: " + s);
		}
		
		// The bitrate value is checked only while its enabled flag is set, so a malformed bitrate
		// goes unreported when bitrate is disabled.
		if (settings.settingsStore.items.get("settings_key_video_bitrate_enabled").getBooleanValue()) {
			s = settings.settingsStore.items.get("settings_key_video_bitrate").value;
			try {
				Integer.parseInt(s);
			} catch (NumberFormatException ex) {
				AppLog.LOG.error("Wrong video bitrate setting: " + s);
			}
		}

		((AudioModule) videoSettings).getRenderConfig();
		((AudioModule) videoSettings).getRenderConfig();
		((AudioModule) videoSettings).getRenderConfig();
		((AudioModule) videoSettings).getRenderConfig();
	}
	
	@Override
	public void onAttached(SipManager2 sipManager) {
	}
	
	@Override
	public void onDetached(SipManager2 sipManager) {
	}
	
	@Override
	public void onRegistrationResult(SipManager2 sipManager, int code, int lastCode,
			String reason) {
	}
	
	@Override
	public void onSipReset(SipManager2 sipManager) {
	}
}
