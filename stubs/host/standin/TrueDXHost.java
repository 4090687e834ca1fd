/*
 * The host's part of starting the app under Robolectric: the firmware server stand-in on
 * 127.0.0.1 with the app's setting pointed at it, the receiver stand-in in range, permissions
 * granted, location and Bluetooth on as a phone has them, the manifest's launcher activity
 * launched (Robolectric creates the manifest's application), and a PNG of the screen with the
 * texts on it. Run: mvn -B -q test -Dtest=TrueDXHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrueDXHost {

    /** Starts the firmware server on 127.0.0.1 over the given folder and points the app at it. */
    public static FirmwareServer startServer(File root) throws IOException {
        FirmwareServer server = new FirmwareServer(root).start(0);
        System.setProperty("truedx.firmware.server", server.getBaseUrl());
        return server;
    }

    public static Receiver receiverInRange(String name, String mac, boolean bootloader) throws Exception {
        return new Receiver(name, mac, bootloader).putInRange();
    }

    /** Grants every permission the manifest asks for and turns location on. */
    public static void grantAndLocationOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Turns Bluetooth on; the phone announces it with ACTION_STATE_CHANGED. */
    public static void bluetoothOn() {
        BluetoothAdapter.getDefaultAdapter().enable();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
    }

    /** Launches the manifest's launcher activity, on a phone with Bluetooth LE. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Creates the activity the given one last started (Robolectric records starts, it doesn't run them). */
    public static Activity startedActivity(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Writes the activity's screen to a PNG and returns the texts shown on it. */
    public static List<String> screen(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void start() throws Exception {
        FirmwareServer server = startServer(new File("target/firmware"));
        receiverInRange("Demo", "C0:FF:EE:00:00:01", false);
        grantAndLocationOn();
        Activity launcher = launch();
        bluetoothOn();
        idle(2000);
        File png = new File("target/screen.png");
        for (String text : screen(launcher, png)) System.out.println(text);
        System.out.println("Screen: " + png.getAbsolutePath());
        server.stop();
    }
}
