/*
 * Uploads two firmware images to a connected device over BLE, the slave image first and then the
 * master, as a YModem-style exchange of header block, data packages, EOT and a closing block. Each
 * upload entry point splits both images into chunked blocks through Utils, resets the state
 * machine and sends the update command. From then on each device reply reaches
 * handleYModemResponse, which picks the next block and sends its first chunk, and each write
 * completion reaches writeYModem, which sends the following chunk until the block is done. A
 * disconnect after the slave's confirmation makes onConnectionStateChanged reconnect and switch to
 * the master image; progress, completion, cancel and failure go to the listener.
 */
package com.dalnolio.truedx.android.ble

import android.util.Log

import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.utils.AppConstant
import com.dalnolio.truedx.android.utils.MavLinkUtils
import com.dalnolio.truedx.android.utils.UpdateInstructions
import com.dalnolio.truedx.android.utils.Utils

import java.io.File
import java.util.ArrayList

/**
 * Process-wide singleton whose private constructor forces access through getInstance, so the
 * transfer state below lives across BLE callbacks and reconnects. The slave and master field
 * groups mirror each other; only the group selected by isSendingSlave is read or advanced at any
 * moment.
 */
class BLEFirmwareExchanger private constructor() : BLEEventListener {
    private var mListener: UploadFirmwareFileListener? = null

    /**
     * Chunks of the slave header block; the code sends indices 0 to 6, one per write completion.
     */
    private var mSlaveHeader: ArrayList<ByteArray> = ArrayList()
    /**
     * Slave data packages in send order; each inner list holds the chunks of one package, sent as
     * indices 0 to 51.
     */
    private var mSlaveFirmwarePackages = ArrayList<ArrayList<ByteArray>>()
    /**
     * Chunks of the closing block sent after EOT, also indices 0 to 6.
     */
    private var mSlaveLastPackage: ArrayList<ByteArray> = ArrayList()
    /**
     * The package currently being streamed, so writeYModem can reach its next chunk without
     * knowing the package index.
     */
    private var aSlavePackage: ArrayList<ByteArray> = ArrayList()
    /**
     * Number of slave packages, not a byte count; it bounds mSlavePackageIteration and feeds the
     * progress formula.
     */
    private var mSlaveFileSize = AppConstant.ZERO_INT
    /**
     * Index into mSlaveFirmwarePackages of the package being sent, advanced once per device ACK.
     */
    private var mSlavePackageIteration = AppConstant.ZERO_INT
    /**
     * Index of the next chunk within the current slave block, reset to 0 whenever a new block
     * starts and advanced by writeYModem.
     */
    private var mSlavePackageCounter = AppConstant.ZERO_INT

    private var mMasterHeader: ArrayList<ByteArray> = ArrayList()
    private var mMasterFirmwarePackages: ArrayList<ArrayList<ByteArray>> = ArrayList()
    private var mMasterLastPackage: ArrayList<ByteArray> = ArrayList()
    private var aMasterPackage: ArrayList<ByteArray> = ArrayList()
    private var mMasterFileSize = AppConstant.ZERO_INT
    private var mMasterPackageIteration = AppConstant.ZERO_INT
    private var mMasterPackageCounter = AppConstant.ZERO_INT
    /**
     * Sum of both package counts, the denominator of every progress value below 99.
     */
    private var mTotalPacket: Int = 0
    /**
     * Current step of the transfer; together with isSendingSlave it decides how each reply and
     * each write completion is handled.
     */
    private var mUpdateStatus = UpdateState.RESET
    /**
     * True while the slave image is in progress; it selects which half of handleYModemResponse and
     * writeYModem runs.
     */
    private var isSendingSlave = true

    /**
     * States in transfer order: the slave sequence, a wait for the reconnect, then the same
     * sequence for the master. Replies that do not match the expected state are consumed without
     * any send.
     */
    private enum class UpdateState {
        RESET,

        SLAVE_SEND_FIRMWARE_INFO,
        SLAVE_SEND_FIRST_PACKAGE,
        SLAVE_SEND_OTHER_PACKAGES,
        SLAVE_SEND_EOT,
        SLAVE_SEND_TRANSFER_COMPLETE,
        SLAVE_SEND_COMPLETE,
        SLAVE_RECEIVE_CONFIRM_COMPLETE,

        WAIT_UPDATE_MASTER,

        MASTER_SEND_FIRMWARE_INFO,
        MASTER_SEND_FIRST_PACKAGE,
        MASTER_SEND_OTHER_PACKAGES,
        MASTER_SEND_EOT,
        MASTER_SEND_TRANSFER_COMPLETE,
        MASTER_SEND_COMPLETE,
        MASTER_RECEIVE_CONFIRM_COMPLETE
    }

