package lib.voip.audio.render.config;

/**
 * Marker of the video render settings the media engine reads from an AudioModule.
 */
public interface RenderConfig {
}
