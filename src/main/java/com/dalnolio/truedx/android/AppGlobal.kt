/*
 * Process-wide singleton that holds the app's connection state: reconnect and connecting flags,
 * the currently connected Bluetooth device, that device's keys and firmware lists, screen
 * orientation, board mode and two URL strings. Other code writes the nested TrueDXDevice through
 * setData and the list setters, then reads it back through the getters. ConnectedInfo records
 * which device is connected and saves its mac through DatabaseHelper. Every field is an
 * unsynchronized var, and only one flag is volatile.
 */
package com.dalnolio.truedx.android

import android.bluetooth.BluetoothDevice
import android.content.res.Configuration
import android.text.TextUtils
import android.util.Log
import com.MAVLink.TRUEDX.msg_trued_x_heartbeat
import com.dalnolio.truedx.android.ble.BoardMode
import com.dalnolio.truedx.android.model.DatabaseHelper
import com.dalnolio.truedx.android.model.FirmwareModel
import com.dalnolio.truedx.android.utils.Utils

object AppGlobal {

    var shouldShowReconnect = false


    @Volatile var isReconnectSuccess = true
    var isConnecting = true
    var isDestroyedAll = false

    class TrueDXDevice {
        /**
         * Stays null until setFirstAuthenMsg is called, so readers of getFirstAuthenMsg must
         * handle null.
         */
        private var firstAuthenMsg: msg_trued_x_heartbeat? = null
        private var isSendingFirmware = false
        private var mMasterKey: String = ""
        private var mSlaveKey: String = ""
        private var mFWString = ""
        private var mHWString = ""
        /**
         * Empty until setData runs.
         */
        private var mMasterKeyArray:ByteArray = ByteArray(0)
        private var mSlaveKeyArray:ByteArray = ByteArray(0)
        /**
         * Both lists are lateinit, so any getter called before its setter throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var mMasterFirmwareModel: ArrayList<FirmwareModel>
        private lateinit var mSlaveFirmwareModel:ArrayList<FirmwareModel>

        fun setData(masterKey:String, slaveKey:String, fw:String, hw:String, masterArray:ShortArray, slaveArray: ShortArray) {
            Log.d("AppGloblal", "[setData] Firmware: $fw - Hardware: $hw")
            this.mMasterKey = masterKey
            this.mSlaveKey = slaveKey
            // Placeholder versions are normalized: fw "0.0", "F.F" or "f.f" is stored as "1.0",
            // while "2.1" is kept as is.
            this.mFWString = if (fw == "F.F" || fw == "f.f" || fw == "0.0") "1.0" else fw
            this.mHWString = if (hw == "F.F" || hw == "f.f" || hw == "0.0") "1.0" else hw
            mMasterKeyArray = Utils.convertToByteArray(masterArray)
            mSlaveKeyArray = Utils.convertToByteArray(slaveArray)
        }

        fun setMasterFirmwareModelList(model : ArrayList<FirmwareModel>){
            this.mMasterFirmwareModel = model
        }

        fun getNewestMasterFirmwareID() : String{
            // Treats the last entry as the newest, and an empty list makes last() throw
            // NoSuchElementException.
            return mMasterFirmwareModel.last().firmwareVersionID
        }

        fun getMasterFirmwareModelAt(index : Int) : FirmwareModel?{
            // Out-of-range indexes return null instead of throwing; for example, index 3 on a list
            // of size 3 gives null.
            if(index >= 0 && index < mMasterFirmwareModel.size){
                return mMasterFirmwareModel[index]
            }else{
                return null
            }
        }

        fun getListMasterFirmware() : ArrayList<FirmwareModel>{
            // Returns the stored list itself, so changes made by the caller alter this device's
            // list.
            return this.mMasterFirmwareModel
        }

        fun getNewestFirmwareVersion() =
            mMasterFirmwareModel.last().firmwareVersionName

        fun setSlaveFirmwareModelList(model : ArrayList<FirmwareModel>){
            this.mSlaveFirmwareModel = model
        }

        fun getNewestSlaveFirmwareID() : String{
            return mSlaveFirmwareModel.last().firmwareVersionID
        }

        fun getSlaveFirmwareModelAt(index : Int) : FirmwareModel?{
            if(index >= 0 && index < mSlaveFirmwareModel.size){
                return mSlaveFirmwareModel[index]
            }else{
                return null
            }
        }

        fun getMasterKey():String {
            return mMasterKey
        }

        fun getSlaveKey():String {
            return mSlaveKey
        }

        fun getFW():String {
            return mFWString
        }

        fun getHW():String {
            return mHWString
        }

        fun setFirstAuthenMsg(msg: msg_trued_x_heartbeat) {
            firstAuthenMsg = msg
        }

        fun getFirstAuthenMsg() = firstAuthenMsg

        fun setIsSendingFirmware(send: Boolean) {
            isSendingFirmware = send
        }

        fun getIsSendingFirmware() = this.isSendingFirmware

        fun getMasterKeyArray() = mMasterKeyArray

        fun getSlaveKeyArray() = mSlaveKeyArray

    }

    class ConnectedInfo {
        var device: BluetoothDevice? = null
            private set;
        var name: String = ""
            private set
        var mac: String = ""
            private set


        fun connectedToDevice(device: BluetoothDevice, mac: String, name: String) {
            // Updates only on the first connection or when the mac differs. Reconnecting with the
            // same mac keeps the earlier device and name, including any changeName result, and
            // skips the database write.
            if(TextUtils.isEmpty(this.mac) || this.mac != mac) {
                this.device = device
                this.name = name
                this.mac = mac
                DatabaseHelper.getInstance().insertOrUpdateUUID(mac, mac)
            }
        }

        fun changeName(newName: String) {
            // Empty names are ignored, so the previous name stays.
            if(TextUtils.isEmpty(newName)) return

            this.name = newName
        }


    }

    /**
     * Because this is a reassignable var, code holding the old instance keeps seeing stale data
     * after replacement.
     */
    var connectedTrueDX: TrueDXDevice = TrueDXDevice()

    var connectedDevice:ConnectedInfo = ConnectedInfo()

    var orientation = Configuration.ORIENTATION_PORTRAIT

    var boardMode:BoardMode = BoardMode.APPLICATION_MODE

    var masterURL: String = ""
    var slaveURL: String = ""
}
