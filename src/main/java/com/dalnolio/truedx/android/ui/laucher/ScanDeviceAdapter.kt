/*
 * Keeps an insertion-ordered list of scanned Bluetooth devices whose names start with TDX_, with
 * no repeats of the same device, and gives null-safe access by index.
 */
package com.dalnolio.truedx.android.ui.laucher

import android.bluetooth.BluetoothDevice
import android.util.Log

import com.dalnolio.truedx.android.model.Device

import java.util.ArrayList

class ScanDeviceAdapter constructor(var mListener: DeviceConnectRequestListener) {

    private val mDeviceList: MutableList<Device> = ArrayList()

    fun getDeviceList(): List<Device> {
        return mDeviceList
    }

    /**
     * Returns true only when a new entry is added. A null device, a null or empty name, a name
     * without the prefix, or a device already listed gives false. For example, TDX_A1 is stored as
     * A1, and a later result for the same device returns false.
     */
    fun addDevice(btDevice: BluetoothDevice?): Boolean {
        if (btDevice != null) {
            val name = btDevice.name
            if (!name.isNullOrEmpty()) {
                if (name.startsWith("TDX_")) {
                    val foundDevice = mDeviceList.find {
                        it.device == btDevice
                    }
                    if (foundDevice == null){
                        Log.d("addDevice", "[name]: ${btDevice.name} [address]: ${btDevice.address}")
                        // Starts an SDP fetch of UUIDs for each newly added device.
                        btDevice.fetchUuidsWithSdp()
                        val device = Device(
                            name = name.removePrefix("TDX_"),
                            device = btDevice
                        )
                        mDeviceList.add(device)
                        return true;
                    }
                }
            }
        }
        return false;

    }

    fun clear() {
        mDeviceList.clear()
    }

    fun getBluetoothDeviceAt(index: Int): BluetoothDevice? {
        return getDeviceAt(index)?.device
    }

    fun getDeviceAt(index: Int): Device? {
        // An out-of-range index returns null instead of throwing. For example, with two entries,
        // index 2 gives null.
        if (index < 0 || index >= mDeviceList.size) return null
        return mDeviceList[index]
    }
}
