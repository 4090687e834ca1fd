/*
 * Stand-in for the phone's camera sensor. Robolectric's ShadowCamera opens, previews and focuses
 * as a camera does, but its takePicture hands the JPEG callback an empty picture; this shadow
 * hands it a JPEG of the scene set in front of the camera (landscape, as a sensor takes it).
 * Use it with @Config(shadows = CameraScene.class).
 */
package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraScene extends ShadowCamera {
    private static byte[] scene = new byte[0];

    @RealObject
    private Camera camera;

    /** Sets what the camera sees, as JPEG bytes. */
    public static void show(byte[] jpeg) {
        scene = jpeg.clone();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, camera);
        if (jpeg != null) jpeg.onPictureTaken(scene.clone(), camera);
    }
}
