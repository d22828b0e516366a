/*
 * Background thread that sends an email update request. When the result reads "200", it commits
 * the email under "EMAIL" in the current profile's preferences. Any other result or an exception
 * posts FeedbackErrorRunnable to the activity's handler. Afterwards it calls
 * FeedbackActivity.finishEmailUpdate from this thread.
 */
package n.a.dialer.ui;

import android.content.SharedPreferences;

import app.core.services.profile.EmailUpdateRequest;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;

import unique.packagename.dialer.FeedbackActivity;
import unique.packagename.features.profile.MyProfileEntry;

public class EmailUpdateThread extends Thread {
		public final FeedbackActivity activity;
		public final String email;

		public EmailUpdateThread(FeedbackActivity ra, String email) {
			activity = ra;
			this.email = email;
		}

		@Override
		public void run() {
			EmailUpdateRequest request = new EmailUpdateRequest();
			boolean updated = false;
			try {
				// The result is compared as text, so success is any value whose string form is
				// "200".
				if ("200".equals(String.valueOf(request.send(email)))) {
					ProfileEditor profileEditor = (ProfileEditor) ProfileRepository.getCurrentProfile().getEditor();
					SharedPreferences.Editor editor = profileEditor.editor;
					MyProfileEntry entry = MyProfileEntry.EMAIL;
					editor.putString("EMAIL", email);
					profileEditor.editor.commit();
					updated = true;
				}
			} catch (Exception e) {
			}

			// Posted to the activity handler so the toast runs on that handler's thread; only a
			// failed update shows the error.
			if (!updated) {
				activity.handler.post(new FeedbackErrorRunnable(activity));
			}

			FeedbackActivity.finishEmailUpdate(activity);
		}
	}