    /**
     * Callbacks for the caller. onStart fires when an upload begins, onProcess carries a
     * percentage from 1 to 100, and exactly one of the other three is expected to end the run.
     */
    interface UploadFirmwareFileListener {
        fun onComplete()
        fun onCancel()
        fun onFailed()

        fun onProcess(process: Int)
        fun onStart()
    }

    companion object {
        private val TAG = BLEFirmwareExchanger::class.java.simpleName

        /**
         * Created lazily on the first getInstance call and reused afterwards, so a second upload
         * works on the same fields that the first one left behind.
         */
        private var mInstance: BLEFirmwareExchanger? = null
        fun getInstance(): BLEFirmwareExchanger {
            if (mInstance == null) {
                mInstance =
                    BLEFirmwareExchanger()
            }
            return mInstance!!
        }
    }

    /**
     * Reads both files and prepares every block before anything is sent. The update command goes
     * out only in APPLICATION_MODE; in any other mode nothing is sent here, and the slave transfer
     * starts once the device sends C while the state is RESET.
     */
    fun uploadFirmwareToDevice(
        masterFile: File,
        slaveFile: File,
        listener: UploadFirmwareFileListener,
        mode: BoardMode
    ) {
        // Registers this instance for BLE callbacks before any command goes out, so the first
        // reply reaches handleYModemResponse.
        BLEManager.getInstance().subscribeFirmware(this)

        mListener = listener
        // Non-null right after assignment, so the forced unwrap cannot fail here.
        mListener!!.onStart()

        // The slave image always goes first; onConnectionStateChanged clears this only after the
        // slave confirmation.
        isSendingSlave = true

        Log.d(
            TAG, "uploadFirmwareToDevice() " +
                    "slaveFile = ${slaveFile.name} , masterFile = ${masterFile.name} , mode = $mode"
        )

        val updateCommandData = MavLinkUtils.updateFirmwareCommand
        // RESET is the only state in which a C reply starts the slave header, and it keeps NAK or
        // CA from being treated as an upload error before the transfer begins.
        mUpdateStatus = UpdateState.RESET

        // Read data of slave file
        val slaveData = Utils.readFirmwareBytes(slaveFile)

        // Header
        mSlaveHeader = Utils.createFirstPackage(slaveData.size)
        // Get firmware packages
        mSlaveFirmwarePackages = Utils.generatePackages(slaveData)
        // Get slave file number of packages
        mSlaveFileSize = mSlaveFirmwarePackages.size
        // Last package
        mSlaveLastPackage = Utils.createLastPackage()
        // Package index starts at 0; the ACK+C reply sends package 0 and each later ACK advances
        // it.
        mSlavePackageIteration = AppConstant.ZERO_INT


        // Read data of master file
        val masterData = Utils.readFirmwareBytes(masterFile)

        // Header
        mMasterHeader = Utils.createFirstPackage(masterData.size)
        // Get firmware packages
        mMasterFirmwarePackages = Utils.generatePackages(masterData)
        // Get master file number of packages
        mMasterFileSize = mMasterFirmwarePackages.size
        // Last package
        mMasterLastPackage = Utils.createLastPackage()
        mMasterPackageIteration = AppConstant.ZERO_INT

        // Example: 100 slave and 300 master packages give 400, so the slave image covers about the
        // first quarter of the progress range.
        mTotalPacket = mMasterFileSize + mSlaveFileSize

        // Enable Flag
        AppGlobal.connectedTrueDX.setIsSendingFirmware(true)

        // Any other mode skips the command and relies on the device's own C reply to start the
        // slave header.
        if (mode == BoardMode.APPLICATION_MODE) {
            Log.d(
                TAG, "uploadFirmwareToDevice() masterSize = $mMasterFileSize " +
                        ", mSlaveFileSize = $mSlaveFileSize " +
                        ", send [updateCommandData]= ${Utils.print(updateCommandData)}"
            )
            BLEManager.getInstance().sendData(updateCommandData)
        }
    }

