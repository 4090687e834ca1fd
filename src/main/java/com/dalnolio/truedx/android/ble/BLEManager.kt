/*
 * Wraps the Android Bluetooth LE stack as a single shared object that scans for devices, keeps one
 * GATT connection open at a time, and finds the one characteristic used to both send and receive
 * bytes. Scan results flow through mScanCallback to one ScanDeviceListener. mGattCallback reacts
 * to a new connection by starting service discovery, stores the first write-without-response
 * characteristic, and forwards incoming packets to two BLEEventListener slots, a general one and a
 * firmware one. sendData can only write after discovery has filled mCharacteristic. A disconnect
 * from either side clears the GATT handle, and initInstance must run before getInstance.
 */
package com.dalnolio.truedx.android.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.event.ActivityEventState
import com.dalnolio.truedx.android.event.AppEventDispatcher
import com.dalnolio.truedx.android.event.BaseActivityEvent
import com.dalnolio.truedx.android.utils.MavLinkUtils
import com.dalnolio.truedx.android.utils.UpdateInstructions
import com.dalnolio.truedx.android.utils.Utils

import java.lang.reflect.Method

class BLEManager private constructor(context: Context) {

    private val TAG: String = BLEManager::class.java.simpleName

    private var mContext = context
    /**
     * Stays null when the system reports no Bluetooth adapter, and isBluetoothEnabled then returns
     * false.
     */
    private var mBluetoothAdapter: BluetoothAdapter?
    private var mScanner: BluetoothLeScanner? = null

    /**
     * Single slot: setScanDeviceListener replaces any earlier listener, and scan results go only
     * to the current one.
     */
    private var mScanDeviceListener: ScanDeviceListener? = null

    /**
     * The one open GATT connection; connect closes any previous handle first, and a disconnect
     * from either side closes it and sets it back to null.
     */
    private var mBluetoothGatt: BluetoothGatt? = null
    /**
     * Filled by onServicesDiscovered with the first service and characteristic that allow write
     * without response; disconnect clears both, and sendData only logs while mCharacteristic is
     * null.
     */
    internal var mService: BluetoothGattService? = null
    internal var mCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Both listener slots receive connection changes and incoming packets, but write completions
     * go to the firmware slot alone whenever it is set.
     */
    internal var mBleEventListener: BLEEventListener? = null
    internal var mBleFirmwareEventListener: BLEEventListener? = null

    init {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter
        mBluetoothAdapter?.also {
            mScanner = it.bluetoothLeScanner
        }
        // Registers this object as the singleton even when built through initInstance, so
        // getInstance sees it straight away.
        mInstance = this
    }

