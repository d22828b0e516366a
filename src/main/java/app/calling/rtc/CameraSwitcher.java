/*
 * Runnable that flips the peer connection client's camera. It only acts when the video capturer is
 * a CameraVideoCapturer, so other capturers and a null capturer are ignored.
 */
package app.calling.rtc;

import android.util.Log;

import app.util.StrUtil;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

public class CameraSwitcher implements Runnable {
    public final PeerConnectionClient owner;

    public CameraSwitcher(PeerConnectionClient owner) {
        this.owner = owner;
    }

    public void run() {
        VideoCapturer capturer = this.owner.videoCapturer;
        if (capturer instanceof CameraVideoCapturer) {
            // A closed client logs an error and skips the switch.
            if (this.owner.isClosed) {
                Log.e("PCRTCClient", StrUtil.newBuilder("Failed to switch camera. Video: . Error : ").append(this.owner.isClosed).toString());
                return;
            }
            ((CameraVideoCapturer) capturer).switchCamera(null);
        }
    }
}
