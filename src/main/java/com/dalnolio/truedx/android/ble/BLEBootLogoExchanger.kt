/*
 * Uploads a list of boot-logo packages to the device over BLE, sending one package per write and
 * pausing every 13 packages until the device sends an acknowledgement. sendBootLogo loads the list
 * and sends the first package. Each write callback from BLEManager then advances the shared index
 * and sends the next one. Incoming MAVLink update-logo responses either resume a paused upload or
 * cancel it. Completion is reported only from the acknowledgement path, once the index has passed
 * the last package.
 */
package com.dalnolio.truedx.android.ble

import android.util.Log

import com.MAVLink.Messages.MAVLinkMessage
import com.MAVLink.TRUEDX.msg_trued_x_update_logo_response
import com.MAVLink.enums.TRUED_X_RESPONSE_CODE
import com.dalnolio.truedx.android.utils.AppConstant
import com.dalnolio.truedx.android.utils.MavLinkFramingHelper
import com.dalnolio.truedx.android.utils.MavLinkUtils

class BLEBootLogoExchanger private constructor() : BLEEventListener {
    private var mSendHugeFileListener: SendBootLogoFileListener? = null
    private var mIsUploadHugeFile = false
    private val mHugeFileBytes = ArrayList<ByteArray>()
    /**
     * Index of the next package to send, which equals the number of packages whose write has been
     * confirmed.
     */
    private var mPackageIteration = AppConstant.ZERO_INT
    private var mIsAllowSendNextPackage = true
    private val mMavLinkFraming = MavLinkFramingHelper.getFramingHelper()

    interface SendBootLogoFileListener {
        fun onStart()
        fun onProcess(process: Int)
        fun onComplete()
        fun onCancel()
    }

    /**
     * A null listener skips both the start callback and the empty-list check. Each call restarts
     * from package 0 and replaces any earlier list. Later packages go out only as onBleDataWrite
     * fires.
     */
    fun sendBootLogo(listener: SendBootLogoFileListener?, packages: ArrayList<ByteArray>?) {
        Log.e(TAG, "[sendBootLogo] BLEManager.getInstance().subscribe ")
        BLEManager.getInstance().subscribe(this)
        if (listener != null) {
            mSendHugeFileListener = listener
            mSendHugeFileListener!!.onStart()
            if (packages == null || packages.isEmpty()) {
                mSendHugeFileListener!!.onCancel()
                return
            }
        }
        mHugeFileBytes.clear()
        mHugeFileBytes.addAll(packages!!)
        mPackageIteration = AppConstant.ZERO_INT
        mIsAllowSendNextPackage = true
        mIsUploadHugeFile = true
        Log.d(TAG, "sendHugeFile number of packages = " + mHugeFileBytes.size)
        BLEManager.getInstance().sendData(mHugeFileBytes[mPackageIteration])
    }

    override fun onBleDataReceived(data: ByteArray) {
        // Short packets are fed to the framer only while a frame is already in progress, so a
        // short chunk can finish a message but cannot start one. The framer is reset after each
        // complete message.
        if (data.size > AppConstant.REQUIRE_FIRST_DATA_LEN || mMavLinkFraming.isFraming) {
            Log.e(TAG, "On handle MavLink data")
            mMavLinkFraming.handleReceivedData(data)
            if (mMavLinkFraming.isFramingCompleted) {
                handleMavlinkMessageResponse(mMavLinkFraming.getMavLinkMessage())
                mMavLinkFraming.reset()
            }
        }
    }

    private fun handleMavlinkMessageResponse(msg: MAVLinkMessage?) {
        if (msg != null) {
            // Only the update-logo id is cast to its response. ACK resumes sending, NAK reports a
            // cancel, and other codes are ignored.
            if (msg.msgid == msg_trued_x_update_logo_response.MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO) {
                Log.e(TAG, "handleMavlinkMessageResponse >> $msg ")
                val response = msg as msg_trued_x_update_logo_response
                Log.e(TAG, "handleMavlinkMessageResponse >> " + MavLinkUtils.responseCodeInfo(response.response_code) + " ")

                if (response.response_code == TRUED_X_RESPONSE_CODE.ACK) {
                    handleAckNormal()
                } else if (response.response_code == TRUED_X_RESPONSE_CODE.NAK) {
                    mSendHugeFileListener?.onCancel()
                }
            }
        } else {
            Log.e(TAG, "mavlink message is null")
        }
    }

    override fun onBleDataWrite() {
        Log.e(TAG, "[onBleDataWrite] event$mPackageIteration")
        if (mIsUploadHugeFile) {
            // Example with 30 packages: after package 12 is written the index becomes 13, and 13 %
            // 13 is 0, so sending stops. The device's ACK then sends package 13 with progress 13 /
            // 30 * 100 = 43, truncated.
            mPackageIteration++
            Log.d(TAG, "[onCharacteristicWrite] uploading package = $mPackageIteration")
            // Every 13th package waits for the device's acknowledgement
            if (mPackageIteration % 13 == AppConstant.ZERO_INT) {
                mIsAllowSendNextPackage = false
            }
            val size = mHugeFileBytes.size
            // After the last write the index equals the list size and nothing more is sent here.
            // The next ACK reports completion instead.
            if (mPackageIteration < size && mIsAllowSendNextPackage) {
                BLEManager.getInstance().sendData(mHugeFileBytes[mPackageIteration])
                updateSendHugeFileProcess((mPackageIteration * 1.0f / size * 100).toInt())
            }
        }
    }

    private fun updateSendHugeFileProcess(process: Int) {
        if (mSendHugeFileListener != null) mSendHugeFileListener!!.onProcess(process)
    }

    /**
     * Sends from the current index rather than the next one, because onBleDataWrite has already
     * moved past the written package. When the index has reached the size, it reports completion
     * and resets the listener, index and upload flag. The package list is kept until the next
     * sendBootLogo.
     */
    private fun handleAckNormal() {
        Log.d(TAG, "handleAckNormal() mPackageIteration: $mPackageIteration")
        mIsAllowSendNextPackage = true
        val size = mHugeFileBytes.size
        if (mPackageIteration < size) {
            BLEManager.getInstance().sendData(mHugeFileBytes[mPackageIteration])
            updateSendHugeFileProcess((mPackageIteration * 1.0f / mHugeFileBytes.size * 100).toInt())
        } else {
            if (mSendHugeFileListener != null) {
                mSendHugeFileListener!!.onComplete()
            }
            mSendHugeFileListener = null
            mPackageIteration = AppConstant.ZERO_INT
            mIsUploadHugeFile = false
        }
    }

    override fun onConnectionStateChanged(connected: Boolean) {}
    override fun onServiceDiscovered() {}

    companion object {
        private val TAG = BLEBootLogoExchanger::class.java.simpleName
        private var exchanger: BLEBootLogoExchanger? = null
        fun getInstance(): BLEBootLogoExchanger {
                if (exchanger == null) {
                    exchanger = BLEBootLogoExchanger()
                }
                return exchanger!!
            }
    }
}
