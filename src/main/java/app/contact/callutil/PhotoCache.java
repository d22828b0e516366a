package app.contact.callutil;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Photos by key, loaded in the background by the first of its loaders that can load and has one.
 * A key whose photo was looked for keeps an entry even without a photo (bitmap null), so it is not
 * looked for again until the cache is cleared. At most MAX_ENTRIES entries are kept; the least
 * recently used one goes first. Callers synchronize on {@link #cache} to change it.
 */
public class PhotoCache<T> {

    /**
     * Loads the photo for a key.
     */
    public interface Loader {
        /** The photo for key, or null when this loader has none. */
        Bitmap load(Object key);

        /** False skips this loader (for example while it lacks a permission). */
        boolean canLoad();
    }

    public static class Entry {
        /** Null when no loader had a photo. */
        public final Bitmap bitmap;

        public Entry(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    private static final int MAX_ENTRIES = 100;

    public final Map<T, Entry> cache = new LinkedHashMap<T, Entry>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<T, Entry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Loader[] loaders;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PhotoCache(Loader[] loaders) {
        this.loaders = loaders;
    }

    /**
     * The entry of key, or null when its photo was not looked for yet.
     */
    public Entry get(T key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    /**
     * Asks the loaders in order, stores what the first one with a photo gave (or an empty entry)
     * and tells the callback, when there is one, on the main thread.
     */
    public class LoadTask implements Runnable {
        private final T key;
        private final PhotoCallback<T> callback;

        public LoadTask(T key, PhotoCallback<T> callback) {
            this.key = key;
            this.callback = callback;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            for (Loader loader : loaders) {
                if (loader.canLoad()) {
                    bitmap = loader.load(key);
                    if (bitmap != null) {
                        break;
                    }
                }
            }
            synchronized (cache) {
                cache.put(key, new Entry(bitmap));
            }
            if (callback != null) {
                final Bitmap loaded = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPhotoLoaded(key, loaded);
                    }
                });
            }
        }
    }
}
