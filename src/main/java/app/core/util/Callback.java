package app.core.util;

/**
 * Receives the result of work that finishes later, on the thread that did the work.
 */
public interface Callback<T> {
	void onResult(T result);
}
