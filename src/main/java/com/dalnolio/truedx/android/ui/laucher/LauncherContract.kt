package com.dalnolio.truedx.android.ui.laucher

import android.bluetooth.BluetoothDevice
import android.content.Context

import com.dalnolio.truedx.android.base.BaseMVPPresenter
import com.dalnolio.truedx.android.base.BaseMVPView
import com.dalnolio.truedx.android.ble.BLEErrorCode

/**
 * Groups the launcher screen's view contract, presenter contract and UI states. It holds no state
 * of its own.
 */
class LauncherContract {

    /**
     * Describe main target of launcher screen:
     * - Scan Bluetooth device
     * - Show connecting state
     * - Display error if device is not supported
     * - Start home activity
     */

    interface LauncherView : BaseMVPView {

        /**
         * May return null, so callers must handle a missing context.
         */
        fun getContext(): Context?

        /**
         * Enable bluetooth support
         */
        fun enableBluetooth()

        /**
         * Notify that the device does not support Bluetooth
         */
        fun showDeviceNotSupportBle()

        /**
         * Close launcher activity
         */
        fun finishView()

        /**
         * Start home activity
         */
        fun navigateToHomePage()

        /**
         * Start firmware updater activity
         */
        fun navigateToDownloadFirmwarePage()

        /**
         * Display the error connection
         */
        fun showDisconnected()

        /**
         * Update UI status
         */
        fun updateUI(state: UI_STATE)

        /**
         * Return the result of a new scanning progress
         */
        fun onGetScanResult(device: BluetoothDevice?)

        fun navigateToAboutPage()

        /**
         * Return the result of connection progress
         */
        fun updateConnectState(code: BLEErrorCode)
    }

    /**
     * The main purpose of Presenter is the provide logic for LauncherView
     */
    interface Presenter : BaseMVPPresenter<LauncherView> {

        /**
         * Process the logic when onCreate() method of Activity executed.
         * Init database helper
         * Register the Bluetooth Scan Listener
         */
        fun onViewCreate(context: Context)

        /**
         * Process the logic when onStop() method of Activity executed.
         * Unregister the Bluetooth Scan Listener
         */
        fun onViewStop()

        /**
         * Start Scan Bluetooth Devices
        */
        fun onStartScanBluetoothDevice()

        /**
         * Stop Scan Bluetooth Devices
         */
        fun onStopScanBluetoothDevice()
    }

    /**
     * These are the states passed to LauncherView.updateUI. The presenter sets CONNECTING just
     * before a connect attempt and DEVICE_CONNECTED after the first heartbeat is handled.
     */
    enum class UI_STATE {
        /**
         * UI initialized
         */
        INIT,

        /**
         * The device is waiting for connection
         */
        PAIR_DEVICE,

        /**
         * Scanning Bluetooth devices nearby
         */
        SCANNING,

        /**
         * Connecting to a specific Bluetooth device
         */
        CONNECTING,

        /**
         * Bluetooth devices connected successfully
         */
        DEVICE_CONNECTED,

        /**
         * Cannot establish a connection to the Bluetooth device.
         */
        DEVICE_DISCONNECTED,
    }
}
