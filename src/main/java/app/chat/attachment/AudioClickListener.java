package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.io.File;

import app.attachment.events.EventFactoryRegistry;

import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

/**
 * The play button of a voice note: plays (or pauses) the note when its file is here; otherwise
 * marks the note pending and has its factory download it (the row starts playing once bound
 * again with the file present).
 */
public class AudioClickListener implements View.OnClickListener {

	public final AudioEntry entry;
	public final AudioEntry.AudioViewHolder holder;
	public final AudioPlayerManager manager;
	public final Context context;

	public AudioClickListener(AudioEntry entry, AudioEntry.AudioViewHolder holder, AudioPlayerManager manager, Context context) {
		this.entry = entry;
		this.holder = holder;
		this.manager = manager;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		EventData data = holder.data;
		final AudioAttachmentEventData audio = data instanceof AudioAttachmentEventData ? (AudioAttachmentEventData) data
				: new AudioAttachmentEventData(data);
		String path = audio.getLocalPath();
		if (new File(path).exists()) {
			manager.play(audio.rowId, Uri.fromFile(new File(path)), context, holder);
			if (context instanceof Activity) {
				entry.playAudio((Activity) context, holder, manager);
			}
		} else if (audio.isDownloadable()) {
			manager.pendingId = audio.rowId;
			holder.progressBar.setVisibility(View.VISIBLE);
			audio.setDownloadRequested(true);
			final IEventFactory factory = EventFactoryRegistry.getFactory(audio.getType(), audio.subtype);
			final Context appContext = context.getApplicationContext();
			new Thread(() -> factory.open(appContext, audio)).start();
		}
	}
}
