/*
 * Callback invoked with each Bluetooth device a scan finds.
 */
package com.dalnolio.truedx.android.ble

import android.bluetooth.BluetoothDevice

interface ScanDeviceListener {
    fun onScanCallbackResult(device: BluetoothDevice)
}
