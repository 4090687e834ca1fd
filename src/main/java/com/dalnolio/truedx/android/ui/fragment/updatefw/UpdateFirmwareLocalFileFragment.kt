/*
 * Lets the user pick a master and a slave firmware file from local storage, convert each one with
 * a key from the connected device, and hand both converted byte arrays to a listener. A select
 * button first records which side was asked for and checks storage permission, then opens a system
 * file picker. The picked file comes back through onActivityResult under one of two request codes.
 * Each accepted file is read and passed to ConvertFirmwareTask, and a non-empty result is cached
 * in the master or slave field while check marks and progress bars show the state. The update
 * button fires the listener only when both cached arrays are non-empty.
 */
package com.dalnolio.truedx.android.ui.fragment.updatefw

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ui.updatefirmware.ConvertFirmwareTask
import com.dalnolio.truedx.android.ui.updatefirmware.RealFilePathUtil
import com.dalnolio.truedx.android.utils.Utils
import java.io.File

/**
 * Acts as the click listener for its own three buttons, so every button click goes through
 * onClick.
 */
class UpdateFirmwareLocalFileFragment : Fragment(), View.OnClickListener {

    private val TAG = UpdateFirmwareLocalFileFragment::class.java.simpleName

    // for callback update firmware
    private lateinit var callback: OnUpdateFirmwareLocalListener
    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult: 1013 sends
     * a picked file to the master branch and 1014 to the slave branch, so they must stay distinct.
     */
    private val SELECTION_MASTER_CODE = 1013
    private val SELECTION_SLAVE_CODE = 1014

    // master/slave config firmware byte array
    private var mMasterByteArray: ByteArray
    /**
     * An empty array means that side has no usable converted firmware. Every failure or wrong-file
     * path resets it to empty, and only a non-empty conversion result fills it.
     */
    private var mSlaveByteArray: ByteArray

    // update UI main button
    private lateinit var mBtnSelectMaster: Button
    private lateinit var mBtnSelectSlave: Button
    private lateinit var mBtnUpdate: Button

    // master/slave checking UI
    private lateinit var mCheckMaster: ImageView
    private lateinit var mCheckSlave: ImageView

    // Current Firmware/Hardware version view
    private lateinit var mCurrentFWVersion: TextView
    private lateinit var mCurrentHWVersion: TextView

    private lateinit var mCheckMasterProgress: ProgressBar
    private lateinit var mCheckSlaveProgress: ProgressBar

    /**
     * Remembers which picker the last select button asked for, so selectFiles can open the same
     * one; true means master, false means slave. It starts true, so calling selectFiles before any
     * button press opens the master picker.
     */
    private var isRequestMasterPermission = true

    /**
     * Must be called before the update button is used, because callback is lateinit and reading it
     * unset in startUpdateLocalFirmware throws UninitializedPropertyAccessException.
     */
    fun setOnUpdateFirmwareListener(callback: OnUpdateFirmwareLocalListener) {
        this.callback = callback
    }

    /**
     * Both arrays start empty, so the update button reports missing files until both conversions
     * succeed.
     */
    init {
        mMasterByteArray = byteArrayOf()
        mSlaveByteArray = byteArrayOf()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        Log.d(TAG, "onCreateView: called")
        // The layout is inflated without a parent, so it is not attached here; the fragment
        // manager attaches the returned view.
        val view = inflater.inflate(R.layout.fragment_update_firmware_localfile, null)


        // current hw/fw
        mCurrentFWVersion = view.findViewById(R.id.current_fw_version_local)
        mCurrentHWVersion = view.findViewById(R.id.current_hw_version_local)


        mCheckMaster = view.findViewById(R.id.check_master)
        mCheckSlave = view.findViewById(R.id.check_slave)

        mCheckMasterProgress = view.findViewById(R.id.check_master_progress)
        mCheckSlaveProgress = view.findViewById(R.id.check_slave_progress)


        // Check marks and spinners stay hidden until a file is picked; onActivityResult and the
        // conversion callbacks toggle them later.
        mCheckMaster.visibility = View.INVISIBLE
        mCheckSlave.visibility = View.INVISIBLE


        mCheckMasterProgress.visibility = View.INVISIBLE
        mCheckSlaveProgress.visibility = View.INVISIBLE

        // All three buttons share this fragment as their click listener, and onClick tells them
        // apart by view id.
        mBtnSelectMaster = view.findViewById(R.id.btn_select_master)
        mBtnSelectMaster.setOnClickListener(this)
        mBtnSelectSlave = view.findViewById(R.id.btn_select_slave)
        mBtnSelectSlave.setOnClickListener(this)
        mBtnUpdate = view.findViewById(R.id.btn_updateFirmware)
        mBtnUpdate.setOnClickListener(this)

        return view
    }

