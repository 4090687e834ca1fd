/*
 * Tracks a BLE connection and, in bootloader mode, collects the master and slave board IDs and
 * version strings from a fixed sequence of received packets. connect and sendPacketAToDevice
 * subscribe the helper to BLEManager and set the starting state. onConnectionStateChanged and
 * onBleDataReceived then advance mState, and each packet is read according to the current state.
 * The ID byte counts track progress inside the two-packet ID steps. The listener is called when
 * all four reads finish or when the link drops.
 */
package com.dalnolio.truedx.android.ble

import android.bluetooth.BluetoothDevice
import android.util.Log

import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.utils.MavLinkUtils
import com.dalnolio.truedx.android.utils.Utils

class BLEConnectingHelper private constructor() : BLEEventListener {
    /**
     * In bootloader mode the steps run in declaration order from CHECKING_MODE to DONE_GET_ID.
     * Each step moves on only after its expected packet has been read.
     */
    enum class State {
        CONNECTING,
        CONNECTED,
        CHECKING_MODE,

        // Bootloader mode
        GET_MASTER_ID,
        GET_MASTER_FW,
        GET_SLAVE_ID,
        GET_SLAVE_FW,
        DONE_GET_ID,
        DISCONNECTED
    }

    interface DeviceConnectingListener {
        fun onBootloaderModeConnected(masterId: ByteArray, slaveID: ByteArray, masterHwVersion: String, masterFwVersion: String, slaveHwVersion: String, slaveFwVersion: String)
        fun onApplicationModeConnected()
        fun onDisconnected()
    }

    /**
     * Set only in connect, so connect must have run before a disconnect event or the final
     * bootloader read uses it.
     */
    private lateinit var mListener: DeviceConnectingListener
    private var mMasterIdLength = 0
    private var mSlaveIdLength = 0
    private val mMasterIdBytes = ByteArray(32)
    private var mMasterHardwareVersion = HARDWARE_VERSION_DF
    private var mMasterFirmwareVersion = FIRMWARE_VERSION_DF
    private val mSlaveIdBytes = ByteArray(32)
    private var mSlaveHardwareVersion = HARDWARE_VERSION_DF
    private var mSlaveFirmwareVersion = FIRMWARE_VERSION_DF

    private var mState = State.DISCONNECTED

    /**
     * Resets the ID byte counts that the GET_MASTER_ID and GET_SLAVE_ID steps use to place
     * incoming bytes, then returns BLEManager's error code.
     */
    fun connect(device: BluetoothDevice, listener: DeviceConnectingListener) : BLEErrorCode {
        Log.e(TAG, "[connect] BLEManager.getInstance().subscribe ")
        BLEManager.getInstance().subscribe(this)
        mListener = listener
        mState = State.CONNECTING
        mMasterIdLength = 0
        mSlaveIdLength = 0
       return BLEManager.getInstance().connect(device)
    }

    fun disconnect() {
        BLEManager.getInstance().disconnect()
    }

    /**
     * Replies are read as bootloader data only after this call moves the state to CHECKING_MODE.
     * The call also sets the global board mode to bootloader before any reply arrives.
     */
    fun sendPacketAToDevice() {
        Log.e(TAG, "[sendPacketAToDevice] BLEManager.getInstance().subscribe ")
        AppGlobal.boardMode = BoardMode.BOOTLOADER_MODE
        BLEManager.getInstance().subscribe(this)
        BLEManager.getInstance().sendData(MavLinkUtils.packetAMessage)
        mState = State.CHECKING_MODE
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        Log.e(TAG, "[onConnectionStateChanged] connected = $connected ")
        if (connected) {
            // CONNECTED is entered only from CONNECTING, so a connect event during the bootloader
            // steps leaves them undisturbed.
            if (mState == State.CONNECTING) {
                mState = State.CONNECTED
            }
        } else {
            // Any drop resets the state and notifies the listener, whatever step was in progress.
            mState = State.DISCONNECTED
            mListener.onDisconnected()
        }
    }

    override fun onServiceDiscovered() {}

