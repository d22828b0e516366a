package app.net;

/**
 * Marks the party a WorkerThread works for; it declares no callbacks of its own.
 */
public interface TaskCallback {
}
