/*
 * Shows a settings screen as a list with two firmware entries and opens the matching firmware
 * activity when one is tapped. The rows are built in code, handed to the adapter and bound to the
 * list view from the layout. The tap handler picks the destination from the row position alone, so
 * the order of the add calls decides where each row leads.
 */
package com.dalnolio.truedx.android.ui.setting

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ui.updatefirmware.UpdateFirmwareActivity
import com.dalnolio.truedx.android.ui.updatefirmware.UpdateFirmwareLocalActivity

class SettingActivity : AppCompatActivity() {
    private val TAG = SettingActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        initSettingView()
    }

    private fun initSettingView(){
        val updateFirmwareSetting = SettingModel(
            "Update Firmware",
            ""
        )

        val updateFirmwareLocalSetting = SettingModel(
            "Update Firmware Local",
            ""
        )

        val listSettingData = ListSettingData()
        // Insertion order matters: indexes 0 and 1 are the positions the click listener below maps
        // to the two firmware screens, so reordering or inserting rows here needs the same change
        // there.
        listSettingData.listSettingData.add(updateFirmwareSetting)
        listSettingData.listSettingData.add(updateFirmwareLocalSetting)

        val settingAdapter = SettingAdapter(this, R.layout.cell_items_setting, listSettingData.listSettingData)
        val menuListView = findViewById<ListView>(R.id.settingListView)
        menuListView.setAdapter(settingAdapter)

        val settingListView = findViewById<ListView>(R.id.settingListView)
        settingListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                Log.d(TAG, "You selected at: $position with ID: $id")
                // Any other position, which this two-row list never produces, is only logged.
                if (position == 0) {
                    navigateToUpdateFirmwarePage()
                } else if (position == 1) {
                    navigateToUpdateFirmwareLocalPage()
                }

            }
        })
    }

    // Move to update firmware page
    private fun navigateToUpdateFirmwarePage() {
        val intent = Intent(this, UpdateFirmwareActivity::class.java)
        startActivity(intent)
    }

    // Move to update firmware local page
    private fun navigateToUpdateFirmwareLocalPage() {
        val intent = Intent(this, UpdateFirmwareLocalActivity::class.java)
        startActivity(intent)
    }
}
