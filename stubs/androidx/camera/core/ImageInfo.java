// Stand-in for CameraX's ImageInfo (see CameraDevice.kt).
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
    long getTimestamp();
}