    /**
     * Same preparation as uploadFirmwareToDevice but from in-memory images, and the update command
     * is always sent regardless of board mode.
     */
    fun uploadLocalFirmwareToDevice(
        masterByteArray: ByteArray,
        slaveByteArray: ByteArray,
        listener: UploadFirmwareFileListener
    ) {
        // Subscribes before sending so the device's first reply is routed here.
        BLEManager.getInstance().subscribeFirmware(this)

        mListener = listener
        mListener!!.onStart()

        isSendingSlave = true

        Log.d(
            TAG, "[uploadLocalFirmwareToDevice] " +
                    "masterByteArray.size = ${masterByteArray.size} , slaveByteArray.size = ${slaveByteArray.size}"
        )

        val updateCommandData = MavLinkUtils.updateFirmwareCommand
        // Back to RESET so the next C reply starts the slave header, whatever state a previous run
        // ended in.
        mUpdateStatus = UpdateState.RESET

        // Header
        mSlaveHeader = Utils.createFirstPackage(slaveByteArray.size)
        // Get firmware packages
        mSlaveFirmwarePackages = Utils.generatePackages(slaveByteArray)
        // Get slave file number of packages
        mSlaveFileSize = mSlaveFirmwarePackages.size
        // Last package
        mSlaveLastPackage = Utils.createLastPackage()
        // Package index starts at 0 for the slave image.
        mSlavePackageIteration = AppConstant.ZERO_INT


        // Header
        mMasterHeader = Utils.createFirstPackage(masterByteArray.size)
        // Get firmware packages
        mMasterFirmwarePackages = Utils.generatePackages(masterByteArray)
        // Get master file number of packages
        mMasterFileSize = mMasterFirmwarePackages.size
        // Last package
        mMasterLastPackage = Utils.createLastPackage()
        // Package index starts at 0 for the master image.
        mMasterPackageIteration = AppConstant.ZERO_INT

        // Denominator for the progress values reported by writeYModem.
        mTotalPacket = mMasterFileSize + mSlaveFileSize

        // Enable Flag
        AppGlobal.connectedTrueDX.setIsSendingFirmware(true)

        Log.d(
            TAG, "[uploadLocalFirmwareToDevice] masterSize = $mMasterFileSize " +
                    ", mSlaveFileSize = $mSlaveFileSize " +
                    ", send [updateCommandData]= ${Utils.print(updateCommandData)}"
        )
        // Unlike the file variant, this goes out unconditionally.
        BLEManager.getInstance().sendData(updateCommandData)
    }

    /**
     * Nothing to do on discovery; the transfer is driven only by data, write and connection
     * events.
     */
    override fun onServiceDiscovered() {
    }

    /**
     * Only disconnects are acted on, and the outcome depends on the state reached. After the slave
     * confirmation a disconnect is expected and leads to a reconnect and the master phase. After
     * the master confirmation it means success. In any other state except the wait it means
     * failure.
     */
    override fun onConnectionStateChanged(connected: Boolean) {
        Log.e(
            TAG, "[onConnectionStateChanged] " +
                    "connected = $connected " +
                    "when isSendingSlave = $isSendingSlave " +
                    "&& mUpdateStatus = ${mUpdateStatus.name}"
        )

        if (!connected) {
            // The slave image is confirmed, so this disconnect is the planned hand-over: switch to
            // the master image and reconnect to the same device.
            if (mUpdateStatus == UpdateState.SLAVE_RECEIVE_CONFIRM_COMPLETE && isSendingSlave) {
                Log.e(TAG, "[onConnectionStateChanged] disconnect => finish sending Slave => WAIT_UPDATE_MASTER")

                isSendingSlave = false
                // WAIT_UPDATE_MASTER is the only state in which an E reply starts the master
                // header.
                mUpdateStatus = UpdateState.WAIT_UPDATE_MASTER

                // Reconnects to the device stored in AppGlobal; the forced unwrap assumes it is
                // still set.
                BLEManager.getInstance().connect(AppGlobal.connectedDevice.device!!)
            } else if (mUpdateStatus == UpdateState.WAIT_UPDATE_MASTER && !isSendingSlave) {
                // Still waiting for the master phase, so another disconnect only triggers another
                // reconnect attempt; the state is kept until an E arrives.
                Log.e(TAG, "[onConnectionStateChanged] disconnect => WAIT_UPDATE_MASTER => send connect again")

                // Repeats the reconnect to the same stored device.
                BLEManager.getInstance().connect(AppGlobal.connectedDevice.device!!)
            } else if (mUpdateStatus == UpdateState.MASTER_RECEIVE_CONFIRM_COMPLETE && !isSendingSlave) {
                // The master image is confirmed, so this disconnect completes the upload;
                // callbacks are dropped before the listener is told.
                if (mListener != null) {
                    BLEManager.getInstance().unsubscribeFirmware(this)

                    mListener!!.onComplete()
                }
            } else if (mUpdateStatus != UpdateState.MASTER_RECEIVE_CONFIRM_COMPLETE
                && mUpdateStatus != UpdateState.SLAVE_RECEIVE_CONFIRM_COMPLETE
                && mUpdateStatus != UpdateState.WAIT_UPDATE_MASTER
            ) {
                // DISCONNECT
                Log.e(TAG, "[onConnectionStateChanged] disconnect while updating => Update Firmware failed")
                // Any other disconnect ends the run: the sending flag is cleared, callbacks are
                // dropped and onFailed fires. The abort branches in handleYModemResponse clear
                // isSendingSlave but keep the state, so if a disconnect is reported after them it
                // lands here too.
                AppGlobal.connectedTrueDX.setIsSendingFirmware(false)

                if (mListener != null) {
                    BLEManager.getInstance().unsubscribeFirmware(this)

                    mListener!!.onFailed()
                }
            }
        }
    }

