/*
 * Holds the saved channel list and the active saved channel as observable state, shared through
 * one lazily created instance. parseData turns a reply of channel indexes into Channel objects and
 * replaces the list, and the adapter observes both fields to redraw.
 */
package com.dalnolio.truedx.android.ui.fragment.savedchannels

import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableField
import com.dalnolio.truedx.android.model.Channel
import com.dalnolio.truedx.android.utils.ChannelHelper

class SavedChannelViewModel private constructor() {
    var savedChannelList: ObservableArrayList<Channel> = ObservableArrayList()
    var savedActiveChannel: ObservableField<Channel> = ObservableField()

    companion object {

        private var viewModel : SavedChannelViewModel? = null

        // The instance is created on the first call and the same object is returned afterwards.
        fun getInstance() : SavedChannelViewModel {
            if (viewModel == null){
                viewModel = SavedChannelViewModel()
            }

            return viewModel!!
        }
    }

    fun parseData(respData: ShortArray, activeChannel: Channel?){
        val channelReceivedList: ArrayList<Channel> = ArrayList()

        // Reads exactly the first eight entries, so respData must hold at least 8 values. Indexes
        // that ChannelHelper cannot resolve are skipped, so the list can end up shorter than 8.
        for (i in 0..7){
            val index = respData[i]
            val channel = ChannelHelper.getInstance().getChannelByIndex(index)

            if (channel != null) {
                channelReceivedList.add(channel)

                // Channels are matched by title, and the helper's own Channel object is stored. If
                // several channels share the title, the last one wins.
                if (activeChannel != null && activeChannel.title.get() == channel.title.get()){
                    setSavedActiveChannel(channel)
                }
            }
        }


        // Clearing and then adding fires two list callbacks, and each one triggers a full reload
        // in the adapter.
        savedChannelList.clear()
        savedChannelList.addAll(channelReceivedList)
    }

    fun setSavedActiveChannel(channel: Channel){
        this.savedActiveChannel.set(channel)
    }
}
