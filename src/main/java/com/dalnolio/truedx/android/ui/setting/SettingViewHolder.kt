/*
 * Caches the name and value text views of one inflated setting row, so the adapter looks them up
 * once per view.
 */
package com.dalnolio.truedx.android.ui.setting

import android.view.View
import android.widget.TextView
import com.dalnolio.truedx.android.R

class SettingViewHolder(v: View) {
    val tvName: TextView
    val tvValue: TextView

    init {
        tvName = v.findViewById(R.id.tv_setting_name)
        tvValue = v.findViewById(R.id.tv_setting_value)
    }
}
