/*
 * Stand-in for the BLE video receiver, which can't be had here. It lives on Robolectric's
 * Bluetooth shadows: it advertises as TDX_<name> to the app's running scans, accepts the app's
 * GATT connection with one write-without-response/notify characteristic, sees every write the app
 * makes (it wraps the app's GATT callback) and answers through the app's onCharacteristicChanged,
 * posted to the main looper in pieces of at most 20 bytes.
 * Application mode: pairing, heartbeats with its state, channel and mode messages, boot logo.
 * Bootloader mode: 'C' prompts, the 'A' id and version readout, and YModem receipt of the slave
 * image ('C') then, after a reconnect, the master image ('E'), each kept decrypted with its chip key.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Parser;
import com.MAVLink.TRUEDX.msg_trued_x_all_channel_mode;
import com.MAVLink.TRUEDX.msg_trued_x_heartbeat;
import com.MAVLink.TRUEDX.msg_trued_x_home_mode;
import com.MAVLink.TRUEDX.msg_trued_x_pair_device;
import com.MAVLink.TRUEDX.msg_trued_x_pair_device_response;
import com.MAVLink.TRUEDX.msg_trued_x_saved_channel_mode;
import com.MAVLink.TRUEDX.msg_trued_x_update_firmware_master;
import com.MAVLink.TRUEDX.msg_trued_x_update_logo;
import com.MAVLink.TRUEDX.msg_trued_x_update_logo_response;
import com.MAVLink.enums.TRUED_X_ERROR;
import com.MAVLink.enums.TRUED_X_PAIR_STATE;
import com.MAVLink.enums.TRUED_X_RESPONSE_CODE;
import com.MAVLink.enums.TRUED_X_STATUS;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Receiver {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final int EMPTY = 255, ADVERTISE_MS = 500, PROMPT_MS = 1000, MAX_PROMPTS = 60;
    private static final byte SOH = 1, STX = 2, EOT = 4, ACK = 6, NAK = 0x15, A = 'A', C = 'C', E = 'E';

    public final String name, mac;
    /** Chip ids (32 bytes) and AES keys (16 bytes, ASCII hex digits, so no heartbeat piece starts with 0xFD). */
    public final byte[] masterId, slaveId, masterKey, slaveKey;
    /** Versions as {major, minor}; product kind as sent in the heartbeat. */
    public final short[] masterHw = {1, 0}, masterFw = {1, 0}, slaveHw = {1, 0}, slaveFw = {1, 0}, productKind = {1, 0};
    public int rssiA = 82, rssiB = 67;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothDevice device;
    private ScanResult advertisement;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;

    // Application mode state
    private int activeChannel = 0, mode = msg_trued_x_home_mode.MAVLINK_MSG_ID_TRUED_X_HOME_MODE;
    private final short[] saved = {0, 9, 18, 27, EMPTY, EMPTY, EMPTY, EMPTY};
    private Parser parser = new Parser();
    private boolean waitPairSent, logoActive;
    private int logoWrites;
    private byte[] logoBytes, logo;

    // Bootloader state: ystate 0 waits for a header block, 1 takes data blocks, 2 waits for the
    // empty block after EOT
    private volatile boolean bootloader;
    private boolean masterPhase;
    private int ystate, imageSize, blockLen, prompts;
    private byte[] block;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private byte[] masterImage, slaveImage;

    public Receiver(String name, String mac, boolean bootloader) throws GeneralSecurityException {
        this.name = name;
        this.mac = mac;
        this.bootloader = bootloader;
        masterId = MessageDigest.getInstance("SHA-256").digest((mac + "/master").getBytes(StandardCharsets.UTF_8));
        slaveId = MessageDigest.getInstance("SHA-256").digest((mac + "/slave").getBytes(StandardCharsets.UTF_8));
        masterKey = hex(masterId).substring(0, 16).getBytes(StandardCharsets.US_ASCII);
        slaveKey = hex(slaveId).substring(0, 16).getBytes(StandardCharsets.US_ASCII);
        service.addCharacteristic(characteristic);
    }

    /** Makes it visible to the app's scans and ready to accept its connection. */
    public Receiver putInRange() {
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("TDX_" + name);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        advertisement = new ScanResult(device, null, -50, 0);
        handler.post(advertise);
        return this;
    }

    public BluetoothDevice device() { return device; }
    public boolean inBootloader() { return bootloader; }
    public int activeChannel() { return activeChannel; }
    /** Puts it on the given channel, as an earlier session may have left it. */
    public void setActiveChannel(int index) { activeChannel = index; }
    public short[] savedChannels() { return saved.clone(); }
    public int mode() { return mode; }
    public byte[] logo() { return logo; }
    public byte[] masterImage() { return masterImage; }
    public byte[] slaveImage() { return slaveImage; }

    /** The link drops, as when the receiver is switched off and on again; it then advertises again. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /** True while the app's latest GATT is connected (a closed GATT has dropped the link). */
    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected();
    }

    // Advertises to the scans running now, as a peripheral does while it is not connected.
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (!isConnected() && scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            }
            handler.postDelayed(this, ADVERTISE_MS);
        }
    };

    // The bootloader's prompt, repeated while it waits for a header block.
    private final Runnable prompt = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (bootloader && ystate == 0 && isConnected() && prompts++ < MAX_PROMPTS) {
                send(new byte[] {masterPhase ? E : C});
                handler.postDelayed(this, PROMPT_MS);
            }
        }
    };

    private void connecting(BluetoothGatt newGatt) {
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(newGatt, app));
        shadowOf(newGatt).addDiscoverableService(service);
        gatt = newGatt;
        handler.post(() -> {
            if (gatt == newGatt && !shadowOf(newGatt).isClosed()) shadowOf(newGatt).notifyConnection(mac);
        });
    }

    /** Sits between the GATT and the app's callback, so the receiver sees the link and every write. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt own;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt own, BluetoothGattCallback app) {
            this.own = own;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (own == gatt) linkChanged();
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
            if (own == gatt && bootloader) {
                prompts = 0;
                handler.post(prompt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (own == gatt) written(c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }
    }

    private synchronized void linkChanged() {
        handler.removeCallbacks(prompt);
        parser = new Parser();
        waitPairSent = false;
        logoActive = false;
        // A transfer cut off starts again from its header block.
        blockLen = 0;
        ystate = 0;
    }

    private synchronized void written(byte[] w) {
        boolean wasBootloader = bootloader;
        handler.removeCallbacks(prompt);
        prompts = 0;
        if (bootloader) bootloaderWrite(w); else applicationWrite(w);
        if (bootloader && ystate == 0) handler.postDelayed(prompt, wasBootloader ? PROMPT_MS : 0);
    }

    /** Sends data to the app in pieces of at most 20 bytes, each posted to the main looper. */
    private void send(byte[] data) {
        for (int i = 0; i < data.length; i += 20) {
            byte[] piece = Arrays.copyOfRange(data, i, Math.min(i + 20, data.length));
            handler.post(() -> {
                if (!isConnected()) return;
                characteristic.setValue(piece);
                app.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    private void respond(MAVLinkMessage message, int responseCode) {
        MAVLinkPacket packet = message.pack();
        packet.response_code = responseCode;
        send(packet.encodePacket());
    }

    // Application mode

    private void applicationWrite(byte[] w) {
        // A logo upload is counted in writes from the write that starts its first frame.
        if (!logoActive && w.length > 9 && w[0] == (byte) 0xFD
                && ((w[7] & 0xFF) | (w[8] & 0xFF) << 8 | (w[9] & 0xFF) << 16) == msg_trued_x_update_logo.MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO) {
            logoActive = true;
            logoWrites = 0;
        }
        if (logoActive) logoWrites++;
        boolean lastLogo = false;
        for (byte b : w) {
            MAVLinkPacket packet = parser.mavlink_parse_char(b & 0xFF);
            if (packet != null) lastLogo |= handle(packet);
        }
        if (logoActive && (logoWrites % 13 == 0 || lastLogo)) {
            respond(new msg_trued_x_update_logo_response(), TRUED_X_RESPONSE_CODE.ACK);
            logoActive = !lastLogo;
        }
    }

    /** Handles one message from the app; true when it was the last logo message. */
    private boolean handle(MAVLinkPacket packet) {
        switch (packet.msgid) {
            case msg_trued_x_pair_device.MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE:
                msg_trued_x_pair_device pair = new msg_trued_x_pair_device(packet);
                boolean ownKey = true;
                for (int i = 0; i < 16; i++) ownKey &= pair.pair_id[i] == (masterKey[i] & 0xFF);
                if (pair.pair_state == TRUED_X_PAIR_STATE.SECOND && !ownKey) {
                    pairResponse(TRUED_X_ERROR.PAIR_KEY);
                } else if (!waitPairSent) {
                    waitPairSent = true;
                    pairResponse(TRUED_X_ERROR.WAIT_PAIR);
                } else {
                    heartbeat();
                }
                break;
            case msg_trued_x_update_firmware_master.MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_MASTER:
                // The board restarts in its bootloader, on the same link, for the slave image.
                bootloader = true;
                masterPhase = false;
                ystate = 0;
                break;
            case msg_trued_x_update_logo.MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO:
                msg_trued_x_update_logo part = new msg_trued_x_update_logo(packet);
                if (part.num_pac == 1) logoBytes = new byte[part.sum_pac * 248];
                for (int i = 0; i < 248; i++) logoBytes[(part.num_pac - 1) * 248 + i] = (byte) part.logo[i];
                if (part.num_pac != part.sum_pac) break;
                logo = logoBytes;
                return true;
            case msg_trued_x_home_mode.MAVLINK_MSG_ID_TRUED_X_HOME_MODE:
                mode = packet.msgid;
                heartbeat();
                break;
            case msg_trued_x_all_channel_mode.MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE:
            case msg_trued_x_saved_channel_mode.MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE:
                if (packet.len == 1) {
                    mode = packet.msgid;
                } else if (packet.msgid == msg_trued_x_all_channel_mode.MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE) {
                    msg_trued_x_all_channel_mode m = new msg_trued_x_all_channel_mode(packet);
                    channel(m.transmit_status, m.channel_index);
                } else {
                    msg_trued_x_saved_channel_mode m = new msg_trued_x_saved_channel_mode(packet);
                    channel(m.transmit_status, m.channel_index);
                }
                heartbeat();
                break;
        }
        return false;
    }

    private void pairResponse(int status) {
        msg_trued_x_pair_device_response response = new msg_trued_x_pair_device_response();
        response.pair_state_status = (short) status;
        respond(response, TRUED_X_RESPONSE_CODE.NAK);
    }

    /** SELECTED selects the channel, SAVED selects and saves it in a free slot, DELETED deletes it from the slots. */
    private void channel(int status, short index) {
        int slot = 0;
        while (slot < 8 && saved[slot] != index) slot++;
        if (status == TRUED_X_STATUS.SELECTED || status == TRUED_X_STATUS.SAVED) activeChannel = index;
        if (status == TRUED_X_STATUS.SAVED && slot == 8) {
            for (int i = 0; i < 8; i++) {
                if (saved[i] == EMPTY) {
                    saved[i] = index;
                    break;
                }
            }
        }
        if (status == TRUED_X_STATUS.DELETED && slot < 8) {
            System.arraycopy(saved, slot + 1, saved, slot, 7 - slot);
            saved[7] = EMPTY;
        }
    }

    private void heartbeat() {
        msg_trued_x_heartbeat hb = new msg_trued_x_heartbeat();
        for (int i = 0; i < 16; i++) {
            hb.key_master[i] = (short) (masterKey[i] & 0xFF);
            hb.key_slave[i] = (short) (slaveKey[i] & 0xFF);
        }
        hb.product_kind_master = productKind.clone();
        hb.hw_ver_master = masterHw.clone();
        hb.fw_ver_master = masterFw.clone();
        hb.product_kind_slave = productKind.clone();
        hb.hw_ver_slave = slaveHw.clone();
        hb.fw_ver_slave = slaveFw.clone();
        hb.mode = (short) mode;
        hb.select_all_chan = (short) activeChannel;
        hb.selected_index = EMPTY;
        for (short i = 0; i < 8; i++) if (saved[i] == activeChannel) hb.selected_index = i;
        hb.channel_index_1 = saved[0];
        hb.channel_index_2 = saved[1];
        hb.channel_index_3 = saved[2];
        hb.channel_index_4 = saved[3];
        hb.channel_index_5 = saved[4];
        hb.channel_index_6 = saved[5];
        hb.channel_index_7 = saved[6];
        hb.channel_index_8 = saved[7];
        hb.rssia = (short) rssiA;
        hb.rssib = (short) rssiB;
        send(hb.pack().encodePacket());
    }

    // Bootloader mode

    private void bootloaderWrite(byte[] w) {
        if (blockLen == 0) {
            if (w.length == 1 && w[0] == A && ystate == 0 && !masterPhase) {
                readout();
                return;
            }
            if (w.length == 1 && w[0] == EOT && ystate == 1) {
                ystate = 2;
                send(new byte[] {ACK});
                return;
            }
            if (w[0] != SOH && w[0] != STX) return;
            block = new byte[w[0] == SOH ? 133 : 1029];
        }
        int n = Math.min(w.length, block.length - blockLen);
        System.arraycopy(w, 0, block, blockLen, n);
        blockLen += n;
        if (blockLen == block.length) {
            blockLen = 0;
            receiveBlock();
        }
    }

    /** 8 bytes ending 13, 10, then each chip's id in two pieces (hardware version at 18-19 of the second) and its firmware version. */
    private void readout() {
        send("BOOTLD\r\n".getBytes(StandardCharsets.US_ASCII));
        for (int chip = 0; chip < 2; chip++) {
            byte[] id = chip == 0 ? masterId : slaveId;
            short[] hw = chip == 0 ? masterHw : slaveHw, fw = chip == 0 ? masterFw : slaveFw;
            byte[] second = Arrays.copyOfRange(id, 20, 40);
            second[18] = (byte) hw[0];
            second[19] = (byte) hw[1];
            send(Arrays.copyOf(id, 20));
            send(second);
            send(new byte[] {0, 0, (byte) fw[0], (byte) fw[1]});
        }
    }

    private void receiveBlock() {
        int len = block.length - 5;
        if (crc16(block, 3, len) != ((block[3 + len] & 0xFF) << 8 | (block[4 + len] & 0xFF))) {
            send(new byte[] {NAK});
            return;
        }
        if (ystate == 0) { // header: file name, 0, size in decimal
            int i = 3;
            while (block[i] != 0) i++;
            int j = ++i;
            while (block[j] >= '0' && block[j] <= '9') j++;
            imageSize = Integer.parseInt(new String(block, i, j - i, StandardCharsets.US_ASCII));
            image.reset();
            ystate = 1;
            send(new byte[] {ACK, masterPhase ? E : C});
        } else if (ystate == 1) {
            image.write(block, 3, len);
            send(new byte[] {ACK});
        } else { // the empty block that ends the batch
            byte[] data = decrypt(Arrays.copyOf(image.toByteArray(), imageSize), masterPhase ? masterKey : slaveKey);
            if (masterPhase) masterImage = data; else slaveImage = data;
            // After the master image the board restarts in application mode.
            bootloader = !masterPhase;
            masterPhase = !masterPhase;
            ystate = 0;
            send(new byte[] {ACK, 0});
            BluetoothGatt g = gatt;
            handler.post(() -> shadowOf(g).notifyDisconnection(mac));
        }
    }

    /** CRC-16/XMODEM, as the receiver checks a YModem block. */
    public static int crc16(byte[] data, int from, int len) {
        int crc = 0;
        for (int i = from; i < from + len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** AES-128 ECB over the whole 16-byte blocks. */
    private static byte[] decrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] out = data.clone();
            cipher.doFinal(data, 0, data.length - data.length % 16, out, 0);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b & 0xFF));
        return s.toString();
    }
}
