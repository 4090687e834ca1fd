/*
 * Ties the launcher screen to the BLE scanner and the connecting helper, and moves connection
 * results into shared AppGlobal state. onViewCreate must run before a heartbeat arrives, because
 * it sets the database helper that onDeviceConnected writes to. setView must run before scanning
 * or connecting, because those paths dereference the view with !!. A successful connect records
 * the device globally. The heartbeat then fills AppGlobal.connectedTrueDX and stores the master
 * key under that device's MAC. A bootloader-mode report instead stores the firmware request URLs
 * and opens the download page.
 */
package com.dalnolio.truedx.android.ui.laucher

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log

import com.MAVLink.TRUEDX.msg_trued_x_heartbeat
import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.ble.BLEConnectingHelper
import com.dalnolio.truedx.android.ble.BLEDataExchanger
import com.dalnolio.truedx.android.ble.BLEErrorCode
import com.dalnolio.truedx.android.ble.BLEManager
import com.dalnolio.truedx.android.ble.BLEScanner
import com.dalnolio.truedx.android.ble.BoardMode
import com.dalnolio.truedx.android.ble.ScanDeviceListener
import com.dalnolio.truedx.android.model.DatabaseHelper
import com.dalnolio.truedx.android.model.Device
import com.dalnolio.truedx.android.utils.AppConstant
import com.dalnolio.truedx.android.utils.MavLinkUtils
import com.dalnolio.truedx.android.utils.Utils

/**
 * Drives the launcher screen. It forwards scan results to the view and starts connections. Then it
 * sends the user to the home flow or the firmware download page depending on the board mode.
 * Connection callbacks that come after onViewStop find no view and leave the screens alone.
 */
