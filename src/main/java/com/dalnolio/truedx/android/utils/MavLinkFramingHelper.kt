/*
 * Reassembles MAVLink frames that arrive split over several byte chunks, using one shared
 * instance. handleReceivedData starts a frame, taking the expected total length from its length
 * byte, or appends a continuation chunk. When the buffer length equals that expected length, it
 * parses the bytes and moves to COMPLETED, where getMavLinkMessage returns the result.
 */
package com.dalnolio.truedx.android.utils

import com.MAVLink.Messages.MAVLinkMessage

class MavLinkFramingHelper private constructor() {

	private enum class FramingState {
		NONE,
		FRAMING,
		COMPLETED
	}

	private var mReceiveDataLength = AppConstant.ZERO_LEN
	private var mReceiveData: ByteArray? = null

	private var mState = FramingState.NONE

	var mMavLinkMessage: MAVLinkMessage? = null

	val isFramingCompleted: Boolean
		get() = mState === FramingState.COMPLETED

	val isFraming: Boolean
		get() = mState === FramingState.FRAMING

	fun handleReceivedData(data: ByteArray?) {
		if (data != null && data.isNotEmpty()) {
			// 0xFD marks the start of a new MAVLink v2 frame
			if (mReceiveData != null && data[0] != UpdateInstructions.MAVLINK_HEADER) {
				mState = FramingState.FRAMING
				mReceiveData = Utils.concat(mReceiveData!!, data)
			} else if (data.size > AppConstant.MAV_LINK_DATA_LEN_INDEX) {
				mState = FramingState.FRAMING
				// The mask reads the length byte as unsigned, so 0xC8 gives 200 rather than -56,
				// before the fixed overhead is added.
				mReceiveDataLength = (data[AppConstant.MAV_LINK_DATA_LEN_INDEX].toInt() and 0xFF) + AppConstant.MAV_LINK_OTHER_BYTES_LEN
				mReceiveData = data
			}
		}
		// FRAMING is only set together with a non-null buffer, so the !! holds here.
		if (mState === FramingState.FRAMING && mReceiveData!!.size == mReceiveDataLength)
			complete(MavLinkUtils.parseMavLinkMessage(mReceiveData!!, mReceiveDataLength))
	}

	fun reset() {
		mReceiveData = null
		mReceiveDataLength = AppConstant.ZERO_INT
		mMavLinkMessage = null
		mState = FramingState.NONE
	}

	private fun complete(mavLinkMessage: MAVLinkMessage?) {
		mReceiveData = null
		mReceiveDataLength = AppConstant.ZERO_INT
		this.mMavLinkMessage = mavLinkMessage
		mState = FramingState.COMPLETED
	}

	fun getMavLinkMessage(): MAVLinkMessage? {
		return mMavLinkMessage
	}

	companion object {

		private val TAG = MavLinkFramingHelper::class.java.simpleName
		private var framingHelper: MavLinkFramingHelper? = null

		fun getFramingHelper(): MavLinkFramingHelper {
			if (framingHelper == null) {
				framingHelper = MavLinkFramingHelper()
			}
			return framingHelper!!
		}
	}
}
