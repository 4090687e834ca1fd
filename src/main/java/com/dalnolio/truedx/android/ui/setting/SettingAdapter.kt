/*
 * Binds setting rows to list cells, reusing recycled cell views and a view holder kept in each
 * view's tag.
 */
package com.dalnolio.truedx.android.ui.setting

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class SettingAdapter(context: Context, private val resource: Int, private val listSetting: List<SettingModel>) :
    ArrayAdapter<SettingModel>(context, resource) {
    private val TAG = "FeedAdapter"
    private val inflater: LayoutInflater
    /**
     * The list is given to this class rather than to the superclass, so the row count comes from
     * listSetting.
     */
    override fun getCount(): Int {
        Log.d(TAG, "getCount() called")
        return listSetting.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: SettingViewHolder
        // A fresh view is inflated and its holder is stored in the tag. A recycled view brings its
        // holder back, so findViewById runs only once per view.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false)
            viewHolder = SettingViewHolder(view)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as SettingViewHolder
        }
        val currentSetting = listSetting[position]

        viewHolder.tvName.text = currentSetting.name
        viewHolder.tvValue.text = currentSetting.value

        return view
    }

    init {
        inflater = LayoutInflater.from(context)
    }
}
