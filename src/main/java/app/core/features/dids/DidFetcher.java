package app.core.features.dids;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.core.features.did.DidRepository;
import app.core.features.profile.DidsFetchedCallback;
import lib.voip.log.AppLog;

/**
 * Reads the user's own numbers (DIDs) from the server in the background and hands them to the
 * callback on the main thread; an empty list when they cannot be read.
 */
public class DidFetcher {

	public final Context context;
	public final DidsFetchedCallback callback;
	public final DidRepository repository = new DidRepository();

	public DidFetcher(Context context, DidsFetchedCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void fetch() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<DidRepository.DidNumber> numbers = new ArrayList<DidRepository.DidNumber>();
				try {
					numbers.addAll(repository.getNumbers());
				} catch (DidRepository.DidException e) {
					AppLog.Logger.warn("DidFetcher: numbers not read: " + e.getMessage());
				}
				final ArrayList<DidRepository.DidNumber> result = numbers;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onDidsFetched(result);
					}
				});
			}
		}, "DidFetcher").start();
	}
}