    override fun onBleDataReceived(data: ByteArray) {
        Log.e(TAG, "onBleDataReceived" + Utils.print(data))
        when (mState) {
            State.CHECKING_MODE -> {
                // To check the last 2 bytes must be [13, 10]
                if (data.size == 8 && data[6] == 13.toByte() && data[7] == 10.toByte()) {
                    Log.e(TAG, "Detect last bytes is [13, 10] to get ID in the next packets")
                    mState = State.GET_MASTER_ID
                }
            }
            State.GET_MASTER_ID -> {
                // Both counts at zero mean no master bytes have arrived yet. A packet that is not
                // exactly 20 bytes long is skipped without changing the count.
                if (mMasterIdLength == 0 && mSlaveIdLength == 0) {
                    if (data.size == 20) {
                        Log.e(TAG, "Get first 20 bytes Master")
                        System.arraycopy(data, 0, mMasterIdBytes, 0, 20)
                        mMasterIdLength = 20
                    }
                } else if (mMasterIdLength == 20 && mSlaveIdLength == 0) {
                    if (data.size == 20) {
                        Log.e(TAG, "Get last 12 bytes Master + HW version")
                        // Only bytes 0-11 of the second packet belong to the ID, which makes 20 +
                        // 12 = 32 bytes. Bytes 18 and 19 of the same packet hold the hardware
                        // major and minor parts.
                        System.arraycopy(data, 0, mMasterIdBytes, 20, 12)
                        mMasterIdLength = 32

                        val majorHW = ByteArray(1)
                        System.arraycopy(data, 18, majorHW, 0, 1)
                        val minorHW = ByteArray(1)
                        System.arraycopy(data, 19, minorHW, 0, 1)

                        mMasterHardwareVersion =
                                Utils.getDeviceId(majorHW) + "." + Utils.getDeviceId(minorHW)
                        if (mMasterHardwareVersion == "f.f") {
                            mMasterHardwareVersion = HARDWARE_VERSION_DF
                        }
                        mState = State.GET_MASTER_FW
                    }
                }
            }
            State.GET_MASTER_FW -> {
                Log.e(TAG, "Get Master FW version")
                // Reads bytes 2 and 3 of whichever packet arrives next, with no length check, then
                // moves on to the slave ID.
                val mavMajor = ByteArray(1)
                System.arraycopy(data, 2, mavMajor, 0, 1)
                val mavMinor = ByteArray(1)
                System.arraycopy(data, 3, mavMinor, 0, 1)
                mMasterFirmwareVersion = Utils.getDeviceId(mavMajor) + "." + Utils.getDeviceId(mavMinor)
                if (mMasterFirmwareVersion == "f.f") {
                    mMasterFirmwareVersion = FIRMWARE_VERSION_DF
                }
                mState = State.GET_SLAVE_ID
            }
            State.GET_SLAVE_ID -> {
                // Uses the same two-packet layout as the master ID, and is accepted only once the
                // master ID holds all 32 bytes.
                if (mMasterIdLength == 32 && mSlaveIdLength == 0) {
                    if (data.size == 20) {
                        Log.e(TAG, "Get first 20 bytes Slave")
                        System.arraycopy(data, 0, mSlaveIdBytes, 0, 20)
                        mSlaveIdLength = 20
                    }
                } else if (mMasterIdLength == 32 && mSlaveIdLength == 20) {
                    if (data.size == 20) {
                        Log.e(TAG, "Get last 12 bytes Slave + HW version")
                        System.arraycopy(data, 0, mSlaveIdBytes, 20, 12)
                        mSlaveIdLength = 32

                        val majorHW = ByteArray(1)
                        System.arraycopy(data, 18, majorHW, 0, 1)
                        val minorHW = ByteArray(1)
                        System.arraycopy(data, 19, minorHW, 0, 1)

                        mSlaveHardwareVersion = Utils.getDeviceId(majorHW) + "." + Utils.getDeviceId(minorHW)
                        if (mSlaveHardwareVersion == "f.f") {
                            mSlaveHardwareVersion = HARDWARE_VERSION_DF
                        }
                        mState = State.GET_SLAVE_FW
                    }
                }
            }
            State.GET_SLAVE_FW -> {
                Log.e(TAG, "Get Slave FW version")
                val mavMajor = ByteArray(1)
                System.arraycopy(data, 2, mavMajor, 0, 1)
                val mavMinor = ByteArray(1)
                System.arraycopy(data, 3, mavMinor, 0, 1)
                mSlaveFirmwareVersion = Utils.getDeviceId(mavMajor) + "." + Utils.getDeviceId(mavMinor)
                if (mSlaveFirmwareVersion == "f.f") {
                    mSlaveFirmwareVersion = FIRMWARE_VERSION_DF
                }
                mState = State.DONE_GET_ID
                // The listener receives this helper's own arrays, not copies, so a later read
                // cycle overwrites what it was given. After DONE_GET_ID, further packets fall to
                // the else branch and are ignored.
                mListener.onBootloaderModeConnected(mMasterIdBytes, mSlaveIdBytes, mMasterHardwareVersion, mMasterFirmwareVersion, mSlaveHardwareVersion, mSlaveFirmwareVersion)
            }
            else -> {}
        }
    }

    override fun onBleDataWrite() {}

    fun refreshCache() {
        BLEManager.getInstance().refreshDeviceCache()
    }

    companion object {
        private var mInstance: BLEConnectingHelper? = null
        /**
         * These serve as the initial version values and also replace any version that reads as
         * "f.f".
         */
        private var HARDWARE_VERSION_DF = "1.0"
        private var FIRMWARE_VERSION_DF = "1.0"
        private val TAG = BLEConnectingHelper::class.java.simpleName

        /**
         * Lazily creates the single shared instance. The private constructor makes this the only
         * way to get one.
         */
        fun getInstance(): BLEConnectingHelper {
                if (mInstance == null) {
                    mInstance = BLEConnectingHelper()
                }
                return mInstance!!
            }
    }
}
