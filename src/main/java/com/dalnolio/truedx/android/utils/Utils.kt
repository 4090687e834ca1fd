package com.dalnolio.truedx.android.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalnolio.truedx.android.model.FirmwareModel
import org.json.JSONArray
import java.io.File

object Utils {
    private const val REQUEST_PERMISSIONS_CAMERA = 3
    private const val REQUEST_PERMISSIONS_STORAGE = 4
    private const val BLE_WRITE_LEN = 20
    private const val FIRMWARE_FILE_NAME = "firmware.bin"

    fun print(data: ByteArray?): String =
        data?.joinToString(" ", "[", "]") { "%02X".format(it.toInt() and 0xFF) } ?: "null"

    @JvmStatic
    fun printShort(data: ShortArray): String = data.contentToString()

    fun concat(first: ByteArray, second: ByteArray): ByteArray = first + second

    fun convertToByteArray(data: ShortArray): ByteArray = ByteArray(data.size) { data[it].toByte() }

    /**
     * Cuts the data into BLE writes of at most 20 bytes, in order.
     */
    fun divideData(data: ByteArray?): ArrayList<ByteArray> {
        val packages = ArrayList<ByteArray>()
        if (data != null) {
            for (start in data.indices step BLE_WRITE_LEN) {
                packages.add(data.copyOfRange(start, minOf(start + BLE_WRITE_LEN, data.size)))
            }
        }
        return packages
    }

    fun readFirmwareBytes(file: File): ByteArray = file.readBytes()

    /**
     * YModem header block: SOH, 0, 0xFF, 128 bytes (file name, 0, size in decimal, zeros), CRC.
     */
    fun createFirstPackage(size: Int): ArrayList<ByteArray> {
        val data = ByteArray(128)
        val info = "$FIRMWARE_FILE_NAME\u0000$size".toByteArray()
        System.arraycopy(info, 0, data, 0, info.size)
        return yModemBlock(UpdateInstructions.SOH, 0, data)
    }

    /**
     * YModem data blocks: STX, n, ~n (n from 1), 1024 bytes (the last padded with 0x1A), CRC.
     */
    fun generatePackages(bytes: ByteArray): ArrayList<ArrayList<ByteArray>> {
        val packages = ArrayList<ArrayList<ByteArray>>()
        for (start in bytes.indices step 1024) {
            val data = ByteArray(1024) { UpdateInstructions.CPMEOF }
            System.arraycopy(bytes, start, data, 0, minOf(1024, bytes.size - start))
            packages.add(yModemBlock(UpdateInstructions.STX, packages.size + 1, data))
        }
        return packages
    }

    /**
     * YModem empty header block that ends the batch: SOH, 0, 0xFF, 128 zeros, CRC.
     */
    fun createLastPackage(): ArrayList<ByteArray> = yModemBlock(UpdateInstructions.SOH, 0, ByteArray(128))

    // The block cut into BLE writes; CRC-16/XMODEM of the data, high byte first.
    private fun yModemBlock(start: Byte, number: Int, data: ByteArray): ArrayList<ByteArray> {
        var crc = 0
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        return divideData(
            byteArrayOf(start, number.toByte(), number.inv().toByte()) + data +
                    byteArrayOf((crc shr 8).toByte(), crc.toByte())
        )
    }

    /**
     * Each byte as lowercase hex without a leading zero, so [1, 0] gives "10" and [15] gives "f".
     */
    fun getDeviceId(data: ByteArray): String = data.joinToString("") { Integer.toHexString(it.toInt() and 0xFF) }

    fun checkLocationPermission(activity: Activity) =
        checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, AppConstant.REQUEST_PERMISSIONS_LOCATION)

    fun checkCameraPermission(activity: Activity) =
        checkPermission(activity, Manifest.permission.CAMERA, REQUEST_PERMISSIONS_CAMERA)

    fun checkExternalStoragePermission(activity: Activity) =
        checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSIONS_STORAGE)

    /**
     * True when granted; otherwise asks for it (the activity's onRequestPermissionsResult carries on).
     */
    private fun checkPermission(activity: Activity, permission: String, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        return false
    }

    fun requestTurnOnLocation(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    // Firmware server: its address can be set with -Dtruedx.firmware.server=...
    private fun firmwareServer() = System.getProperty("truedx.firmware.server", "https://firmware.vendor.example")

    fun getRequestAllFirmwareURL(key: String, fw: String, hw: String) =
        "${firmwareServer()}/firmware/list?key=$key&fw=$fw&hw=$hw"

    fun getRequestSpecificFirmwareURL(key: String, id: String) =
        "${firmwareServer()}/firmware/url?key=$key&id=$id"

    fun getRequestFirmwareURL(key: String, fw: String, hw: String) =
        "${firmwareServer()}/firmware/url?key=$key&fw=$fw&hw=$hw"

    /**
     * The server's list, a JSON array of {"fw", "hw", "id"}, oldest first.
     */
    fun getNewFirmwareList(response: String): ArrayList<FirmwareModel> {
        val array = JSONArray(response)
        val list = ArrayList<FirmwareModel>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            list.add(FirmwareModel(item.getString("fw"), item.getString("hw"), item.getString("id")))
        }
        return list
    }
}
