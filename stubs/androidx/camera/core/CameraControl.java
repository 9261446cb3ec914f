// Stand-in for CameraX's CameraControl (see CameraDevice.kt): zoom, torch and focus are kept.
package androidx.camera.core;

public final class CameraControl {
    public volatile float zoomRatio = 1f;
    public volatile boolean torch;
    public volatile FocusMeteringAction lastFocus;

    public void setZoomRatio(float ratio) { zoomRatio = Math.max(1f, ratio); }
    public void enableTorch(boolean on) { torch = on; }
    public void startFocusAndMetering(FocusMeteringAction action) { lastFocus = action; }
}
