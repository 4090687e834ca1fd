/*
 * Callbacks that BLEManager delivers for connection, discovery, writes and received data.
 */
package com.dalnolio.truedx.android.ble

interface BLEEventListener {
    fun onConnectionStateChanged(connected: Boolean)
    fun onServiceDiscovered()
    fun onBleDataWrite()
    fun onBleDataReceived(data: ByteArray)
}
