/*
 * Builds the byte packets the app sends to the device over MAVLink, and turns received bytes back
 * into a message. Most builders follow the same path: create a message, set its status and channel
 * fields, then pack and encode it into wire bytes. The connect message also reads the connected
 * device's MAC from AppGlobal and looks up a stored id in DatabaseHelper, so it depends on both
 * being ready. Helpers convert device ids between hex strings and byte or short arrays, and turn
 * response and error codes into log labels.
 */
package com.dalnolio.truedx.android.utils

import android.util.Log

import com.MAVLink.MAVLinkPacket
import com.MAVLink.Messages.MAVLinkMessage
import com.MAVLink.Parser
import com.MAVLink.TRUEDX.msg_trued_x_all_channel_mode
import com.MAVLink.TRUEDX.msg_trued_x_all_channel_mode_dummy
import com.MAVLink.TRUEDX.msg_trued_x_pair_device
import com.MAVLink.TRUEDX.msg_trued_x_saved_channel_mode
import com.MAVLink.TRUEDX.msg_trued_x_saved_channel_mode_dummy
import com.MAVLink.TRUEDX.msg_trued_x_update_firmware_master
import com.MAVLink.enums.TRUED_X_ERROR
import com.MAVLink.enums.TRUED_X_PAIR_STATE
import com.MAVLink.enums.TRUED_X_RESPONSE_CODE
import com.MAVLink.enums.TRUED_X_STATUS
import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.model.DatabaseHelper
import com.dalnolio.truedx.android.ui.home.ScreenMode

object MavLinkUtils {

    /**
     * Only this object can change it; packetAMessage sends it as a one-byte payload.
     */
    var PACKETA: Byte = 0x41
        private set

    private val TAG = MavLinkUtils::class.java.simpleName

    /**
     * A stored id for the MAC is sent as 16 bytes with pair_state 1; without one, 16 zero bytes
     * with pair_state 0.
     */
    val connectMessage: ByteArray
        get() {
            val connectMsg = msg_trued_x_pair_device()
            // A null MAC skips the database lookup and leads to the unpaired branch below.
            val macAddress = AppGlobal.connectedDevice.mac
            var deviceId: String? = null
            if (macAddress != null) {
                deviceId = DatabaseHelper.getInstance().getDeviceId(macAddress)
            }
            if (deviceId != null && deviceId.isNotEmpty()) {
                // The stored id must decode to at least 16 bytes (32 hex characters), or the
                // indexing below throws; any bytes past the sixteenth are not sent.
                val deviceIDArray = getDeviceIDArray(deviceId)
                for (i in 0..15) {
                    connectMsg.pair_id[i] = deviceIDArray[i].toShort()
                }
                connectMsg.pair_state = TRUED_X_PAIR_STATE.SECOND.toShort()
                Log.d(TAG, "[getConnectMessage] TRUED_X_PAIR_STATE.SECOND + Get deviceArray: " + Utils.print(deviceIDArray))
            } else {
                Log.d(TAG, "[getConnectMessage] TRUED_X_PAIR_STATE.FIRST + No deviceArray")
                for (i in 0..15) {
                    connectMsg.pair_id[i] = 0
                }
                connectMsg.pair_state = TRUED_X_PAIR_STATE.FIRST.toShort()
            }
            // pack() builds the packet from the message fields, and encodePacket() turns it into
            // the bytes that go on the wire.
            return connectMsg.pack().encodePacket()
        }

    val packetAMessage: ByteArray
        get() = byteArrayOf(PACKETA)


    /**
     * Feeds bytes one at a time until the first packet completes, and returns it decoded; any
     * bytes after it are ignored. Returns null when no complete packet is found, and throws
     * NullPointerException if unpack() yields null. The data must not be empty, because data[0] is
     * read before the bound is checked.
     */
    fun parseMavLinkMessage(data: ByteArray, len: Int): MAVLinkMessage? {
        Log.d(TAG, "[parseMavLinkMessage]")
        // Each call uses a new parser, so no partial state carries over and a packet split across
        // two buffers is not rebuilt.
        val parser = Parser()
        var i = AppConstant.ZERO_INT
        var packet: MAVLinkPacket?
        do {
            // Masking undoes Kotlin's signed Byte; for example, 0xFD arrives as -3 and is passed
            // as 253.
            packet = parser.mavlink_parse_char(data[i].toInt() and 0xFF)

            i++
        } while (i < data.size && packet == null)
        return if (packet == null) {
            null
        } else packet.unpack() ?: throw NullPointerException()
    }

    /**
     * Joins the decimal values with a dot, for example (2, 5) gives "2.5"; "0.0" is reported as
     * "1.0".
     */
    fun convertVersion(major: Short, minor: Short): String {
        var version = "$major.$minor"
        Log.e(TAG, "convertVersion: $major, $minor to: $version")

        if (version == "F.F" || version == "f.f" || version == "0.0") {
            version = "1.0"
        }
        return version
    }


    /**
     * Each value becomes two uppercase hex digits, for example [1, 171] gives "01AB".
     */
    fun getDeviceId(idArray: ShortArray): String {
        val s = StringBuilder()
        for (hex in idArray) {
            s.append(String.format("%02X", hex))
        }
        return s.toString()
    }

    /**
     * Reverses getDeviceId two characters at a time, for example "01AB" gives [0x01, 0xAB]. An
     * odd-length string throws at the last substring.
     */
    fun getDeviceIDArray(id: String): ByteArray {
        val output = ByteArray(id.length / 2)
        for (i in id.indices step 2) {
            val byteString = id.substring(i, i + 2)
            output[i / 2] = hexToByte(byteString)
        }
        return output
    }

