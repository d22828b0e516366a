/*
 * Holds one capture config and one render config, each an empty anonymous implementation created
 * in the constructor. The synchronized getters return these same instances, and
 * provideRenderConfig and getRenderConfig return the identical object.
 */
package lib.voip.audio;

import android.content.Context;

import app.camera.api.CameraApi;
import lib.voip.audio.render.config.RenderConfig;

public class AudioModule implements AudioFactory {

    public CameraApi captureConfig;
    public RenderConfig renderConfig;

    public AudioModule(Context context) {
        captureConfig = new CameraApi() {
        };

        renderConfig = new RenderConfig() {
        };
    }

    public synchronized RenderConfig provideRenderConfig() {
        return renderConfig;
    }

    public synchronized RenderConfig getRenderConfig() {
        return renderConfig;
    }

    public synchronized CameraApi getVideoConfig() {
        return captureConfig;
    }
}
