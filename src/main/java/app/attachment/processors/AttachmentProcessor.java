package app.attachment.processors;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.events.data.EventData;

/**
 * Draws a small preview of one kind of event (the quoted message above the compose field when
 * replying, the event in the message info screen).
 */
public abstract class AttachmentProcessor {

	/** Told about the preview's actions. */
	public interface RendererCallback {
		/** The user closed the preview. */
		default void onClose(View preview) {
			preview.setVisibility(View.GONE);
		}
	}

	/** Shows the delivery state of the event in the preview. */
	public boolean showDelivery;

	public RendererCallback callback;

	public abstract View createView(LayoutInflater inflater, ViewGroup container);

	public abstract void bind(View view, EventData data);
}