    override fun onBleDataReceived(data: ByteArray) {
        // The boolean result of handleYModemResponse is not used here.
        handleYModemResponse(data)
    }

    override fun onBleDataWrite() {
        // Each completed write pushes the next chunk of the current block.
        writeYModem()
    }

    /**
     * Parses one device reply and returns true when it was recognised. The three checks at the top
     * (heartbeat, master header error, NAK or CA) run before the per-image handling. A block
     * starts here: the matching reply sets the new state, resets the chunk counter and sends chunk
     * 0, and writeYModem sends the rest.
     */
    private fun handleYModemResponse(data: ByteArray): Boolean {
        Log.d(
            TAG, "[handleYModemResponse] [isSendingSlave = $isSendingSlave] " +
                    "data= ${Utils.print(data)} , " +
                    "mUpdateStatus = $mUpdateStatus , " +
                    "isSendingSlave = $isSendingSlave"
        )

        // A 20-byte MAVLink heartbeat while the slave phase is active is taken to mean the update
        // command did not take effect, so the command is sent again. The state is not checked, so
        // this applies at any slave step.
        if (isSendingSlave && data.size == 20 &&
            data[AppConstant.ZERO_INDEX] == UpdateInstructions.MAVLINK_HEADER &&
            data[AppConstant.MAV_LINK_DATA_LEN_INDEX] == UpdateInstructions.HEARTBEAT_LENGTH
        ) {
            Log.d(
                TAG,
                "[handleYModemResponse] RECEIVED HEARTBEAT after send UpdateFirmware command => send again"
            )
            BLEManager.getInstance().sendData(MavLinkUtils.updateFirmwareCommand)
            return true
        } else if (!isSendingSlave && mUpdateStatus == UpdateState.MASTER_SEND_FIRMWARE_INFO &&
            data.size > 3 &&
            data[AppConstant.ZERO_INDEX] == UpdateInstructions.E &&
            data[AppConstant.ONE_INDEX] == UpdateInstructions.E
        ) {
            // A double E while the master header is being sent cancels the upload: the abort byte
            // goes out, the link is dropped and the listener gets onCancel.
            Log.d(
                TAG, "[handleYModemResponse] [isSendingSlave = $isSendingSlave] Receive " +
                        "error data while sending first packet of Master Firmware => terminate"
            )

            // The abort byte goes out before the disconnect so that it still travels over the open
            // link.
            // Cleared first: BLEManager drops 'A' while firmware is being sent.
            AppGlobal.connectedTrueDX.setIsSendingFirmware(false)
            BLEManager.getInstance().sendData(byteArrayOf(UpdateInstructions.Abort1))

            BLEManager.getInstance().disconnect()

            // Stops the slave branch from being used, but the state is left as it is.
            isSendingSlave = false

            if (mListener != null) {
                mListener!!.onCancel()
            }

            return true
        } else if (data.size == AppConstant.MIN_LEN &&
            (data[AppConstant.ZERO_INDEX] == UpdateInstructions.NAK ||
                    data[AppConstant.ZERO_INDEX] == UpdateInstructions.CA) &&
            mUpdateStatus != UpdateState.RESET
        ) {
            // NAK or CA at any point after the transfer started aborts both images the same way as
            // the double E case. RESET is excluded so early replies fall through to the normal
            // checks.
            Log.d(TAG, "[handleYModemResponse] [isSendingSlave = $isSendingSlave] Upload ERROR")
            // Cleared first: BLEManager drops 'A' while firmware is being sent.
            AppGlobal.connectedTrueDX.setIsSendingFirmware(false)
            BLEManager.getInstance().sendData(byteArrayOf(UpdateInstructions.Abort1))

            BLEManager.getInstance().disconnect()
            // Same as in the double E branch: the state stays where it was, which decides how a
            // later disconnect is handled.
            isSendingSlave = false

            if (mListener != null) {
                // onCancel is the only listener call made here; unsubscribing happens only in
                // onConnectionStateChanged.
                mListener!!.onCancel()
            }

            return true
        }

        // Slave steps in order: C sends the header, ACK+C sends package 0, each single ACK sends
        // the next package, then EOT, then the closing block, and ACK+NULL marks it confirmed.
        if (isSendingSlave) {
            // The device asks for a transfer with a single C; it is consumed whatever the state,
            // but only RESET starts the header, so repeated C replies do not restart it.
            if (data.size == AppConstant.MIN_LEN && data[AppConstant.ZERO_INDEX] == UpdateInstructions.C) {
                Log.e(TAG, "[handleYModemResponse] [isSendingSlave = $isSendingSlave] Received C")

                if (mUpdateStatus == UpdateState.RESET) {
                    Log.e(
                        TAG, "[handleYModemResponse] [isSendingSlave = $isSendingSlave] send slave " +
                                "firmware information >> mSlaveFileSize=$mSlaveFileSize"
                    )

                    // Chunk 0 goes out here; writeYModem sends chunks 1 to 6 as each write
                    // completes.
                    mSlavePackageCounter = AppConstant.ZERO_INT
                    mUpdateStatus = UpdateState.SLAVE_SEND_FIRMWARE_INFO
                    BLEManager.getInstance().sendData(mSlaveHeader[mSlavePackageCounter])
                }
                return true
            } else if (data.size >= 2 && data[AppConstant.ZERO_INDEX] == UpdateInstructions.ACK
                && data[AppConstant.ONE_INDEX] == UpdateInstructions.C
            ) {
                Log.e(
                    TAG,
                    "[handleYModemResponse] [isSendingSlave = $isSendingSlave] Received ACK and C"
                )
                // ACK+C acknowledges the header. Outside SLAVE_SEND_FIRMWARE_INFO it is consumed
                // with no send.
                if (mUpdateStatus == UpdateState.SLAVE_SEND_FIRMWARE_INFO) {
                    Log.d(
                        TAG,
                        "[handleYModemResponse] [isSendingSlave = $isSendingSlave]  send packages[0]"
                    )

                    // Starts package 0 at chunk 0; iteration and counter are both reset so a
                    // previous run cannot leak in.
                    mUpdateStatus = UpdateState.SLAVE_SEND_FIRST_PACKAGE
                    mSlavePackageCounter = AppConstant.ZERO_INT
                    mSlavePackageIteration = AppConstant.ZERO_INT
                    aSlavePackage = mSlaveFirmwarePackages[mSlavePackageIteration]
                    BLEManager.getInstance().sendData(aSlavePackage[mSlavePackageCounter])
                }
                return true
            } else if (data.size == AppConstant.MIN_LEN && data[AppConstant.ZERO_INDEX] == UpdateInstructions.ACK) {
                if (mUpdateStatus == UpdateState.SLAVE_SEND_FIRST_PACKAGE) {
                    Log.d(
                        TAG,
                        "[handleYModemResponse] [isSendingSlave = $isSendingSlave]  send package[1]"
                    )
                    // The ACK for package 0 moves to package 1 and to the state that handles every
                    // later package.
                    mUpdateStatus = UpdateState.SLAVE_SEND_OTHER_PACKAGES
                    mSlavePackageCounter = AppConstant.ZERO_INT

                    mSlavePackageIteration++
                    aSlavePackage = mSlaveFirmwarePackages[mSlavePackageIteration]
                    BLEManager.getInstance().sendData(aSlavePackage[mSlavePackageCounter])
                    return true
                } else if (mUpdateStatus == UpdateState.SLAVE_SEND_OTHER_PACKAGES) {
                    // Advances to the next package; once it reaches mSlaveFileSize there is none
                    // left and the state becomes SLAVE_SEND_EOT, which the check below handles in
                    // this same call. Example: with 3 packages, ACKs after packages 0, 1 and 2
                    // lead to sends of package 1, package 2 and EOT.
                    mSlavePackageIteration++
                    if (mSlavePackageIteration < mSlaveFileSize) {
                        Log.d(
                            TAG, "[handleYModemResponse] [isSendingSlave = " +
                                    "$isSendingSlave] send package[$mSlavePackageIteration]"
                        )
                        // Each package starts again at chunk 0.
                        mSlavePackageCounter = AppConstant.ZERO_INT
                        aSlavePackage = mSlaveFirmwarePackages[mSlavePackageIteration]
                        BLEManager.getInstance().sendData(aSlavePackage[mSlavePackageCounter])
                        return true
                    } else {
                        // No return here, so control falls through and EOT is sent on the same ACK
                        // that confirmed the last package.
                        mUpdateStatus = UpdateState.SLAVE_SEND_EOT
                    }
                }
                // Reached only through the fall-through above, so EOT is sent exactly once, right
                // after the last package is acknowledged.
                if (mUpdateStatus == UpdateState.SLAVE_SEND_EOT) {
                    Log.d(
                        TAG,
                        "[handleYModemResponse] [isSendingSlave = $isSendingSlave] send EOT"
                    )
                    // EOT is a single byte sent in one write, so writeYModem has no branch for
                    // this state and does nothing on its completion.
                    mUpdateStatus = UpdateState.SLAVE_SEND_TRANSFER_COMPLETE
                    BLEManager.getInstance().sendData(byteArrayOf(UpdateInstructions.EOT))
                    return true
                } else if (mUpdateStatus == UpdateState.SLAVE_SEND_TRANSFER_COMPLETE) {
                    Log.d(
                        TAG, "[handleYModemResponse] [isSendingSlave = " +
                                "$isSendingSlave] send transfer complete >>mSlavePackageIteration = $mSlavePackageIteration"
                    )
                    // The ACK for EOT starts the closing block at chunk 0; writeYModem sends
                    // chunks 1 to 6.
                    mSlavePackageCounter = AppConstant.ZERO_INT
                    mUpdateStatus = UpdateState.SLAVE_SEND_COMPLETE
                    BLEManager.getInstance().sendData(mSlaveLastPackage[mSlavePackageCounter])
                }
                return true
            } else if (data.size == 2 && data[AppConstant.ZERO_INDEX] == UpdateInstructions.ACK
                && data[AppConstant.ONE_INDEX] == UpdateInstructions.NULL
                && mUpdateStatus == UpdateState.SLAVE_SEND_COMPLETE
            ) {
                // ACK followed by NULL after the closing block confirms the slave image. No
                // progress is reported here; the next step is the disconnect handled in
                // onConnectionStateChanged.
                Log.d(
                    TAG,
                    "[handleYModemResponse] [isSendingSlave = $isSendingSlave] receive [6 0] 98%"
                )
                // Only this state lets the next disconnect start the master phase instead of
                // failing the upload.
                mUpdateStatus = UpdateState.SLAVE_RECEIVE_CONFIRM_COMPLETE
                return true
            }
        } else {
            // Master steps mirror the slave ones, but the device uses E where the slave phase used
            // C: E starts the header and ACK+E starts package 0.
            if (data.size == AppConstant.MIN_LEN && data[AppConstant.ZERO_INDEX] == UpdateInstructions.E) {
                Log.e(
                    TAG,
                    "[handleYModemResponse] [isSendingSlave = $isSendingSlave] Received E"
                )

                // Only WAIT_UPDATE_MASTER, set by onConnectionStateChanged after the reconnect,
                // lets E start the master header; repeated E replies are consumed with no send.
                if (mUpdateStatus == UpdateState.WAIT_UPDATE_MASTER) {
                    Log.e(
                        TAG, "[handleYModemResponse] [isSendingSlave = " +
                                "$isSendingSlave] send master firmware information >> " +
                                "mMasterFileSize=$mMasterFileSize"
                    )

                    // Chunk 0 of the master header goes out here and writeYModem sends chunks 1 to
                    // 6.
                    mMasterPackageCounter = AppConstant.ZERO_INT
                    mUpdateStatus = UpdateState.MASTER_SEND_FIRMWARE_INFO
                    BLEManager.getInstance().sendData(mMasterHeader[mMasterPackageCounter])

                    // The sending flag is cleared once the master header has started, so it stays
                    // false for the rest of the master transfer.
                    AppGlobal.connectedTrueDX.setIsSendingFirmware(false)
                }
                return true
            } else if (data.size >= 2 && data[AppConstant.ZERO_INDEX] == UpdateInstructions.ACK
                && data[AppConstant.ONE_INDEX] == UpdateInstructions.E
            ) {
                Log.e(
                    TAG,
                    "[handleYModemResponse] [isSendingSlave = $isSendingSlave] " +
                            "Received ACK and C"
                )
                // ACK+E acknowledges the master header; in any other state it is consumed with no
                // send.
                if (mUpdateStatus == UpdateState.MASTER_SEND_FIRMWARE_INFO) {
                    Log.d(
                        TAG,
                        "[handleYModemResponse] [isSendingSlave = $isSendingSlave] send packages[0]"
                    )

                    // Starts master package 0 at chunk 0, resetting both the package index and the
                    // chunk counter.
                    mUpdateStatus = UpdateState.MASTER_SEND_FIRST_PACKAGE
                    mMasterPackageCounter = AppConstant.ZERO_INT
                    mMasterPackageIteration = AppConstant.ZERO_INT
                    aMasterPackage = mMasterFirmwarePackages[mMasterPackageIteration]
                    BLEManager.getInstance().sendData(aMasterPackage[mMasterPackageCounter])
                }
                return true
            } else if (data.size == AppConstant.MIN_LEN &&
                data[AppConstant.ZERO_INDEX] == UpdateInstructions.ACK
            ) {
                // Same handling as the slave single ACK: the next package, then EOT, then the
                // closing block.
                if (mUpdateStatus == UpdateState.MASTER_SEND_FIRST_PACKAGE) {
                    Log.d(
                        TAG,
                        "[handleYModemResponse] [isSendingSlave = $isSendingSlave] send package[1]"
                    )
                    // The ACK for package 0 moves to package 1 and to the state that handles every
                    // later package.
                    mUpdateStatus = UpdateState.MASTER_SEND_OTHER_PACKAGES
                    mMasterPackageCounter = AppConstant.ZERO_INT
                    mMasterPackageIteration++

                    aMasterPackage = mMasterFirmwarePackages[mMasterPackageIteration]
                    BLEManager.getInstance().sendData(aMasterPackage[mMasterPackageCounter])

                    return true
                } else if (mUpdateStatus == UpdateState.MASTER_SEND_OTHER_PACKAGES) {
                    // Once the index reaches mMasterFileSize the state becomes MASTER_SEND_EOT,
                    // and the check below sends EOT within this same call.
                    mMasterPackageIteration++

                    if (mMasterPackageIteration < mMasterFileSize) {
                        Log.d(
                            TAG, "[handleYModemResponse] [isSendingSlave = " +
                                    "$isSendingSlave] send package[$mMasterPackageIteration]"
                        )
                        mMasterPackageCounter = AppConstant.ZERO_INT
                        aMasterPackage = mMasterFirmwarePackages[mMasterPackageIteration]
                        BLEManager.getInstance().sendData(aMasterPackage[mMasterPackageCounter])
                        return true
                    } else {
                        // No return, so EOT goes out on the same ACK that confirmed the last
                        // master package.
                        mUpdateStatus = UpdateState.MASTER_SEND_EOT
                    }
                }
                if (mUpdateStatus == UpdateState.MASTER_SEND_EOT) {
                    Log.d(
                        TAG,
                        "[handleYModemResponse] [isSendingSlave = $isSendingSlave] send EOT"
                    )
                    // EOT is one write, with no follow-up chunks in writeYModem.
                    mUpdateStatus = UpdateState.MASTER_SEND_TRANSFER_COMPLETE
                    BLEManager.getInstance().sendData(byteArrayOf(UpdateInstructions.EOT))
                    // 99 is reported as soon as master EOT goes out; 100 is held back until the
                    // device confirms.
                    updateSendHugeFileProcess(99)
                    return true
                } else if (mUpdateStatus == UpdateState.MASTER_SEND_TRANSFER_COMPLETE) {
                    Log.d(
                        TAG, "[handleYModemResponse] [isSendingSlave = " +
                                "$isSendingSlave] send transfer complete >>mMasterPackageIteration = $mMasterPackageIteration"
                    )
                    // The ACK for EOT starts the master closing block at chunk 0.
                    mMasterPackageCounter = AppConstant.ZERO_INT
                    mUpdateStatus = UpdateState.MASTER_SEND_COMPLETE
                    BLEManager.getInstance().sendData(mMasterLastPackage[mMasterPackageCounter])
                }
                return true
            } else if (data.size == 2 && data[AppConstant.ZERO_INDEX] == UpdateInstructions.ACK
                && data[AppConstant.ONE_INDEX] == UpdateInstructions.NULL
                && mUpdateStatus == UpdateState.MASTER_SEND_COMPLETE
            ) {
                // ACK+NULL confirms the master image. The listener sees 100 here, but onComplete
                // waits for the disconnect that follows.
                Log.d(
                    TAG,
                    "[handleYModemResponse] [isSendingSlave = $isSendingSlave] receive [6 0] 98%"
                )
                // Only this state turns the next disconnect into onComplete.
                mUpdateStatus = UpdateState.MASTER_RECEIVE_CONFIRM_COMPLETE
                updateSendHugeFileProcess(100)
                return true
            }
        }
        // Replies that match no branch, such as a master-only reply during the slave phase, leave
        // all state unchanged.
        return false
    }

