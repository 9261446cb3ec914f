// Stand-in part of CameraX (see CameraDevice.kt): the camera's frame as an ImageProxy and as the
// android.media.Image under it, in RGBA_8888 (one plane) or YUV_420_888 (three planes).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;
import android.os.SystemClock;
import java.nio.ByteBuffer;

final class FrameImageProxy implements ImageProxy {
    private final int width;
    private final int height;
    private final int format;
    private final int rotation;
    private final long timestamp = SystemClock.elapsedRealtimeNanos();
    private final Plane[] planes;
    private final Runnable onClose;
    private boolean closed;

    FrameImageProxy(Bitmap frame, int outputFormat, int rotation, Runnable onClose) {
        this.width = frame.getWidth();
        this.height = frame.getHeight();
        this.rotation = rotation;
        this.onClose = onClose;
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        if (outputFormat == ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888) {
            format = PixelFormat.RGBA_8888;
            ByteBuffer rgba = ByteBuffer.allocate(width * height * 4);
            for (int p : argb) rgba.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
            rgba.rewind();
            planes = new Plane[] {new Plane(rgba, width * 4, 4)};
        } else {
            format = ImageFormat.YUV_420_888;
            int cw = (width + 1) / 2, ch = (height + 1) / 2;
            ByteBuffer y = ByteBuffer.allocate(width * height), u = ByteBuffer.allocate(cw * ch), v = ByteBuffer.allocate(cw * ch);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                    y.put((byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16));
                    if (row % 2 == 0 && col % 2 == 0) {
                        u.put((byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128));
                        v.put((byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128));
                    }
                }
            }
            y.rewind(); u.rewind(); v.rewind();
            // Every plane here is packed, with a row stride equal to its width in bytes and a
            // pixel stride of 1 for U and V. Frames from a real CameraX camera can have padded
            // rows and interleaved chroma with a pixel stride of 2.
            planes = new Plane[] {new Plane(y, width, 1), new Plane(u, cw, 1), new Plane(v, cw, 1)};
        }
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        onClose.run();
    }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public int getFormat() { return format; }
    @Override public PlaneProxy[] getPlanes() { return planes; }
    @Override public ImageInfo getImageInfo() {
        return new ImageInfo() {
            @Override public int getRotationDegrees() { return rotation; }
            @Override public long getTimestamp() { return timestamp; }
        };
    }
    @Override public Image getImage() { return new MediaImage(); }

    private static final class Plane extends Image.Plane implements PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }
        @Override public ByteBuffer getBuffer() { return buffer; }
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
    }

    private final class MediaImage extends Image {
        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Image.Plane[] getPlanes() { return planes; }
        @Override public void close() { FrameImageProxy.this.close(); }
    }
}
