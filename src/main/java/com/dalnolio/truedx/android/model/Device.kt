/*
 * Pairs a name with a BluetoothDevice; equality and hash use only the device and ignore the name.
 * toString gives the name, a newline, then the address.
 */
package com.dalnolio.truedx.android.model

import android.bluetooth.BluetoothDevice

class Device(val name: String, val device: BluetoothDevice) {

    override fun equals(other: Any?): Boolean {
        return if (other is Device) other.device == device else false
    }

    override fun hashCode(): Int {
        return device.hashCode()
    }

    override fun toString(): String {
        return name + "\n" +
                device.address
    }
}
