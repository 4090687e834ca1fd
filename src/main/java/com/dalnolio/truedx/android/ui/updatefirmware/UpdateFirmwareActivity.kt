/*
 * Runs a firmware update for the connected device, showing one of three layout fragments at a time
 * (checking, new version, updating) by toggling their views' visibility. In application mode it
 * starts on the checking screen; after the user confirms, it builds two request URLs from the
 * device keys and the chosen firmware IDs. In bootloader mode it takes those URLs from AppGlobal
 * and starts downloading at once. The work then runs as a strict callback chain: getMasterFile,
 * getSlaveFile, downloadMasterFile, onSaveMasterFile, downloadSlaveFile, onSaveSlaveFile,
 * doUploadFirmware, where each step writes the field the next one reads. Network, parse and save
 * failures show a toast and finish the activity, and upload failures show a dialog.
 */
package com.dalnolio.truedx.android.ui.updatefirmware

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import at.grabner.circleprogress.CircleProgressView

import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ble.BLEFirmwareExchanger
import com.dalnolio.truedx.android.ble.BoardMode
import com.dalnolio.truedx.android.ui.base.TrueDXTextViewExtralight
import com.dalnolio.truedx.android.ui.fragment.updatefw.UpdateFirmwareCheckingFragment
import com.dalnolio.truedx.android.ui.fragment.updatefw.UpdateFirmwareNewVersionFragment
import com.dalnolio.truedx.android.utils.Utils
import com.dalnolio.truedx.android.utils.httpclient.ApiResponseError
import com.dalnolio.truedx.android.utils.httpclient.ApiResponseListener
import com.dalnolio.truedx.android.utils.httpclient.VolleyRemoteHttpClient

import java.io.File

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the listener for both the checking fragment and the new-version fragment, so their
 * callbacks (moveToNewVersionFragment, errorChecking, doUpdateFirmware) land here once
 * onAttachFragment has wired them.
 */
