/*
 * Checks that ConvertFirmwareTask takes a file encrypted with the default key and returns it
 * zero-padded and encrypted with the device key instead. For inputs of 20 and 32 bytes the result
 * is 32 bytes. Decrypting the result with the device key gives the same bytes as decrypting the
 * zero-padded file with the default key.
 */
package com.dalnolio.truedx.android.ui.updatefirmware;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnolio.truedx.android.utils.AppConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ConvertFirmwareTaskTest {
    /**
     * Written by the listener and reset to null each round, so a result left from the previous
     * size cannot pass.
     */
    private byte[] result;

    /**
     * ECB with no padding, so the input must already be a multiple of 16 bytes; both the 32-byte
     * result and the zero-padded file meet this.
     */
    private static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    @Test public void padsWithZerosAndReKeysToTheDeviceKey() throws Exception {
        byte[] deviceKey = "0123456789abcdef".getBytes();
        for (int size : new int[] {20, 32}) {
            byte[] file = new byte[size];
            // Seeded with the size, so each round's bytes are the same on every run.
            new Random(size).nextBytes(file);
            result = null;
            new ConvertFirmwareTask(file, deviceKey, new ConvertFirmwareTask.ConvertFirmwareListener() {
                @Override public void onStart() {}
                @Override public void onTaskCompleted(byte[] r) { result = r; }
                @Override public void onUpdateProgress(Integer progress) {}
            }).execute("").get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(32, result.length);
            assertArrayEquals(decrypt(Arrays.copyOf(file, 32), AppConstant.INSTANCE.getKEY_DEFAULT_DECRYPT()),
                    decrypt(result, deviceKey));
        }
    }
}