    /**
     * Called after each completed write. It advances the chunk counter of the current block and
     * sends that chunk, or when the counter reaches the block length (7 for header and closing
     * blocks, 52 for packages) it sends nothing and reports progress. The device's reply then lets
     * handleYModemResponse start the next block. Returns true when a data block is in progress;
     * the closing block paths return false.
     */
    private fun writeYModem(): Boolean {
        if (isSendingSlave) {
            // Header: chunk 0 was sent by handleYModemResponse, so completions of chunks 0 to 5
            // send chunks 1 to 6, and the completion of chunk 6 raises the counter to 7 and
            // reports 1 percent instead.
            if (mSlavePackageCounter < 7 &&
                mUpdateStatus == UpdateState.SLAVE_SEND_FIRMWARE_INFO
            ) {
                mSlavePackageCounter++
                if (mSlavePackageCounter == 7) {
                    updateSendHugeFileProcess(1)
                } else {
                    BLEManager.getInstance().sendData(mSlaveHeader[mSlavePackageCounter])
                }
                return true
            } else if (mSlavePackageCounter < 52 &&
                mUpdateStatus == UpdateState.SLAVE_SEND_FIRST_PACKAGE
            ) {
                // Package 0 uses 52 chunks, indices 0 to 51; when the counter reaches 52 progress
                // stays at 1.
                mSlavePackageCounter++
                if (mSlavePackageCounter == 52) {
                    updateSendHugeFileProcess(1)
                } else {
                    BLEManager.getInstance().sendData(aSlavePackage[mSlavePackageCounter])
                }
                return true
            } else if (mSlavePackageCounter < 52 && mSlavePackageIteration < mSlaveFileSize &&
                mUpdateStatus == UpdateState.SLAVE_SEND_OTHER_PACKAGES
            ) {
                // Reports progress after every slave package. Example: with 100 slave and 300
                // master packages, finishing package 50 gives 98 × 50 / 400 = 12.25, truncated to
                // 12, plus 1 = 13.
                mSlavePackageCounter++
                if (mSlavePackageCounter == 52) {
                    updateSendHugeFileProcess(
                        ((98 * mSlavePackageIteration.toFloat()) / mTotalPacket).toInt() + 1
                    )
                } else {
                    BLEManager.getInstance().sendData(aSlavePackage[mSlavePackageCounter])
                }
                return true
            } else if (mUpdateStatus == UpdateState.SLAVE_SEND_COMPLETE) {
                mSlavePackageCounter++
                if (mSlavePackageCounter < 7) {
                    BLEManager.getInstance().sendData(mSlaveLastPackage[mSlavePackageCounter])
                } else {
                    // End-of-slave progress. Example: 100 of 400 packages gives 98 × 100 / 400 =
                    // 24.5, truncated to 24, plus 1 = 25.
                    updateSendHugeFileProcess(
                        ((98 * mSlaveFileSize.toFloat()) / mTotalPacket).toInt() + 1
                    )
                }
            }
        } else {
            // Master half of the same chunk loop, with the same block lengths and progress offset
            // by the slave package count.
            if (mMasterPackageCounter < 7 &&
                mUpdateStatus == UpdateState.MASTER_SEND_FIRMWARE_INFO
            ) {
                mMasterPackageCounter++
                if (mMasterPackageCounter == 7) {
                    // The master header adds no progress; it reports the end-of-slave value, 25 in
                    // the 100 and 300 example.
                    updateSendHugeFileProcess(
                        ((98 * mSlaveFileSize.toFloat()) / mTotalPacket).toInt() + 1
                    )
                } else {
                    BLEManager.getInstance().sendData(mMasterHeader[mMasterPackageCounter])
                }
                return true
            } else if (mMasterPackageCounter < 52 && mUpdateStatus == UpdateState.MASTER_SEND_FIRST_PACKAGE) {
                // Master package 0 also stays at the end-of-slave value once its 52 chunks are
                // sent.
                mMasterPackageCounter++
                if (mMasterPackageCounter == 52) {
                    updateSendHugeFileProcess(
                        ((98 * mSlaveFileSize.toFloat()) / mTotalPacket).toInt() + 1
                    )
                } else {
                    BLEManager.getInstance().sendData(aMasterPackage[mMasterPackageCounter])
                }
                return true
            } else if (mMasterPackageCounter < 52 && mMasterPackageIteration < mMasterFileSize &&
                mUpdateStatus == UpdateState.MASTER_SEND_OTHER_PACKAGES
            ) {
                mMasterPackageCounter++
                if (mMasterPackageCounter == 52) {
                    // The slave count is added so progress continues from the slave image.
                    // Example: master package 150 with 100 slave and 400 total gives 98 × 250 /
                    // 400 = 61.25, truncated to 61, plus 1 = 62.
                    updateSendHugeFileProcess(
                        ((98 * (mSlaveFileSize + mMasterPackageIteration).toFloat()) / mTotalPacket).toInt() + 1
                    )
                } else {
                    BLEManager.getInstance().sendData(aMasterPackage[mMasterPackageCounter])
                }
                return true
            } else if (mUpdateStatus == UpdateState.MASTER_SEND_COMPLETE) {
                mMasterPackageCounter++
                if (mMasterPackageCounter < 7) {
                    BLEManager.getInstance().sendData(mMasterLastPackage[mMasterPackageCounter])
                } else {
                    updateSendHugeFileProcess(99)
                }
            }
        }
        // Also reached when no branch matches, such as the completion of a single-byte EOT write.
        return false
    }

    /**
     * Forwards a percentage to the listener, if one is set; the values come from writeYModem and
     * from the final master steps.
     */
    private fun updateSendHugeFileProcess(process: Int) {
        if (mListener != null) mListener!!.onProcess(process)
    }
}