    /**
     * The select buttons go through a permission check before a picker opens. The update button
     * goes straight to the readiness check in startUpdateLocalFirmware. Clicks from any other view
     * are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_select_master -> {
                checkPermissionAndSelectMasterFile()
            }
            R.id.btn_select_slave -> {
                checkPermissionAndSelectSlaveFile()
            }
            R.id.btn_updateFirmware -> {
                startUpdateLocalFirmware()
            }
        }
    }

    /**
     * Opens the picker for whichever side the last select button asked for, reading the flag that
     * the permission methods set. It does no permission check of its own.
     */
    fun selectFiles() {
        Log.d(TAG, "[selectFiles] isRequestMasterPermission = $isRequestMasterPermission")

        if (isRequestMasterPermission) {
            selectMasterFirmwareFile()
        } else {
            selectSlaveFirmwareFile()
        }
    }

    /**
     * Only RESULT_OK with non-null data is handled, so a cancelled picker leaves the cached
     * arrays, check marks and button text as they were. Both branches follow the same order: check
     * the name, read the file, fetch the key, then run ConvertFirmwareTask, whose listener fills
     * the cache.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "[onActivityResult] requestCode = $requestCode , resultCode = $resultCode , DATA = ${data == null}")
        if (requestCode == SELECTION_MASTER_CODE && resultCode == Activity.RESULT_OK) {
            if (null != data) {
                val masterUri = data.data
                // The file is accepted only when the returned URI's text contains
                // truedx_master.bin. A URI ending in /truedx_master.bin passes, while one ending
                // in /master.bin fails. A null URI also fails, because the safe-call chain yields
                // null, which is not equal to true.
                if (masterUri?.toString()?.contains("truedx_master.bin") == true) {
                    // The URI is turned into a file path so the bytes can be read through File.
                    // The key is then fetched from AppGlobal.connectedTrueDX, so the conversion
                    // uses whatever device is held there when the file is picked.
                    val path = RealFilePathUtil.getPath(requireContext(), masterUri)
                    val masterBytes = Utils.readFirmwareBytes(File(path))
                    Log.d(TAG, "slaveBytes: ${masterBytes.size})")
                    val keyMaster = AppGlobal.connectedTrueDX.getMasterKeyArray()

                    val convertMasterFirmwareTask = ConvertFirmwareTask(
                        masterBytes,
                        keyMaster,
                        object : ConvertFirmwareTask.ConvertFirmwareListener {
                            // Views are reached through the fragment registered under
                            // localfileUpdateFWFragment. A result that comes back after this
                            // fragment left its screen is dropped.
                            override fun onStart() {
                                // show loading progress
                                val fragment = fragmentManager!!.findFragmentById(R.id.localfileUpdateFWFragment)!!
                                val progressBar = fragment.requireView().findViewById<ProgressBar>(R.id.check_master_progress)
                                progressBar.visibility = View.VISIBLE
                            }

                            override fun onUpdateProgress(progress: Int?) {
                                Log.d(TAG, "convertMasterFirmwareTask: $progress")
                            }

                            override fun onTaskCompleted(result: ByteArray?) {
                                // Returns early when the fragment is no longer attached, so
                                // requireContext and fragmentManager are not reached after
                                // detachment. In that case the cached array is left unchanged.
                                if (!isAdded) return
                                // A null or zero-length result counts as a failed conversion. The
                                // cache is cleared so an earlier master cannot be sent with it,
                                // and both the check mark and the spinner are hidden.
                                if (null == result || result.isEmpty()) {
                                    Toast.makeText(requireContext(),
                                        "There was error while prepare Master Firmware \nPLease try again.",
                                        Toast.LENGTH_SHORT)
                                        .show()
                                    mMasterByteArray = byteArrayOf()
                                    // update master UI

                                    val fragment = fragmentManager!!.findFragmentById(R.id.localfileUpdateFWFragment)!!
                                    val checkView = fragment.requireView().findViewById(R.id.check_master) as ImageView
                                    checkView.visibility = View.INVISIBLE
                                    fragment.requireView().findViewById<ProgressBar>(R.id.check_master_progress).visibility = View.INVISIBLE
                                } else {
                                    // cache the firmware to prepare send firmware to device later
                                    mMasterByteArray = result

                                    val fragment = fragmentManager!!.findFragmentById(R.id.localfileUpdateFWFragment)!!
                                    val checkView = fragment.requireView().findViewById(R.id.check_master) as ImageView
                                    // On success the check mark replaces the spinner, and the
                                    // cached array is what startUpdateLocalFirmware later sends.
                                    checkView.visibility = View.VISIBLE


                                    val progressBar =
                                        fragment.requireView().findViewById(R.id.check_master_progress) as ProgressBar
                                    progressBar.visibility = View.INVISIBLE


                                    // change the button text to indicate that the firmware file is already selected
                                    mBtnSelectMaster.setText("Re-Select")
                                }
                            }
                        })
                    // The argument is an empty string because the bytes and key were already given
                    // through the constructor.
                    convertMasterFirmwareTask.execute("")
                } else {
                    // A wrong name clears any earlier master result and hides its check mark, so
                    // the update button refuses to run until a valid master is converted again.
                    // The spinner is not touched because no conversion was started.
                    Toast.makeText(requireContext(),
                        "Please select correct Master Firmware: truedx_master.bin",
                        Toast.LENGTH_SHORT).show()

                    mMasterByteArray = byteArrayOf()
                    // update master UI
                    val fragment = fragmentManager!!.findFragmentById(R.id.localfileUpdateFWFragment)!!
                    val checkView = fragment.requireView().findViewById(R.id.check_master) as ImageView
                    checkView.visibility = View.INVISIBLE
                }
            }
        } else if (requestCode == SELECTION_SLAVE_CODE && resultCode == Activity.RESULT_OK) {
            if (null != data) {
                val slaveUri = data.data
                // Uses the same name rule as the master branch, checked against truedx_slave.bin,
                // with the key from getSlaveKeyArray instead.
                if (slaveUri?.toString()?.contains("truedx_slave.bin") == true) {

                    val path = RealFilePathUtil.getPath(requireContext(), slaveUri)
                    val slaveBytes = Utils.readFirmwareBytes(File(path))
                    Log.d(TAG, "slaveBytes: ${slaveBytes.size})")
                    val keySlave = AppGlobal.connectedTrueDX.getSlaveKeyArray()

                    // Mirrors the master listener but drives the slave check mark and spinner and
                    // fills mSlaveByteArray.
                    val convertListener = object : ConvertFirmwareTask.ConvertFirmwareListener {
                        override fun onStart() {
                            val fragment = fragmentManager!!.findFragmentById(R.id.localfileUpdateFWFragment)!!
                            val progressBar = fragment.requireView().findViewById<ProgressBar>(R.id.check_slave_progress)
                            progressBar.visibility = View.VISIBLE
                        }

                        override fun onUpdateProgress(progress: Int?) {
                            Log.d(TAG, "convertSlaveFirmwareTask: $progress")
                        }

                        override fun onTaskCompleted(result: ByteArray?) {
                            // Applies the same detachment guard as the master callback, leaving
                            // the slave cache unchanged when the fragment is gone.
                            if (!isAdded) return
                            if (null == result || result.isEmpty()) {
                                Toast.makeText(requireContext(),
                                    "There was error while prepare Slave Firmware \nPLease try again.",
                                    Toast.LENGTH_SHORT).show()
                                // A failure clears the slave cache and hides both slave
                                // indicators, leaving the master side as it was.
                                mSlaveByteArray = byteArrayOf()

                                // update slave UI
                                val fragment = fragmentManager!!.findFragmentById(R.id.localfileUpdateFWFragment)!!
                                val checkView = fragment.requireView().findViewById(R.id.check_slave) as ImageView
                                checkView.visibility = View.INVISIBLE
                                fragment.requireView().findViewById<ProgressBar>(R.id.check_slave_progress).visibility = View.INVISIBLE

                            } else {
                                mSlaveByteArray = result

                                val fragment = fragmentManager!!.findFragmentById(R.id.localfileUpdateFWFragment)!!
                                val checkView = fragment.requireView().findViewById(R.id.check_slave) as ImageView
                                checkView.visibility = View.VISIBLE

                                val progressBar =
                                    fragment.requireView().findViewById(R.id.check_slave_progress) as ProgressBar
                                progressBar.visibility = View.INVISIBLE

                                // The button text shows that a slave file is already accepted.
                                // Picking again takes the same path and replaces the cache.
                                mBtnSelectSlave.text = "Re-Select"
                            }
                        }
                    }

                    // Unlike the master branch, the listener is built first and then passed in;
                    // the steps that follow are the same.
                    val convertSlaveFirmwareTask = ConvertFirmwareTask(slaveBytes, keySlave, convertListener)
                    convertSlaveFirmwareTask.execute("")
                } else {
                    Toast.makeText(requireContext(),
                        "Please select correct Slave Firmware: truedx_slave.bin",
                        Toast.LENGTH_SHORT).show()

                    // A wrong slave name resets only the slave cache and check mark; the master
                    // side is untouched.
                    mSlaveByteArray = byteArrayOf()

                    // update slave UI
                    val fragment = fragmentManager!!.findFragmentById(R.id.localfileUpdateFWFragment)!!
                    val checkView = fragment.requireView().findViewById(R.id.check_slave) as ImageView
                    checkView.visibility = View.INVISIBLE

                }
            }
        }
    }

    /**
     * The flag is set before the permission check so that a later call to selectFiles opens the
     * master picker. When the check returns false, no picker opens here.
     */
    private fun checkPermissionAndSelectMasterFile() {
        isRequestMasterPermission = true

        if (Utils.checkExternalStoragePermission(requireActivity())) {
            selectMasterFirmwareFile()
        }
    }