class LauncherPresenter : LauncherContract.Presenter, ScanDeviceListener,
    DeviceConnectRequestListener,
    BLEDataExchanger.OnDeviceConnectedListener, BLEConnectingHelper.DeviceConnectingListener {

    companion object {
        private val TAG: String = LauncherPresenter::class.java.simpleName
    }

    private var mDatabaseHelper: DatabaseHelper? = null
    private var mView: LauncherContract.LauncherView? = null
    /**
     * Both keys start as AppConstant.EMPTY_STRING. onDeviceConnected or onBootloaderModeConnected
     * overwrites them.
     */
    private var mMasterKey = AppConstant.EMPTY_STRING
    private var mSlaveKey = AppConstant.EMPTY_STRING
    /**
     * Set by whichever mode callback fires, APPLICATION_MODE or BOOTLOADER_MODE.
     */
    private var mBoardMode: BoardMode? = null
    /**
     * Default versions, used until the first heartbeat replaces them with values built from its
     * master arrays.
     */
    private var mHardwareVersion = "1.0"
    private var mFirmwareVersion = "1.0"

    override fun setView(view: LauncherContract.LauncherView) {
        mView = view
    }

    override fun onStartScanBluetoothDevice() {
        // BLE support is checked first. If it is missing, the view shows the notice and no scan
        // starts.
        if (!BLEManager.getInstance().isDeviceSupportBle()) return mView!!.showDeviceNotSupportBle()
        startScan()
    }

    override fun onViewStop() {
        // Unregistering before clearing mView stops new scan results. The callbacks below that use
        // mView?. then do nothing to the UI.
        BLEScanner.getInstance().unregister(this)
        mView = null
    }

    override fun onViewCreate(context: Context) {
        mDatabaseHelper = DatabaseHelper.initInstance(context)
        BLEScanner.getInstance().register(this)
    }

    override fun onStopScanBluetoothDevice() {
        BLEScanner.getInstance().stopScan()
    }

    override fun onScanCallbackResult(device: BluetoothDevice) {
        Log.e(TAG, "onScanCallbackResult device.name = ${device.name} , device.uuid = ${device.uuids}")
        // Forwards every scan result to the view without filtering.
        mView!!.onGetScanResult(device)
    }

    @SuppressLint("MissingPermission")
    override fun onConnectDeviceRequest(device: Device) {
        // The UI switches to CONNECTING before the connect call, so the state is shown even when
        // connect returns an error at once.
        mView!!.updateUI(LauncherContract.UI_STATE.CONNECTING)
        // This presenter is passed as the listener, so the helper's later callbacks come back to
        // the overrides below.
        val connectResult = BLEConnectingHelper.getInstance().connect(device.device, this)
        // The global connected device is recorded only on CONNECT_SUCCESS. Any other code leaves
        // it unchanged and goes to the view.
        if (connectResult == BLEErrorCode.CONNECT_SUCCESS)
            AppGlobal.connectedDevice.connectedToDevice(device.device, device.device.address, device.name)
        else mView!!.updateConnectState(connectResult)

    }

    override fun onDeviceConnected(authen: msg_trued_x_heartbeat) {
        Log.d(TAG, "[onDeviceConnected] FIRST TIME RECEIVE HEARTBEAT => save data => navigateToHomePage()")

        // Versions are built from the first and last elements of the master arrays only. Slave
        // versions are not read here.
        mHardwareVersion = MavLinkUtils.convertVersion(authen.hw_ver_master.first(), authen.hw_ver_master.last())
        mFirmwareVersion = MavLinkUtils.convertVersion(authen.fw_ver_master.first(), authen.fw_ver_master.last())
        mMasterKey = MavLinkUtils.getDeviceId(authen.key_master)
        mSlaveKey = MavLinkUtils.getDeviceId(authen.key_slave)
        // Stores the whole heartbeat, plus the derived keys, versions and raw key arrays, in
        // AppGlobal.connectedTrueDX.
        AppGlobal.connectedTrueDX.setFirstAuthenMsg(authen)
        AppGlobal.connectedTrueDX.setData( mMasterKey,  mSlaveKey,  mFirmwareVersion,  mHardwareVersion,
        authen.key_master, authen.key_slave)

        // The MAC comes from the global record made in onConnectDeviceRequest on CONNECT_SUCCESS.
        // When it is null, the master key is not saved to the database.
        val deviceMac = AppGlobal.connectedDevice.mac
        if (deviceMac != null)
            mDatabaseHelper!!.insertOrUpdateDeviceId(deviceMac, mMasterKey)


        // After onViewStop, the data above is still stored, but no UI update happens.
        mView?.updateUI(LauncherContract.UI_STATE.DEVICE_CONNECTED)
    }
    override fun onApplicationModeConnected() {
        Log.e(TAG, "onApplicationModeConnected")
        // Only records the mode. No navigation happens here.
        mBoardMode = BoardMode.APPLICATION_MODE
    }

    override fun onBootloaderModeConnected(
        masterId: ByteArray,
        slaveID: ByteArray,
        masterHwVersion: String,
        masterFwVersion: String,
        slaveHwVersion: String,
        slaveFwVersion: String
    ) {
        mBoardMode = BoardMode.BOOTLOADER_MODE
        // In this path the ids come from Utils.getDeviceId on raw byte arrays, not from
        // MavLinkUtils as in the heartbeat path.
        mMasterKey = Utils.getDeviceId(masterId)
        mSlaveKey = Utils.getDeviceId(slaveID)

         Log.e(TAG, "[onBootloaderModeConnected] mMasterKey = $mMasterKey , masterHwVersion: $masterHwVersion , masterFwVersion: $masterFwVersion , mSlaveKey: $mSlaveKey , slaveHwVersion: $slaveHwVersion , slaveFwVersion: $slaveFwVersion ")

        // One request URL is built per board, each from that board's own id, firmware version and
        // hardware version, and kept in AppGlobal.
        val masterFirmwareURL = Utils.getRequestFirmwareURL( mMasterKey,  masterFwVersion,  masterHwVersion)
        AppGlobal.masterURL = masterFirmwareURL
        val slaveFirmwareURL = Utils.getRequestFirmwareURL( mSlaveKey,  slaveFwVersion,  slaveHwVersion)
        AppGlobal.slaveURL = slaveFirmwareURL

        // The global mode is set before navigation, so it is in place when the download page is
        // opened.
        AppGlobal.boardMode = BoardMode.BOOTLOADER_MODE
        mView?.navigateToDownloadFirmwarePage()
    }

    /**
     * Does nothing. A disconnect reported here leaves the screen unchanged, while onDisconnected
     * shows the error.
     */
    override fun onDeviceDisconnected() {
    }

    override fun onDisconnected() {
        // Nothing is shown once the view has been cleared by onViewStop.
        mView?.showDisconnected()
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        BLEScanner.getInstance().scan()
    }
}
