// Stand-in for CameraX's Camera (see CameraDevice.kt).
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