    /**
     * Same as the master version, but the flag is set to false, so selectFiles opens the slave
     * picker.
     */
    private fun checkPermissionAndSelectSlaveFile() {
        isRequestMasterPermission = false

        if (Utils.checkExternalStoragePermission(requireActivity())) {
            selectSlaveFirmwareFile()
        }
    }

    /**
     * The picker accepts any MIME type, because the firmware files are told apart only by name in
     * onActivityResult. CATEGORY_OPENABLE limits the choices to content that can be opened as a
     * stream.
     */
    private fun selectMasterFirmwareFile() {
        Log.d(TAG, "[selectMasterFirmwareFile]")

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            // The result arrives in onActivityResult tagged with SELECTION_MASTER_CODE. If
            // starting the activity throws ActivityNotFoundException, the user sees a toast and
            // nothing is cached.
            startActivityForResult(Intent.createChooser(intent, "Select Master Firmware File "), SELECTION_MASTER_CODE)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "Please install a File Manager to select file", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Identical to the master picker except for the title and SELECTION_SLAVE_CODE, which steers
     * the result into the slave branch.
     */
    private fun selectSlaveFirmwareFile() {
        Log.d(TAG, "[selectSlaveFirmwareFile]")

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Slave Firmware File "), SELECTION_SLAVE_CODE)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "Please install a File Manager to select file", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both sides must hold a non-empty converted array. For example, a converted master with an
     * empty slave array shows the toast, and the callback does not fire.
     */
    private fun startUpdateLocalFirmware() {
        if (mMasterByteArray.isNotEmpty() && mSlaveByteArray.isNotEmpty()) {
            // do callback update firmware with local file bytes
            callback.doUpdateFirmware(mMasterByteArray, mSlaveByteArray)
        } else {
            Toast.makeText(requireContext(),
                "Please select Master Firmware and Slave Firmware before click Update button",
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Receives the two converted arrays, master first and slave second, when the user presses
     * update with both sides ready.
     */
    interface OnUpdateFirmwareLocalListener {
        fun doUpdateFirmware(masterByteArray: ByteArray, slaveByteArray: ByteArray)
    }

}
