/*
 * Lets the user pick a firmware version for the connected device and passes the chosen master and
 * slave firmware IDs to a listener. onCreateView wires both buttons to onClick. The list button
 * fills an ActionDialog with master firmware names, and picking a row stores the master and slave
 * IDs found at that row's position. The update button uses the newest IDs when nothing was picked
 * and then calls the listener, so setOnUpdateFirmwareListener has to run before that button is
 * tapped.
 */
package com.dalnolio.truedx.android.ui.fragment.updatefw

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.utils.BottomPopup.ActionDialog

class UpdateFirmwareNewVersionFragment : Fragment(), View.OnClickListener,
    ActionDialog.OnEventListener {
    private val TAG = UpdateFirmwareNewVersionFragment::class.java.simpleName
    private lateinit var mCurrentFWVersion: TextView
    private lateinit var mNewFWVersion: TextView
    private lateinit var mCurrentHWVersion: TextView
    private lateinit var mNewHWVersion: TextView
    private lateinit var mBtnListVersion: Button
    private lateinit var mBtnUpdate: Button
    private lateinit var dialog: ActionDialog
    /**
     * An empty value means no version has been picked; doUpdateFirmware checks only this ID to
     * decide whether to use the newest IDs.
     */
    private var mMasterFirmwareID: String = ""
    private var mSlaveFirmwareID: String = ""

    /**
     * Because this is lateinit, tapping update before setOnUpdateFirmwareListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: OnUpdateFirmwareListener

    fun setOnUpdateFirmwareListener(callback: OnUpdateFirmwareListener) {
        this.callback = callback
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: called")

        val view = inflater.inflate(R.layout.fragment_update_firmware_newversion, null)
        mCurrentFWVersion = view.findViewById(R.id.current_fw_version)
        mCurrentHWVersion = view.findViewById(R.id.current_hw_version)
        mNewFWVersion = view.findViewById(R.id.new_fw_version)
        mNewHWVersion = view.findViewById(R.id.new_hw_version)

        mBtnListVersion = view.findViewById(R.id.btn_list_fw)
        mBtnListVersion.setOnClickListener(this)
        mBtnUpdate = view.findViewById(R.id.btn_updateFirmware)
        mBtnUpdate.setOnClickListener(this)

        return view
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_list_fw -> {
                openBottomPopup()
            }
            R.id.btn_updateFirmware -> {
                doUpdateFirmware()
            }
        }
    }

    override fun onActionItemClick(dialog: ActionDialog, item: ActionDialog.ActionItem, position: Int) {
        Log.d(TAG, "onActionItemClick() item: " + item.title + ",  position: " + position)
        // Picking the third row (position 2) shows its title and takes the master and slave IDs at
        // index 2 of their separate lists; the !! throws if either lookup returns null.
        mNewFWVersion.text = item.title
        val masterFirmware = AppGlobal.connectedTrueDX.getMasterFirmwareModelAt(position)
        mMasterFirmwareID = masterFirmware!!.firmwareVersionID
        val slaveFirmware = AppGlobal.connectedTrueDX.getSlaveFirmwareModelAt(position)
        mSlaveFirmwareID = slaveFirmware!!.firmwareVersionID
        Log.d(
            TAG,
            "onActionItemClick() at index $position : mMasterFirmwareID: $mMasterFirmwareID , mSlaveFirmwareID: $mSlaveFirmwareID"
        )
    }

    override fun onCancelItemClick(dialog: ActionDialog) {
    }

    private fun openBottomPopup() {
        Log.d(TAG, "openBottomPopup()")
        // A new dialog is built on each tap, so row positions follow the master firmware list's
        // current order.
        dialog = ActionDialog(context)
        dialog.setTitle("Available Firmware versions")
        for (m in AppGlobal.connectedTrueDX.getListMasterFirmware()) {
            dialog.addAction(m.firmwareVersionName)
        }

        dialog.setEventListener(this)
        dialog.setCancelVisible(false)
        dialog.show()
    }

    private fun doUpdateFirmware() {
        Log.d(
            TAG,
            "doUpdateFirmware(): mMasterFirmwareID = $mMasterFirmwareID , mSlaveFirmwareID = $mSlaveFirmwareID"
        )
        // No version picked from the list: fall back to the newest firmware
        if(mMasterFirmwareID.isEmpty()) {
            // Once set, these IDs stay in place, so later taps send the same pair unless another
            // row is picked.
            mMasterFirmwareID = AppGlobal.connectedTrueDX.getNewestMasterFirmwareID()
            mSlaveFirmwareID = AppGlobal.connectedTrueDX.getNewestSlaveFirmwareID()
        }

        // The same pair of IDs is sent on every tap until the user picks another version.
        callback.doUpdateFirmware(mMasterFirmwareID, mSlaveFirmwareID)
    }
    interface OnUpdateFirmwareListener {
        fun doUpdateFirmware(masterFirmwareID: String, slaveFirmwareID: String)
    }
}
