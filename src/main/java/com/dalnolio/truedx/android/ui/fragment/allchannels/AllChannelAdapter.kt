/*
 * Fills the list with render items built from the channel array that mChannelsId names, then marks
 * the helper's active channel, if one exists, after the refresh.
 */
package com.dalnolio.truedx.android.ui.fragment.allchannels

import com.dalnolio.truedx.android.ui.base.ChannelsAdapter
import com.dalnolio.truedx.android.utils.ChannelHelper

class AllChannelAdapter(internal var mChannelsId: Int) : ChannelsAdapter() {

    override fun onStartLoadData() {
        val channelsRenderItem = makeRenderItems(ChannelHelper.getInstance().getChannels(mChannelsId))
        refresh(channelsRenderItem)

        val activeChannel = ChannelHelper.getInstance().activedChannel
        if (activeChannel != null) {
            updateActiveChannel(activeChannel)
        }
    }
}
