/*
 * Sends outgoing frames to the paired device through BLEManager and turns incoming BLE chunks into
 * MAVLink messages that drive the connection and pairing handshake. sendConnectMsgFirstTime
 * registers this object with BLEManager, so its listener callbacks start arriving, and then opens
 * the handshake. Payloads longer than one write are queued, and each write-complete callback sends
 * the next chunk. Received bytes are gathered by the shared framing helper until a message is
 * complete. Heartbeats and pair responses are then routed to the listener, the event dispatcher or
 * a resent connect message.
 */
package com.dalnolio.truedx.android.ble

import android.util.Log
import com.MAVLink.Messages.MAVLinkMessage
import com.MAVLink.TRUEDX.msg_trued_x_heartbeat
import com.MAVLink.TRUEDX.msg_trued_x_pair_device_response
import com.MAVLink.enums.TRUED_X_ERROR
import com.MAVLink.enums.TRUED_X_RESPONSE_CODE
import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.event.AppEventDispatcher
import com.dalnolio.truedx.android.model.DatabaseHelper
import com.dalnolio.truedx.android.utils.AppConstant
import com.dalnolio.truedx.android.utils.MavLinkFramingHelper
import com.dalnolio.truedx.android.utils.MavLinkUtils
import com.dalnolio.truedx.android.utils.Utils

class BLEDataExchanger private constructor() : BLEEventListener {

    /**
     * Only one listener is held; a later subcribe call replaces the earlier one.
     */
    interface OnDeviceConnectedListener {
        fun onDeviceConnected(authen: msg_trued_x_heartbeat)
        fun onDeviceDisconnected()
    }

    private var mListener: OnDeviceConnectedListener? = null
    private val mMavLinkFraming: MavLinkFramingHelper = MavLinkFramingHelper.getFramingHelper()
    /**
     * True until the first heartbeat after a connect; that heartbeat alone goes to the listener.
     */
    private var isFirstAuthenMessage: Boolean = true
    /**
     * Outgoing chunks waiting to be written; mPackageIteration is the index of the chunk most
     * recently sent.
     */
    private val mHugeFileBytes: ArrayList<ByteArray> = ArrayList()
    private var mIsUploadHugeFile: Boolean = false
    private var mPackageIteration = AppConstant.ZERO_INT

    companion object {
        private val TAG = BLEDataExchanger::class.java.simpleName


        private var mInstance: BLEDataExchanger? = null
        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        fun getInstance(): BLEDataExchanger {
            if (mInstance == null) {
                mInstance = BLEDataExchanger()
            }
            return mInstance!!
        }
    }


    fun subcribe(listener: OnDeviceConnectedListener) {
        mListener = listener
    }

    fun sendConnectMsgFirstTime() {
        Log.e(TAG, "[sendConnectMsgFirstTime] BLEManager.getInstance().subscribe => AppGlobal.connectedTrueDX.getIsSendingFirmware() = " + AppGlobal.connectedTrueDX.getIsSendingFirmware())
        BLEManager.getInstance().subscribe(this)
        // During a firmware send, packet A is sent instead of connect, and isFirstAuthenMessage
        // keeps its current value.
        if (AppGlobal.connectedTrueDX.getIsSendingFirmware()) {
            sendPacketAMsg()
        } else {
            isFirstAuthenMessage = true
            sendConnectMsg()
        }
    }

    private fun sendConnectMsg() {
        sendDataToDevice(MavLinkUtils.connectMessage)
    }

    private fun sendPacketAMsg() {
        sendDataToDevice(MavLinkUtils.packetAMessage)
    }

    /**
     * Only the first chunk is written here; onBleDataWrite sends the rest, one per write-complete
     * callback.
     */
    private fun sendMultiplePacketDataToDevice(packages: ArrayList<ByteArray>) {
        mHugeFileBytes.clear()
        mHugeFileBytes.addAll(packages)
        mPackageIteration = AppConstant.ZERO_INT
        mIsUploadHugeFile = true
        Log.d(TAG, "send multiple packet number of packages = " + mHugeFileBytes.size)
        BLEManager.getInstance().sendData(mHugeFileBytes[mPackageIteration])
    }

