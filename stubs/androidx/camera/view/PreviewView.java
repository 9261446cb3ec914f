// Stand-in for CameraX's PreviewView (see ../core/CameraDevice.kt): a plain view whose surface
// provider the preview use case is given; it shows no picture.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

    private ImplementationMode mode = ImplementationMode.PERFORMANCE;
    private final Preview.SurfaceProvider provider = new Preview.SurfaceProvider() {};

    public PreviewView(Context context) { super(context); }
    public Preview.SurfaceProvider getSurfaceProvider() { return provider; }
    public void setImplementationMode(ImplementationMode mode) { this.mode = mode; }
    public ImplementationMode getImplementationMode() { return mode; }
}
