package com.dalnolio.truedx.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.TRUEDX.msg_trued_x_heartbeat;
import com.dalnolio.truedx.android.ble.*;
import com.dalnolio.truedx.android.model.DatabaseHelper;
import com.dalnolio.truedx.android.utils.ChannelHelper;
import com.dalnolio.truedx.android.utils.MavLinkFramingHelper;
import com.dalnolio.truedx.android.utils.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: the app's singletons as a new process has them, and a receiver on Robolectric's
 * GATT shadows that the test scripts: it records each write the app makes and hands the app data
 * through BLEManager's GATT callback, as the phone does.
 */
public final class Rig {
    public static final String MAC = "C0:FF:EE:00:00:02";
    public final List<byte[]> writes = new ArrayList<>();
    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    /**
     * Robolectric keeps static fields from test to test in a JVM, so the singletons are dropped and started
     * again as ApplicationTrueDX and the launcher do, with Bluetooth on.
     */
    public static void fresh() {
        Object[][] statics = {{BLEManager.class, "mInstance"}, {BLEScanner.class, "mInstance"},
                {BLEDataExchanger.class, "mInstance"}, {BLEFirmwareExchanger.class, "mInstance"},
                {BLEBootLogoExchanger.class, "exchanger"}, {BLEConnectingHelper.class, "mInstance"},
                {MavLinkFramingHelper.class, "framingHelper"}, {DatabaseHelper.class, "sInstance"},
                {ChannelHelper.class, "helper"}};
        for (Object[] s : statics) ReflectionHelpers.setStaticField((Class<?>) s[0], (String) s[1], null);
        AppGlobal.INSTANCE.setConnectedTrueDX(new AppGlobal.TrueDXDevice());
        AppGlobal.INSTANCE.setConnectedDevice(new AppGlobal.ConnectedInfo());
        AppGlobal.INSTANCE.setBoardMode(BoardMode.APPLICATION_MODE);
        Application context = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        BLEManager.Companion.initInstance(context);
        ChannelHelper.Companion.getInstance().initChannel(context);
        DatabaseHelper.Companion.initInstance(context);
    }

    public Rig() {
        fresh();
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(ch);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("TDX_Rig");
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            app = shadowOf(g).getGattCallback();
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt x, int status, int state) { app.onConnectionStateChange(x, status, state); }
                @Override public void onServicesDiscovered(BluetoothGatt x, int status) { app.onServicesDiscovered(x, status); }
                @Override public void onCharacteristicWrite(BluetoothGatt x, BluetoothGattCharacteristic c, int status) {
                    writes.add(c.getValue().clone());
                    app.onCharacteristicWrite(x, c, status);
                }
            });
        });
    }

    /** Connects as the launcher's doConnect does; the link comes up and the app sends its pair message. */
    public Rig connect(BLEConnectingHelper.DeviceConnectingListener listener) {
        BLEConnectingHelper.Companion.getInstance().connect(device, listener);
        BLEDataExchanger.Companion.getInstance().subcribe(new BLEDataExchanger.OnDeviceConnectedListener() {
            @Override public void onDeviceConnected(msg_trued_x_heartbeat authen) {}
            @Override public void onDeviceDisconnected() {}
        });
        AppGlobal.INSTANCE.getConnectedDevice().connectedToDevice(device, MAC, "Rig");
        up();
        return this;
    }

    public void up() { shadowOf(gatt).notifyConnection(MAC); }

    public void down() { shadowOf(gatt).notifyDisconnection(MAC); }

    /** The receiver sends data, in notifications of at most 20 bytes. */
    public void receive(byte... data) {
        for (byte[] piece : Utils.INSTANCE.divideData(data)) {
            ch.setValue(piece);
            app.onCharacteristicChanged(gatt, ch);
        }
    }

    /** Everything written since the last call, joined. */
    public byte[] sent() {
        byte[] all = join(writes);
        writes.clear();
        return all;
    }

    public static byte[] join(List<byte[]> pieces) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : pieces) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** The first frame in the bytes, as the receiver's parser reads it. */
    public static MAVLinkPacket parse(byte[] bytes) {
        Parser parser = new Parser();
        MAVLinkPacket packet = null;
        for (int i = 0; i < bytes.length && packet == null; i++) packet = parser.mavlink_parse_char(bytes[i] & 0xFF);
        return packet;
    }

    public static final BLEConnectingHelper.DeviceConnectingListener NO_LISTENER = new BLEConnectingHelper.DeviceConnectingListener() {
        @Override public void onBootloaderModeConnected(byte[] m, byte[] s, String mh, String mf, String sh, String sf) {}
        @Override public void onApplicationModeConnected() {}
        @Override public void onDisconnected() {}
    };
}
