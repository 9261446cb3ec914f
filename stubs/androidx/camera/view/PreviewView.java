// Stand-in for CameraX's PreviewView (see ../core/CameraDevice.kt): a plain view whose surface
// provider the preview use case is given; it shows no picture. Its metering point factory maps view
// coordinates to the sensor's as the whole frame would be shown: mirrored for the front lens, then
// turned back by the sensor's rotation.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.camera.core.CameraDevice;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

    private ImplementationMode mode = ImplementationMode.PERFORMANCE;
    private final Preview.SurfaceProvider provider = new Preview.SurfaceProvider() {};

    public PreviewView(Context context) { super(context); }
    public Preview.SurfaceProvider getSurfaceProvider() { return provider; }
    public void setImplementationMode(ImplementationMode mode) { this.mode = mode; }
    public ImplementationMode getImplementationMode() { return mode; }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory() {
            @Override
            public MeteringPoint createPoint(float x, float y) {
                float u = x / getWidth();
                float v = y / getHeight();
                if (CameraDevice.INSTANCE.getLensFacing() == CameraSelector.LENS_FACING_FRONT) u = 1 - u;
                switch (CameraDevice.INSTANCE.getRotationDegrees()) {
                    case 90: return new MeteringPoint(v, 1 - u);
                    case 180: return new MeteringPoint(1 - u, 1 - v);
                    case 270: return new MeteringPoint(1 - v, u);
                    default: return new MeteringPoint(u, v);
                }
            }
        };
    }
}
