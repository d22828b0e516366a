/*
 * Broadcast receiver that finds "Voice-Message: n/m" in the message body extra, and schedules an
 * events sync when n is greater than the last n seen.
 */
package app.sip.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import events.sync2.EventsSyncService;

public class VoiceMessageReceiver {
	
	public static final Pattern VOICE_MESSAGE_PATTERN = Pattern.compile("Voice-Message: ([0-9]+)/([0-9]+)");
	
	/**
	 * Last first number seen; it starts at 0, so the first positive count schedules a sync.
	 */
	public int voiceMessagesCount;
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Pair<Integer, Integer> voiceMessagesNumbers = getVoiceMessagesCount(intent.getStringExtra("EXTRA_MESSAGE_BODY"));
			if (voiceMessagesNumbers != null) {
				if (voiceMessagesNumbers.first > voiceMessagesCount) {
					//new incoming voice message
					EventsSyncService.scheduleSync(context);
				}
				// Stored even when the count drops, so a later rise from the lower value schedules
				// a sync again.
				voiceMessagesCount = voiceMessagesNumbers.first;
			}
		};
	};
	
	private Pair<Integer, Integer> getVoiceMessagesCount(String event) {
		Matcher voiceMessageMatcher = VOICE_MESSAGE_PATTERN.matcher(event);
		if (voiceMessageMatcher.find()) {
			// Both groups are digits only, but a value beyond int range makes valueOf throw.
			return new Pair<Integer, Integer>(Integer.valueOf(voiceMessageMatcher.group(1)), Integer.valueOf(voiceMessageMatcher.group(2)));
		}
		return null;
	}
}
