/*
 * Drives the contextual action mode for multi-selection in the messages list. onPrepareActionMode
 * rebuilds the menu each time the selection changes, offering only the actions that every selected
 * event allows. onActionItemClicked then runs the chosen action and closes the mode. Action ids
 * are single bits from 1 to 512, and the same bits mark which actions are allowed.
 */
package app.chat;

import android.app.Activity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;

import app.attachment.processors.AttachmentProcessor;
import unique.packagename.events.data.EventData;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.messages.info.EventDetailsActivity;

public class MultiSelectCallback implements AbsListView.MultiChoiceModeListener {
	public final BaseMessagesFragment fragment;

	public MultiSelectCallback(BaseMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		final BaseMessagesFragment f = fragment;
		// Gets the current selection from the fragment each time, so the action sees exactly what
		// is checked now.
		ArrayList<EventData> selected = BaseMessagesFragment.getSelectedEventsOf(f);
		// items in 0x3c8 act once on the whole selection, the others on each selected event
		if ((item.getItemId() & 0x3c8) != 0) {
			int itemId = item.getItemId();
			if (itemId == 1) {
				f.startCall();
			} else if (itemId == 8) {
				f.copyEventsToClipboard(selected);
			} else if (itemId == 64) {
				EventData event = selected.get(0);
				f.shareImageEvent(event);
			} else if (itemId == 128) {
				final EventData event = selected.get(0);
				f.startActivity(EventDetailsActivity.createIntent(f.getActivity(), event));
			} else if (itemId == 256) {
				f.startActivity(ForwardMessagesActivity.createIntent(f.getActivity(), selected));
			} else if (itemId == 512) {
				EventData event = selected.get(0);
				// The reply preview is rendered by the attachment processor registered for the
				// event's subtype. showDelivery and the callback are set on it before the view is
				// created and bound.
				BaseMessagesFragment.EventFactoryMap factory = f.factoryRegistry;
				Integer type = event.subtype;
				AttachmentProcessor processor = factory.factoriesByType.get(type);
				ChatDetailsCallback callback = new ChatDetailsCallback(f);
				processor.showDelivery = true;
				processor.callback = callback;

				// Clears the earlier preview so the container holds only the new one.
				if (f.placeholderView != null) {
					f.replayContainer.removeAllViewsInLayout();
				}

				LayoutInflater inflater = LayoutInflater.from(f.getContext());
				f.placeholderView = processor.createView(inflater, f.replayContainer);
				// replyEvent is stored before binding, so the fragment knows which event the shown
				// preview belongs to.
				f.replyEvent = event;
				processor.bind(f.placeholderView, event);
				f.replayContainer.setVisibility(View.VISIBLE);
			}
		} else {
			// These actions apply to each selected event in turn; for example, with three events
			// selected, a star writes three updates.
			for (EventData event : selected) {
				int itemId = item.getItemId();
				if (itemId == 1) {
					f.startCall();
				} else if (itemId == 2) {
					final Activity activity = f.getActivity();
					// Clears the old delivery status, time and text before sending the event
					// again.
					event.status = 0;
					event.statusTime = 0L;
					event.statusText = "";
					event.send(activity, false);
				} else if (itemId == 4) {
					// The changed flag or sync status only takes effect in storage through update.
					event.syncStatus = 1;
					event.update(f.getContext());
				} else if (itemId == 8) {
					ArrayList<EventData> tempEvents = new ArrayList<EventData>();
					tempEvents.add(event);
					f.copyEventsToClipboard(tempEvents);
				} else if (itemId == 16) {
					event.setStarred(true);
					event.update(f.getContext());
				} else if (itemId == 32) {
					event.setStarred(false);
					event.update(f.getContext());
				} else if (itemId == 64) {
					f.shareImageEvent(event);
				}
			}
		}

		// Every action ends the mode, so the selection is dropped after one use.
		mode.finish();
		return true;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// Invalidating makes the framework call onPrepareActionMode again, so the menu and title
		// follow each check or uncheck.
		mode.invalidate();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The menu is rebuilt from scratch each time, so items from the previous selection never
		// linger.
		menu.clear();
		ArrayList<EventData> selected = BaseMessagesFragment.getSelectedEventsOf(fragment);
		if (selected.size() > 0) {
			mode.setTitle(String.valueOf(selected.size()));
		} else {
			// With nothing selected the menu stays cleared and false tells the framework that
			// nothing changed.
			return false;
		}

		boolean isReplyable = false;
		final BaseMessagesFragment f = fragment;
		// start with all ten menu bits set and keep only those every selected event allows
		int menuFlags = 1023;

		// Reply and resend are only possible for a single event, so isReplyable stays false for
		// larger selections.
		if (selected.size() == 1) {
			final EventData event = selected.get(0);
			isReplyable = event.isReplyable()
					|| event.status == 1
					|| event.status == 2
					|| event.status == 3;
		}

		EventData first = selected.get(0);
		for (EventData event : selected) {
			int flags = 0;
			// Called with a null menu, each add method only yields its flag for this event. The
			// flags for one event are summed.
			flags += f.addCopyMenuItem(null, event);
			flags += f.addSmsResendMenuItem(null, event);
			flags += f.addShareMenuItem(null, event);
			flags += f.addStarMenuItem(null, event);
			flags += f.addDeleteMenuItem(null);
			flags += f.addInfoMenuItem(null, event);
			flags += f.addForwardMenuItem(null);

			if (isReplyable) {
				flags += f.addResendMenuItem(null);
			}

			// ANDing keeps a bit only if every event yields it. For example, if one event gives 8
			// and 64 and another gives only 8, just copy survives.
			menuFlags &= flags;
		}

		// Items are then added to the real menu in this fixed order. The first selected event
		// stands in for the whole selection where an item needs an event.
		if (isReplyable && f.hasFlag(menuFlags, 512)) {
			f.addResendMenuItem(menu);
		}

		if (f.hasFlag(menuFlags, 64)) {
			f.addShareMenuItem(menu, first);
		}

		// 48 covers both star bits, 16 and 32; the star item is built from the first event.
		if (f.hasFlag(menuFlags, 48)) {
			f.addStarMenuItem(menu, first);
		}

		if (f.hasFlag(menuFlags, 4)) {
			f.addDeleteMenuItem(menu);
		}

		if (f.hasFlag(menuFlags, 128)) {
			f.addInfoMenuItem(menu, first);
		}

		if (f.hasFlag(menuFlags, 256)) {
			f.addForwardMenuItem(menu);
		}

		if (f.hasFlag(menuFlags, 8)) {
			f.addCopyMenuItem(menu, first);
		}

		if (f.hasFlag(menuFlags, 2)) {
			f.addSmsResendMenuItem(menu, first);
		}
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
