/*
 * Marker interface returned by ProfileEditor's chainable setters; it declares no methods.
 */
package app.profile;

public interface ProfileWriter {
}