class UpdateFirmwareActivity : AppCompatActivity(),
        UpdateFirmwareNewVersionFragment.OnUpdateFirmwareListener,
        UpdateFirmwareCheckingFragment.OnNewVersionAvailableListener {

    private val TAG = UpdateFirmwareActivity::class.java.simpleName
    /**
     * Copied from AppGlobal in onCreate before anything else reads it. It picks the starting path,
     * picks the branch taken after a permission grant, and is passed on to the uploader.
     */
    private lateinit var mBoardMode: BoardMode
    /**
     * Request endpoints whose JSON response carries the real download link in its "url" field.
     * They are set from AppGlobal in bootloader mode, or built from device key plus firmware ID in
     * updateFirmware.
     */
    private var mMasterURL: String = ""
    private var mSlaveURL: String = ""
    /**
     * Binary download links pulled from the "url" field of each endpoint's response. They are
     * empty until getMasterFile and getSlaveFile succeed.
     */
    private var mMasterFileURL: String = ""
    private var mSlaveFileURL: String = ""
    /**
     * Assigned only in the SaveFileTask completion callbacks. doUploadFirmware reads both, so
     * calling it before both saves finish throws UninitializedPropertyAccessException.
     */
    private lateinit var mMasterFile: File
    private lateinit var mSlaveFile: File
    /**
     * Filled only by doUpdateFirmware from the new-version fragment. Bootloader mode never sets or
     * reads them.
     */
    private var mMasterFirmwareID: String = ""
    private var mSlaveFirmwareID: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_firmware)
        mBoardMode = AppGlobal.boardMode
        // Any mode other than APPLICATION_MODE is handled as bootloader mode, which skips version
        // checking entirely.
        if (mBoardMode == BoardMode.APPLICATION_MODE) {
            Log.d(TAG, "[onCreate] APPLICATION_MODE")
            updateFragment(UpdateFirmwareMode.CHECKING)
        } else {
            Log.d(TAG, "[onCreate] BOOTLOADER_MODE")
            updateFirmwareInBootMode()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy called")

    }

    /**
     * Hooks each fragment's callback to this activity as the fragment attaches. The fragments
     * declared in the layout attach during setContentView, before they can fire any callback.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is UpdateFirmwareCheckingFragment) {
            fragment.setOnNewVersionAvailableListener(this)
        } else if (fragment is UpdateFirmwareNewVersionFragment) {
            fragment.setOnUpdateFirmwareListener(this)
        }
    }

    override fun moveToNewVersionFragment() {
        updateFragment(UpdateFirmwareMode.NEW_VERSION)
    }

    /**
     * A failed version check ends the activity instead of leaving the checking screen up.
     */
    override fun errorChecking() {
        Toast.makeText(
            this,
            "Error on checking new Firmware. Please make sure you turn on Network",
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    override fun doUpdateFirmware(masterFirmwareID: String, slaveFirmwareID: String) {
        mMasterFirmwareID = masterFirmwareID
        mSlaveFirmwareID = slaveFirmwareID
        // When the check returns false nothing further happens here. The update resumes only if
        // onRequestPermissionsResult later reports a grant, using the IDs stored just above.
        if (Utils.checkExternalStoragePermission(this)) {
            updateFirmware()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(
            TAG, "onRequestPermissionsResult: requestCode: $requestCode " +
                    ", grantResults: ${grantResults.getOrNull(0)} "
        )

        // Only the first result is examined. A denial or an empty (cancelled) result leaves the
        // current screen as it is, without finishing. Application mode rebuilds URLs from the
        // stored firmware IDs, while bootloader mode already set its URLs in
        // updateFirmwareInBootMode and goes straight to fetching.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mBoardMode == BoardMode.APPLICATION_MODE) {
                updateFirmware()
            } else {
                getMasterFile()
            }
        }

    }

    /**
     * Switches to the updating screen whether or not permission is already granted. If permission
     * is then denied, that screen stays up with no download running.
     */
    private fun updateFirmwareInBootMode() {
        Log.d(TAG, "[updateFirmwareInBootMode]")
        mMasterURL = AppGlobal.masterURL
        mSlaveURL = AppGlobal.slaveURL
        if (Utils.checkExternalStoragePermission(this)) {
            getMasterFile()
        }
        updateFragment(UpdateFirmwareMode.UPDATING)

    }

    private fun updateFirmware() {
        Log.d(
            TAG, "doUpdateFirmware: mMasterFirmwareID = $mMasterFirmwareID " +
                    ", mSlaveFirmwareID = $mSlaveFirmwareID"
        )
        // Each request URL combines the device's key for that board half with the selected
        // firmware ID. For example, masterKey with mMasterFirmwareID gives mMasterURL.
        val masterKey = AppGlobal.connectedTrueDX.getMasterKey()
        val slaveKey = AppGlobal.connectedTrueDX.getSlaveKey()
        mMasterURL = Utils.getRequestSpecificFirmwareURL(masterKey, mMasterFirmwareID)
        mSlaveURL = Utils.getRequestSpecificFirmwareURL(slaveKey, mSlaveFirmwareID)
        // Starts the asynchronous chain first and then shows the progress screen, which the later
        // save and upload callbacks update.
        getMasterFile()
        updateFragment(UpdateFirmwareMode.UPDATING)
    }

    /**
     * Shows exactly one of the three fragment views and hides the other two. The !! requires all
     * three fragment IDs to be present in the layout, and view?. silently skips a fragment whose
     * view is not yet created.
     */
    private fun updateFragment(mode: UpdateFirmwareMode) {
        Log.d(TAG, "updateFragment " + mode)

        when(mode) {
            UpdateFirmwareMode.CHECKING -> {
                supportFragmentManager.findFragmentById(R.id.checkingUpdateFWFragment)!!.view?.visibility = View.VISIBLE
                supportFragmentManager.findFragmentById(R.id.newversionUpdateFWFragment)!!.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.view?.visibility = View.GONE
            }
            UpdateFirmwareMode.NEW_VERSION -> {
                // Labels are filled before the fragment is made visible, so it never shows with
                // empty fields. updateNewVersionUI uses requireView, which throws if the
                // fragment's view does not exist yet.
                updateNewVersionUI()
                supportFragmentManager.findFragmentById(R.id.checkingUpdateFWFragment)!!.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.newversionUpdateFWFragment)!!.view?.visibility = View.VISIBLE
                supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.view?.visibility = View.GONE
            }
            UpdateFirmwareMode.UPDATING -> {
                supportFragmentManager.findFragmentById(R.id.checkingUpdateFWFragment)!!.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.newversionUpdateFWFragment)!!.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.view?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills the new-version screen from the connected device. Both hardware labels take getHW(),
     * and the new firmware label takes getNewestFirmwareVersion().
     */
    private fun updateNewVersionUI() {
        Log.d(TAG, "updateNewVersionUI()")

        (supportFragmentManager.findFragmentById(R.id.newversionUpdateFWFragment)!!.requireView()
            .findViewById(R.id.current_fw_version) as TrueDXTextViewExtralight).text =
            AppGlobal.connectedTrueDX.getFW()

        (supportFragmentManager.findFragmentById(R.id.newversionUpdateFWFragment)!!.requireView()
            .findViewById(R.id.current_hw_version) as TrueDXTextViewExtralight).text =
                    AppGlobal.connectedTrueDX.getHW()

        (supportFragmentManager.findFragmentById(R.id.newversionUpdateFWFragment)!!.requireView()
            .findViewById(R.id.new_fw_version) as TrueDXTextViewExtralight).text =
                AppGlobal.connectedTrueDX.getNewestFirmwareVersion()

        (supportFragmentManager.findFragmentById(R.id.newversionUpdateFWFragment)!!.requireView()
            .findViewById(R.id.new_hw_version) as TrueDXTextViewExtralight).text =
                AppGlobal.connectedTrueDX.getHW()

    }

    private fun getMasterFile() {
        Log.d(TAG, "getMasterFile() mMasterURL = " + mMasterURL)

        // The response must be a JSON object with a string "url". Non-JSON text or a missing field
        // raises JSONException, which is routed to onError with code 0, so a parse failure ends
        // the activity the same way a network failure does.
        VolleyRemoteHttpClient.getInstance().get(
                mMasterURL,
                object: ApiResponseListener<String> {

                    override fun onSuccess(response: String) {
                        try {
                            val json = JSONObject(response)
                            mMasterFileURL = json.getString("url")
                        } catch (e: JSONException) {
                            // onError returns Unit, so this return also stops the method before
                            // getSlaveFile is reached.
                            return onError(ApiResponseError(0, e.message))
                        }
                        Log.d(TAG, "getMasterFile() onSuccess => getSlaveFile()")
                        // The slave endpoint is queried only after the master link is stored, so
                        // the two requests never overlap.
                        getSlaveFile()
                    }

                    override fun onError(error: ApiResponseError) {
                        Log.e(TAG, "getMasterFile() error " + error)
                        Toast.makeText(
                                this@UpdateFirmwareActivity,
                                "Get Firmware error. Please try again",
                                Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }

                }
        )
    }

    /**
     * Same shape as getMasterFile. Success moves on to the binary downloads only once both links
     * are known.
     */
    private fun getSlaveFile() {
        Log.d(TAG, "getSlaveFile() mSlaveURL = " + mSlaveURL)
        VolleyRemoteHttpClient.getInstance().get(
                mSlaveURL,
                object: ApiResponseListener<String> {

                    override fun onSuccess(response: String) {
                        try {
                            val json = JSONObject(response)
                            mSlaveFileURL = json.getString("url")
                        } catch (e: JSONException) {
                            return onError(ApiResponseError(0, e.message))
                        }
                        Log.d(TAG, "getSlaveFile() onSuccess => downloadMasterFile")
                        downloadMasterFile()
                    }

                    override fun onError(error: ApiResponseError) {
                        Log.e(TAG, "getSlaveFile() error " + error)
                        Toast.makeText(
                                this@UpdateFirmwareActivity,
                                "Get Firmware error. Please try again",
                                Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }

                }
        )
    }

    /**
     * Fetches the master image as raw bytes from the link found by getMasterFile, and passes them
     * to onSaveMasterFile.
     */
    private fun downloadMasterFile() {
        Log.d(TAG, "downloadMasterFile(): mMasterFileURL = " + mMasterFileURL)

        VolleyRemoteHttpClient.getInstance().getBytes(
                mMasterFileURL,
                object : ApiResponseListener<ByteArray> {

                    override fun onSuccess(response: ByteArray) {
                        Log.d(TAG, "downloadMasterFile() => onSaveMasterFile()")
                        onSaveMasterFile(response)
                    }

                    override fun onError(error: ApiResponseError) {
                        Log.e(TAG, "downloadMasterFile() error " + error)
                        Toast.makeText(
                                this@UpdateFirmwareActivity,
                                "Get Firmware error. Please try again",
                                Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }
                }
        )
    }

    /**
     * Writes the downloaded bytes to a file named from "master" through SaveFileTask, passing the
     * total size so the task can report progress. Only the master save drives the circle view and
     * the "downloading" status label.
     */
    private fun onSaveMasterFile(response: ByteArray) {
        Log.d(TAG, "onSaveMasterFile() response.size: ${response.size}")

        val inputStream = response.inputStream()
        SaveFileTask(applicationContext, inputStream, response.size, "master", object: SaveFileTask.DownloadTaskListener {
            override fun onUpdateProgress(currentProgress: Int?) {
                // Null progress reports are ignored. Each non-null value is set on the circle as a
                // float, and the status label is set again on every report.
                if (currentProgress != null) {
                    Log.d(TAG, "onSaveMasterFile() onUpdateProgress() " + currentProgress.toFloat())
                    (supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.requireView()
                        .findViewById(R.id.circleView) as CircleProgressView).value = currentProgress.toFloat()
                    (supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.requireView()
                        .findViewById(R.id.lb_update_fw_status) as TrueDXTextViewExtralight).setText(R.string.download_firmware)

                }
            }

            override fun onTaskCompleted(file: File?) {
                // A null file means the save failed. The toast and finish here stop the chain
                // before the slave download.
                if (file == null) {
                    Toast.makeText(this@UpdateFirmwareActivity, "Get Firmware error. Please try again", Toast.LENGTH_SHORT).show()
                    return finish()
                }
                Log.d(TAG, "onSaveMasterFile => onTaskCompleted() => DOWNLOAD MASTER COMPLETE => downloadSlaveFile()")

                mMasterFile = file
                (supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.requireView()
                    .findViewById(R.id.lb_update_fw_status) as TrueDXTextViewExtralight).setText(R.string.download_firmware_complete)

                // The slave download starts only after the master file is stored, keeping the
                // downloads sequential.
                downloadSlaveFile()
            }
        }).execute("")
    }

    /**
     * Mirrors downloadMasterFile for the slave link.
     */
    private fun downloadSlaveFile() {
        Log.e(TAG, "downloadSlaveFile() mSlaveFileURL = " + mSlaveFileURL)

        VolleyRemoteHttpClient.getInstance().getBytes(
                mSlaveFileURL,
                object : ApiResponseListener<ByteArray> {

                    override fun onSuccess(response: ByteArray) {
                        Log.d(TAG, "downloadSlaveFile() => onSaveSlaveFile()")
                        onSaveSlaveFile(response)
                    }

                    override fun onError(error: ApiResponseError) {
                        Log.e(TAG, "downloadSlaveFile() error " + error)
                        Toast.makeText(
                                this@UpdateFirmwareActivity,
                                "Get Firmware error. Please try again",
                                Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }
                }
        )
    }

    /**
     * Saves the slave image under "slave". Its progress reports are dropped, so the circle keeps
     * the last master value until this save completes.
     */
    private fun onSaveSlaveFile(response: ByteArray) {
        Log.d(TAG, "onSaveSlaveFile() response.size: ${response.size}")

        val inputStream = response.inputStream()
        SaveFileTask(applicationContext, inputStream, response.size, "slave", object: SaveFileTask.DownloadTaskListener {
            override fun onUpdateProgress(currentProgress: Int?) {}

            override fun onTaskCompleted(file: File?) {
                if (file == null) {
                    Toast.makeText(this@UpdateFirmwareActivity, "Get Firmware error. Please try again", Toast.LENGTH_SHORT).show()
                    return finish()
                }
                Log.d(TAG, "onSaveSlaveFile => DOWNLOAD SLAVE COMPLETE")

                // Once both files exist, the circle is reset to 0 and the label switches to
                // uploading before the BLE transfer begins.
                mSlaveFile = file
                (supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.requireView()
                    .findViewById(R.id.circleView) as CircleProgressView).value = 0F
                (supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.requireView()
                    .findViewById(R.id.lb_update_fw_status) as TrueDXTextViewExtralight).setText(R.string.uploading)

                doUploadFirmware()
            }
        }).execute("")
    }

    /**
     * Public entry for the BLE upload. It must only run after both mMasterFile and mSlaveFile are
     * assigned, which the save chain guarantees when it calls this method.
     */
    fun doUploadFirmware() {
        BLEFirmwareExchanger.getInstance().uploadFirmwareToDevice(
                mMasterFile,
                mSlaveFile,
                object : BLEFirmwareExchanger.UploadFirmwareFileListener {
                    // Resets the circle so upload progress starts from zero, separately from the
                    // download progress shown before.
                    override fun onStart() {
                        (supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.requireView()
                            .findViewById(R.id.circleView) as CircleProgressView).value = 0F
                    }

                    // Each value passed to onProcess is set directly as the circle value.
                    override fun onProcess(process: Int) {
                        (supportFragmentManager.findFragmentById(R.id.updatingUpdateFWFragment)!!.requireView()
                            .findViewById(R.id.circleView) as CircleProgressView).value = process.toFloat()
                    }

                    // A successful upload closes the activity with no message.
                    override fun onComplete() {
                        finish()
                    }

                    // onCancel posts its dialog to the UI thread through runOnUiThread. The
                    // activity finishes only when the user taps OK.
                    override fun onCancel() {
                        runOnUiThread {
                            AlertDialog.Builder(this@UpdateFirmwareActivity)
                                    .setMessage("Update Firmware Failed! \nPlease take your Phone near your True-D X and try again.")
                                    .setPositiveButton("OK") { _, _ -> finish() }.show()
                        }
                    }

                    // A failed upload shows the same dialog and takes the same exit path as a
                    // cancelled one.
                    override fun onFailed() {
                        runOnUiThread {
                            AlertDialog.Builder(this@UpdateFirmwareActivity)
                                    .setMessage("Update Firmware Failed! \nPlease take your Phone near your True-D X and try again.")
                                    .setPositiveButton("OK") { _, _ -> finish() }.show()
                        }
                    }
                },
                mBoardMode
        )
    }
}
