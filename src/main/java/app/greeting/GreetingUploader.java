/*
 * Thread that starts the greeting upload. It builds the greeting endpoint URL and runs the
 * manager's UploadTask with the file's absolute path and the progress dialog.
 */
package app.greeting;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.voicemail.greeting.GreetingManager;

/**
 * Uploader greeting to server
 */
public class GreetingUploader extends Thread {
	public final GreetingManager manager;
	public final File file;
	public final ProgressDialog progressDialog;

	public GreetingUploader(GreetingManager m, File f, ProgressDialog d) {
		this.manager = m;
		this.file = f;
		this.progressDialog = d;
	}

	@Override
	public void run() {
		new ArrayList<>(1).add(new AvatarManager.FilePart(file.getAbsolutePath(), "audio/wav", "datafile"));
		String url = VippieApplication.getDataManager().buildUrl("/voicemail/greeting");
		// UploadTask is an inner class of the manager, so it is created through the manager
		// instance. execute is called from this thread, and run ends right after.
		manager.new UploadTask(file.getAbsolutePath(), url, progressDialog).execute();
	}
}
