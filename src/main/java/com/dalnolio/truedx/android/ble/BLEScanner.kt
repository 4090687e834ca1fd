/*
 * Sits between BLEManager and one ScanDeviceListener: scan registers this singleton as
 * BLEManager's scan listener and starts scanning, and each device found is passed on to the
 * listener that register stored. stopScan clears both listener slots and stops the scan, so a
 * listener must be registered again afterwards.
 */
package com.dalnolio.truedx.android.ble

import android.bluetooth.BluetoothDevice

class BLEScanner private constructor() : ScanDeviceListener {

    private var mListener: ScanDeviceListener? = null

    fun register(listener: ScanDeviceListener) {
        mListener = listener
    }

    fun unregister(listener: ScanDeviceListener) {
        mListener = null
    }

    /**
     * Returns false and tears down any scan when Bluetooth is off.
     */
    fun scan(): Boolean {
        if (!BLEManager.getInstance().isBluetoothEnabled()) {
            stopScan()
            return false
        }
        BLEManager.getInstance().setScanDeviceListener(this)
        return BLEManager.getInstance().startScanning()
    }

    fun stopScan() {
        mListener = null
        BLEManager.getInstance().removeScanDeviceListener()
        BLEManager.getInstance().stopScan()
    }

    override fun onScanCallbackResult(device: BluetoothDevice) {
        mListener?.onScanCallbackResult(device)
    }

    companion object {

        private var mInstance: BLEScanner? = null

        fun getInstance(): BLEScanner {
            if (mInstance == null) {
                mInstance = BLEScanner()
            }
            return mInstance!!
        }
    }
}
