package com.dalnolio.truedx.android.ble

/**
 * Outcomes of a BLE connection attempt.
 */
enum class BLEErrorCode {
    UNABLE_TO_ESTABLISH,
    UNKNOWN_TARGET_DEVICE,
    BLUETOOTH_IS_OFF,

    /**
     * Connect to device success.
     */
    CONNECT_SUCCESS,

    /**
     * Connect to device fail.
     */
    CONNECT_FAIL,
}
