// Stand-in for CameraX's ImageProxy (see CameraDevice.kt): a camera frame as the analyser gets it.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    void close();
    int getWidth();
    int getHeight();
    int getFormat();
    PlaneProxy[] getPlanes();
    ImageInfo getImageInfo();
    android.media.Image getImage();

    interface PlaneProxy {
        ByteBuffer getBuffer();
        int getRowStride();
        int getPixelStride();
    }
}