    fun isDeviceSupportBle(): Boolean {
        return (mContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
    }

    fun isBluetoothEnabled(): Boolean {
        return mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled
    }

    /**
     * Stops any scan already running with the same callback before starting, so repeated calls do
     * not stack callbacks; the scanner is fetched here if the adapter had none at construction.
     * Always returns true.
     */
    fun startScanning(): Boolean {

        if (mScanner == null) {
            mScanner = mBluetoothAdapter!!.bluetoothLeScanner
        } else {
            mScanner!!.stopScan(mScanCallback)
        }
        mScanner!!.startScan(mScanCallback)
        return true
    }

    fun stopScan() {
        mScanner!!.stopScan(mScanCallback)
    }

    /**
     * CONNECT_SUCCESS only means a GATT object was created; the real link is reported later
     * through onConnectionStateChange. UNABLE_TO_ESTABLISH is returned when the adapter, the
     * device or its address is missing.
     */
    fun connect(device: BluetoothDevice?): BLEErrorCode {
        Log.d(TAG, "[connect] to device: ${device?.name} ")

        if (mBluetoothAdapter != null && device != null && device.address != null) {
            if (!isBluetoothEnabled()) {
                Log.d(TAG, "[connect] BLUETOOTH_IS_OFF ")
                return BLEErrorCode.BLUETOOTH_IS_OFF
            }

            // Any previous GATT is closed, and the scan stopped, before the new one is opened.
            mBluetoothGatt?.close()
            stopScan()
            // autoConnect is true, so the system keeps trying to connect in the background rather
            // than giving up after one direct attempt.
            mBluetoothGatt = device.connectGatt(mContext, true, mGattCallback)
            return if (mBluetoothGatt == null) {
                Log.d(TAG, "[connect] CONNECT_FAIL to device = ${device.name}")
                BLEErrorCode.CONNECT_FAIL
            } else {
                Log.d(TAG, "[connect] CONNECT_SUCCESS to device = ${device.name}")
                BLEErrorCode.CONNECT_SUCCESS
            }
        }

        Log.d(TAG, "[connect] mBluetoothAdapter == null || device == null : ${device?.address} ")
        return BLEErrorCode.UNABLE_TO_ESTABLISH
    }

    /**
     * The cached service and characteristic are cleared first, so sendData stops writing even when
     * there is no GATT to tear down.
     */
    fun disconnect() {
        Log.d(TAG, "[disconnect] >> START")
        mCharacteristic = null
        mService = null
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "[disconnect] BluetoothAdapter not initialized")
            return
        }
        // The disconnect request is only sent while Bluetooth is on, but the handle is closed and
        // dropped in either case.
        if (isBluetoothEnabled()) mBluetoothGatt!!.disconnect()
        if (mBluetoothGatt != null) {
            mBluetoothGatt!!.close()
            mBluetoothGatt = null
        }
        Log.d(TAG, "disconnect >> END")
    }


    private fun onStartDiscoverServices() {
        mBluetoothGatt?.discoverServices()
    }

    private fun getSupportedGattServices(): List<BluetoothGattService>? {
        return mBluetoothGatt?.services
    }

    private val mGattCallback: BluetoothGattCallback =
        object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                Log.e(
                    TAG,
                    "[onConnectionStateChange] status = $status , newState = $newState (STATE_CONNECTED == ${BluetoothProfile.STATE_CONNECTED}), (STATE_DISCONNECTED == ${BluetoothProfile.STATE_DISCONNECTED})"
                )
                // Other states, such as connecting or disconnecting, are ignored.
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        mBleEventListener?.onConnectionStateChanged(true)
                        mBleFirmwareEventListener?.onConnectionStateChanged(true)
                        // Discovery starts only after the listeners hear about the connection; its
                        // result arrives in onServicesDiscovered.
                        onStartDiscoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Closing here frees the connection so a later connect starts fresh; the
                        // app-wide DISCONNECTED event is sent before the listeners are told.
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt!!.close()
                            mBluetoothGatt = null
                        }
                        AppEventDispatcher.getInstance()
                            .dispatchEvent(BaseActivityEvent(ActivityEventState.DISCONNECTED))
                        mBleEventListener?.onConnectionStateChanged(false)
                        mBleFirmwareEventListener?.onConnectionStateChanged(false)
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // Listeners are told discovery finished before the status is checked, so they also
                // hear about failed discoveries.
                mBleEventListener?.onServiceDiscovered()
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val gattServices = getSupportedGattServices()
                    gattServices?.let {
                        // Services and characteristics are walked in the order the stack reports
                        // them, and the search stops at the first match. If none matches,
                        // mCharacteristic stays null and sendData cannot write.
                        for (service in it) {
                            for (characteristic in service.characteristics) {
                                // Example: properties of 0x0C (write without response plus write)
                                // pass this test; 0x02 (read only) does not.
                                if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE > 0) {
                                    mService = service
                                    mCharacteristic = characteristic

                                    // NOTE: When first time connecting => Send the connect message
                                    BLEDataExchanger.getInstance().sendConnectMsgFirstTime()
                                    return
                                }
                            }
                        }
                    }
                }
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                val packet = characteristic.value
                if (packet != null) {
                    Log.d(TAG, "[Received data] bytes = ${Utils.print(packet)}")

                    // The raw bytes go unchanged to both listeners before the single-byte check
                    // below.
                    mBleEventListener?.onBleDataReceived(packet)

                    mBleFirmwareEventListener?.onBleDataReceived(packet)

                    // A single byte 67 ('C') triggers sending packet A to the device
                    if (packet.size == 1 && packet[0] == UpdateInstructions.C) {
                        Log.e(TAG, "[Received data] receive 67 => sendPacketAToDevice")
                        BLEConnectingHelper.getInstance().sendPacketAToDevice()
                    }
                }
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                super.onCharacteristicWrite(gatt, characteristic, status)
                // Only one listener hears about a finished write, and the firmware listener takes
                // precedence.
                if (mBleFirmwareEventListener != null) {
                    mBleFirmwareEventListener?.onBleDataWrite()
                } else {
                    mBleEventListener?.onBleDataWrite()
                }
            }
        }

    fun setScanDeviceListener(listener: ScanDeviceListener) {
        mScanDeviceListener = listener
    }

    fun removeScanDeviceListener() {
        mScanDeviceListener = null
    }

    private val mScanCallback: ScanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // Every result the scanner reports is forwarded, so the same device may reach the
            // listener many times.
            mScanDeviceListener?.onScanCallbackResult(result.device)
        }

        // Batch results are only logged; devices reach the listener through onScanResult alone.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
            Log.d(TAG, "[onBatchScanResults] results = $results")
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Log.d(TAG, "[onScanFailed] errorCode = $errorCode")
            // For this error the adapter is switched off and on again; other error codes are only
            // logged.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                mBluetoothAdapter?.disable()
                mBluetoothAdapter?.enable()
            }
        }
    }

    /**
     * Replaces whatever listener held the slot; there is room for one general listener.
     */
    fun subscribe(listener: BLEEventListener): Boolean {
        Log.d(TAG, "[subscribe] listener = $listener")
        mBleEventListener = null
        mBleEventListener = listener
        return true
    }

    fun subscribeFirmware(listener: BLEEventListener): Boolean {
        mBleFirmwareEventListener = null
        mBleFirmwareEventListener = listener
        return true
    }

    /**
     * Clears the firmware slot whatever listener is passed in.
     */
    fun unsubscribeFirmware(listener: BLEEventListener): Boolean {
        mBleFirmwareEventListener = null
        return true
    }

    /**
     * Clears the general slot whatever listener is passed in.
     */
    fun unsubscribe(listener: BLEEventListener): Boolean {

        mBleEventListener = null
        return true
    }

    /**
     * Sets the write type and value on the shared characteristic, writes it, then enables
     * notifications on it on every call. Without a characteristic it only logs.
     */
    fun sendData(data: ByteArray) {
        mCharacteristic?.apply {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            Log.d(TAG, "[sendData] ${Utils.print(data)}")

            value = data

            // If sending Firmware, should not resend packetA.
            if (!(AppGlobal.connectedTrueDX.getIsSendingFirmware() && data.contentEquals(
                    byteArrayOf(
                        MavLinkUtils.PACKETA
                    )
                ))
            ) {
                writeCharacteristic(this)
            }
            // Runs even when the write above was skipped.
            setCharacteristicNotification(this)
        } ?: Log.e(TAG, "[sendData] mCharacteristic == null => CAN NOT SEND DATA")
    }

    private fun writeCharacteristic(characteristic: BluetoothGattCharacteristic) {
        /*check mBluetoothGatt is available*/
        if (mBluetoothGatt == null) {
            Log.w(TAG, "[writeCharacteristic] mBluetoothGatt == null => return")
            return
        }
        if (isBluetoothEnabled()) {
            // The boolean only says whether the write was queued; completion is reported through
            // onCharacteristicWrite.
            val success: Boolean? = mBluetoothGatt?.writeCharacteristic(characteristic)
            Log.e(TAG, "[writeCharacteristic] success = $success ")
        }
    }

    private fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(
                TAG,
                "[setCharacteristicNotification] mBluetoothAdapter == null || mBluetoothGatt == null"
            )
            return
        }
        mBluetoothGatt?.setCharacteristicNotification(characteristic, true)
    }

    /**
     * Calls a method named refresh on the GATT object through reflection and returns its result.
     * Any failure, including having no GATT, is caught and yields false.
     */
    fun refreshDeviceCache(): Boolean {
        try {
            val refreshMethod: Method = mBluetoothGatt!!.javaClass.getMethod("refresh")
            return refreshMethod.invoke(mBluetoothGatt) as Boolean
        } catch (e: Exception) {
            Log.e(TAG, "An exception occured while refreshing device")
        }
        return false
    }

    /**
     * Drops the reference without closing it, unlike disconnect.
     */
    fun resetGatt() {
        mBluetoothGatt = null
    }

    companion object {

        private var mInstance: BLEManager? = null

        /**
         * Creates the instance on the first call only; later calls ignore the context and return
         * the same object.
         */
        fun initInstance(context: Context): BLEManager {
            if (mInstance == null) {
                mInstance =
                    BLEManager(context)
            }
            return mInstance!!
        }

        /**
         * Assumes initInstance has already run; otherwise the !! throws.
         */
        fun getInstance(): BLEManager {
            return mInstance!!
        }
    }
}
