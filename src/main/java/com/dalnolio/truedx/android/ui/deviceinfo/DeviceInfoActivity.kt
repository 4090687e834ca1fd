/*
 * Shows the name and MAC of AppGlobal.connectedDevice, with the MAC labelled "UUID: ", and offers
 * a button that forgets the device and disconnects it.
 */
package com.dalnolio.truedx.android.ui.deviceinfo

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ble.BLEManager
import com.dalnolio.truedx.android.model.DatabaseHelper

class DeviceInfoActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = DeviceInfoActivity::class.java.simpleName

    private lateinit var mBLEName: TextView
    private lateinit var mUUID: TextView

    private lateinit var mDisconnectButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_info)

        Log.d(TAG, "onCreate called")

        mBLEName = findViewById(R.id.lbl_ble_name)
        mBLEName.text = "Name: " + AppGlobal.connectedDevice.name

        mUUID = findViewById(R.id.lbl_ble_uuid)
        mUUID.text = "UUID: " + AppGlobal.connectedDevice.mac

        mDisconnectButton = findViewById(R.id.btn_disconnectBLE)
        mDisconnectButton.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "onDestroy called")
    }

    override fun onClick(view: View) {
        // Only the disconnect button is registered, so only its id is routed.
        when (view.id) {
            R.id.btn_disconnectBLE -> disconnect()
        }
    }

    /**
     * The stored device id and UUID are removed by MAC before the BLE link is dropped; with no
     * MAC, only the disconnect and finish run.
     */
    private fun disconnect() {
        val mac = AppGlobal.connectedDevice.mac
        if (mac != null) {
            DatabaseHelper.getInstance().removeDeviceId(mac)
            DatabaseHelper.getInstance().removeUUID(mac)
        }
        BLEManager.getInstance().disconnect()
        finish()
    }
}
