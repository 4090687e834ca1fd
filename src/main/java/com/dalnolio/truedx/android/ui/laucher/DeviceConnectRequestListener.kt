/*
 * Callback through which a chosen scanned Device asks to be connected.
 */
package com.dalnolio.truedx.android.ui.laucher

import com.dalnolio.truedx.android.model.Device

interface DeviceConnectRequestListener {
    fun onConnectDeviceRequest(device: Device)
}
