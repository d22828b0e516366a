/*
 * Marker interface with no members.
 */
package app.settings.callbacks;

public interface SettingsTag {
}