    fun sendDataToDevice(data: ByteArray?) {
        Log.d(TAG, "[sendDataToDevice] " + Utils.print(data))
        // Data longer than a single BLE write (20 bytes) is split into packages
        if (data != null && data.size <= 20) {
            BLEManager.getInstance().sendData(data)
        } else {
            val packages = Utils.divideData(data)
            sendMultiplePacketDataToDevice(packages)
        }
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        if (!connected) {
            // Requires subcribe to have been called before a disconnect is reported.
            mListener!!.onDeviceDisconnected()
        }

    }

    override fun onBleDataReceived(data: ByteArray) {
        // A frame starts only with a chunk longer than REQUIRE_FIRST_DATA_LEN; after that, every
        // chunk goes to the helper while isFraming is set.
        if (data.size > AppConstant.REQUIRE_FIRST_DATA_LEN || mMavLinkFraming.isFraming) {
            mMavLinkFraming.handleReceivedData(data)
            if (mMavLinkFraming.isFramingCompleted) {
                handleData(mMavLinkFraming.getMavLinkMessage())
                // Resetting after each message lets the next chunk start a new frame.
                mMavLinkFraming.reset()
            }
        }
    }

    private fun handleData(msg: MAVLinkMessage?) {
        if (msg != null) {
            Log.e(TAG, "[handleData] >> " + msg.toString() + ")")
            // Messages with any other id are logged and ignored.
            when (msg.msgid) {
                msg_trued_x_heartbeat.MAVLINK_MSG_ID_TRUED_X_HEARTBEAT -> {
                    val msgAuthen  = msg as msg_trued_x_heartbeat
                    if (isFirstAuthenMessage) {
                        isFirstAuthenMessage = false
                        mListener?.onDeviceConnected(msgAuthen)
                    } else {
                        AppEventDispatcher.getInstance().dispatchEvent(msgAuthen)
                    }
                }
                msg_trued_x_pair_device_response.MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE -> {
                    val msgPair  = msg as msg_trued_x_pair_device_response
                    Log.d(TAG, "[handleData] msgPair.response_code : " + MavLinkUtils.responseCodeInfo(msgPair.response_code) + ", " + "msgPair.pair_state_status: " + MavLinkUtils.errorInfo(msgPair.pair_state_status.toInt()))

                    //nak pair => send pair again
                    if (msgPair.response_code == TRUED_X_RESPONSE_CODE.NAK && msgPair.pair_state_status.toInt() == TRUED_X_ERROR.WAIT_PAIR) {
                        Log.d(TAG, "[handleData] RECEIVE NAK WAIT PAIR => SEND PAIR AGAIN")
                        AppEventDispatcher.getInstance().dispatchEvent(msgPair)
                        sendConnectMsg()
                    }

                    //nak wrong pair key => remove device id from db => send pair again
                    if (msgPair.response_code == TRUED_X_RESPONSE_CODE.NAK && msgPair.pair_state_status.toInt() == TRUED_X_ERROR.PAIR_KEY) {
                        Log.d(TAG, "[handleData] RECEIVE NAK WRONG PAIR KEY => REMOVE PREVIOUS KEY => SEND PAIR AGAIN")
                        // PAIR_KEY removes the stored id for the connected MAC, if there is one,
                        // before resending connect.
                        AppGlobal.connectedDevice.mac?.let { DatabaseHelper.getInstance().removeDeviceId(it) }
                        sendConnectMsg()
                    }

                }
            }
        } else {
            Log.e(TAG, "mavlink message is null")
        }
    }

    override fun onBleDataWrite() {
        if (mIsUploadHugeFile) {
            // With 3 chunks, chunk 0 is sent first, then writes advance the index to 1 and 2 and
            // send those; the next write makes it 3 and sends nothing.
            mPackageIteration++
            if (mPackageIteration < mHugeFileBytes.size) {
                BLEManager.getInstance().sendData(mHugeFileBytes[mPackageIteration])
            }
        }

    }

    /**
     * Subscribes again without sending a message or resetting the heartbeat flag.
     */
    fun restart() {
        Log.e(TAG, "[restart] BLEManager.getInstance().subscribe")
        BLEManager.getInstance().subscribe(this)
    }

    override fun onServiceDiscovered() {

    }
}
