package app.settings.callbacks;

import app.settings.callbacks.AppSettings;

/**
 * Marker type with no members of its own; AppSettings implements it, so the account handed out as
 * a SettingsMarker is cast to AppSettings.
 */
public interface SettingsMarker {}
