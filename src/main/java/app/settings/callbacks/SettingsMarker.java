package app.settings.callbacks;

import app.settings.callbacks.AppSettings;

/**
 * Marker type with no members of its own; it only adds AppSettings as a supertype.
 */
public interface SettingsMarker extends AppSettings {}