    /**
     * The first character is the high nibble, for example "AB" gives 10*16+11 = 171, stored as the
     * byte -85.
     */
    fun hexToByte(hexString: String): Byte {
        val firstDigit = toDigit(hexString[0])
        val secondDigit = toDigit(hexString[1])

        return ((firstDigit shl 4) + secondDigit).toByte()
    }

    fun toDigit(hexChar: Char): Int {
        // Character.digit accepts both upper- and lowercase hex letters.
        val digit = Character.digit(hexChar, 16)
        if (digit == -1) {
            throw IllegalArgumentException("Invalid Hexadecimal Character: $hexChar")
        }
        return digit
    }

    fun responseCodeInfo(responseCode: Int): String {
        // Builds labels for log lines; the trailing space lets callers append further text.
        return when (responseCode) {
            TRUED_X_RESPONSE_CODE.ACK -> "ACK($responseCode) "
            TRUED_X_RESPONSE_CODE.NAK -> "NAK($responseCode) "
            TRUED_X_RESPONSE_CODE.TRANSFER -> "TRANSFER($responseCode) "
            else -> "TRUED_X_RESPONSE_CODE_UnknownCode($responseCode) "
        }

    }

    fun errorInfo(error: Int): String {
        return when (error) {
            TRUED_X_ERROR.WAIT_PAIR -> "TRUED_X_ERROR_WAIT_PAIR($error) "
            TRUED_X_ERROR.USERNAME -> "TRUED_X_ERROR_USERNAME($error) "
            TRUED_X_ERROR.PAIR_KEY -> "TRUED_X_ERROR_PAIR_KEY($error) "
            TRUED_X_ERROR.CONNECT_REQUIRED -> "TRUED_X_ERROR_CONNECT_REQUIRED($error) "
            TRUED_X_ERROR.CRC -> "TRUED_X_ERROR_CRC($error) "
            TRUED_X_ERROR.WRONG_SOURCE_ID -> "TRUED_X_ERROR_WRONG_SOURCE_ID($error) "
            TRUED_X_ERROR.WRONG_DESTINATION_ID -> "TRUED_X_ERROR_WRONG_DESTINATION_ID($error) "
            TRUED_X_ERROR.TIMEOUT -> "TRUED_X_ERROR_TIMEOUT($error) "
            TRUED_X_ERROR.WRONG_SOF -> "TRUED_X_ERROR_WRONG_SOF($error) "
            TRUED_X_ERROR.WRONG_CMD_ID -> "TRUED_X_ERROR_WRONG_CMD_ID($error) "
            TRUED_X_ERROR.PAIR_FAILED -> "TRUED_X_ERROR_PAIR_FAILED($error) "

            else -> "TRUED_X_ERROR_PAIR_UnknownCode($error) "
        }
    }

    // Tells the device which screen mode is active.
    fun getActiveModeMessage(screenMode: ScreenMode): ByteArray? {

        // Any other mode returns null, so callers must check for null before sending.
        return when  (screenMode){
            ScreenMode.SAVED_CHANNELS -> {
                val msg = msg_trued_x_saved_channel_mode_dummy()
                msg.pack().encodePacket()
            }
            ScreenMode.ALL_CHANNELS -> {
                val msg = msg_trued_x_all_channel_mode_dummy()
                msg.pack().encodePacket()
            }
            else -> null
        }
    }

    fun getActiveChannelMessage(channelIndex: Short, mode : ScreenMode): ByteArray? {

        // The mode decides which message type carries the SELECTED status; other modes return
        // null.
        return when  (mode){
            ScreenMode.ALL_CHANNELS -> {
                val msg = msg_trued_x_all_channel_mode()
                // Only transmit_status sets this apart from the save and delete messages below.
                msg.transmit_status = TRUED_X_STATUS.SELECTED.toShort()
                msg.channel_index = channelIndex
                msg.pack().encodePacket()
            }
            ScreenMode.SAVED_CHANNELS -> {
                val msg = msg_trued_x_saved_channel_mode()
                msg.transmit_status = TRUED_X_STATUS.SELECTED.toShort()
                msg.channel_index = channelIndex
                msg.pack().encodePacket()
            }
            else -> null


        }


    }

    /**
     * Saving goes through the all-channel message with status SAVED.
     */
    fun getActiveAndSaveChannelMessage(channelIndex: Short): ByteArray {
        val msg = msg_trued_x_all_channel_mode()
        msg.transmit_status = TRUED_X_STATUS.SAVED.toShort()
        msg.channel_index = channelIndex
        return msg.pack().encodePacket()
    }


    /**
     * Deleting goes through the saved-channel message with status DELETED.
     */
    fun getDeleteChannelMessage(channelIndex: Short): ByteArray {
        val msg = msg_trued_x_saved_channel_mode()
        msg.transmit_status = TRUED_X_STATUS.DELETED.toShort()
        msg.channel_index = channelIndex
        return msg.pack().encodePacket()
    }

    fun getChannelName(index : Short): String? {
        // Returns null when no channel matches the index or the channel has no title.
        val chosenChannel = ChannelHelper.getInstance().getChannelByIndex(index)
        return chosenChannel?.title?.get()
    }

    /**
     * Command the Master to enter firmware update mode.
     */
    val updateFirmwareCommand: ByteArray get() {
        // No fields are set, and each read builds a new packet.
        val msg = msg_trued_x_update_firmware_master()
        return msg.pack().encodePacket()
    }


}
