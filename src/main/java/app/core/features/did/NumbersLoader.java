package app.core.features.did;

import android.content.Context;

import java.util.List;

import unique.packagename.features.did.DidActivity;

/**
 * Loads the account's numbers (reload) and the countries numbers can be bought in (loadOffer)
 * off the main thread, and hands them to the listener on the screen's thread.
 */
public class NumbersLoader {

    public final Context context;
    public final NumbersLoaderListener listener;
    public final DidRepository repository = new DidRepository();

    public NumbersLoader(Context context, NumbersLoaderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Loads the account's numbers again. */
    public void reload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadNumbers();
            }
        }, "NumbersLoader").start();
    }

    /** Blocking: fetches the account's numbers. */
    public void loadNumbers() {
        final DidActivity activity = listener.activity;
        try {
            final List<DidRepository.DidNumber> numbers = repository.getNumbers();
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNumbersLoaded(numbers);
                }
            });
        } catch (final DidRepository.DidException e) {
            postError(e);
        }
    }

    /** Blocking: fetches the countries offered for buying. */
    public void loadOffer() {
        final DidActivity activity = listener.activity;
        try {
            final List<DidRepository.Country> countries = repository.getCountries();
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCountriesLoaded(countries);
                }
            });
        } catch (final DidRepository.DidException e) {
            postError(e);
        }
    }

    private void postError(final DidRepository.DidException e) {
        listener.activity.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(e);
            }
        });
    }
}
