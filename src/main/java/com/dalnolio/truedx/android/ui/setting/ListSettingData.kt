/*
 * Wraps a mutable list of setting rows that the activity fills.
 */
package com.dalnolio.truedx.android.ui.setting

class ListSettingData {
    val listSettingData: ArrayList<SettingModel> = arrayListOf()
}
