/*
 * Holds one camera configuration: which camera and facing, preview size, frame rate and a quality
 * value. CameraRecorderImpl rewrites cameraId in place once it picks a camera.
 */
package app.camera;

public class CameraFormat {

    // MEMBERS

    public int cameraId;
    public boolean frontFacing;
    public int width;
    public int height;
    public int frameRate;
    public int quality;

    // CONSTRUCTOR

    public CameraFormat(int cameraId, boolean frontFacing, int width,
            int height, int frameRate, int quality) {
        this.cameraId = cameraId;
        this.frontFacing = frontFacing;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.quality = quality;
    }
}
