package com.dalnolio.truedx.android.ui.updatefirmware

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ble.BLEFirmwareExchanger
import com.dalnolio.truedx.android.ui.fragment.updatefw.UpdateFirmwareLocalFileFragment

class UpdateFirmwareLocalActivity : AppCompatActivity(),
        UpdateFirmwareLocalFileFragment.OnUpdateFirmwareLocalListener {

    private val TAG = UpdateFirmwareLocalActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_firmware_local)
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is UpdateFirmwareLocalFileFragment) {
            fragment.setOnUpdateFirmwareListener(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Storage was asked for by a file button; its picker opens once that is granted.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            (supportFragmentManager.findFragmentById(R.id.localfileUpdateFWFragment) as UpdateFirmwareLocalFileFragment).selectFiles()
        }
    }

    override fun doUpdateFirmware(masterByteArray: ByteArray, slaveByteArray: ByteArray) {
        BLEFirmwareExchanger.getInstance().uploadLocalFirmwareToDevice(
                masterByteArray,
                slaveByteArray,
                object : BLEFirmwareExchanger.UploadFirmwareFileListener {
                    override fun onStart() {
                        Log.d(TAG, "doUpdateFirmware() onStart")
                    }

                    override fun onProcess(process: Int) {
                        Log.d(TAG, "doUpdateFirmware() onProcess $process")
                    }

                    override fun onComplete() {
                        finish()
                    }

                    override fun onCancel() {
                        showFailedDialog()
                    }

                    override fun onFailed() {
                        showFailedDialog()
                    }
                }
        )
    }

    private fun showFailedDialog() {
        runOnUiThread {
            AlertDialog.Builder(this)
                    .setMessage("Update Firmware Failed! \nPlease take your Phone near your receiver and try again.")
                    .setPositiveButton("OK") { _, _ -> finish() }.show()
        }
    }
}
