/*
 * Turns a list of channels into recycler items and highlights the item whose title matches the
 * active channel. Subclasses build their items with makeRenderItems, and each item binds its
 * channel to a data-binding holder. Taps go to onChannelClick and long presses go to
 * onChannelLongClick. Both handlers look up the channel's index in ChannelHelper, send a MavLink
 * message over BLE, mark the channel active and broadcast it through AppEventDispatcher.
 * ChannelsFragment passes that event back into updateActiveChannel, which reloads the data so the
 * highlight moves.
 */
package com.dalnolio.truedx.android.ui.base

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import com.dalnolio.truedx.android.ble.BLEDataExchanger
import com.dalnolio.truedx.android.databinding.ListItemsChannelBinding
import com.dalnolio.truedx.android.event.AppEventDispatcher
import com.dalnolio.truedx.android.model.Channel
import com.dalnolio.truedx.android.ui.home.ScreenMode
import com.dalnolio.truedx.android.utils.ChannelHelper
import com.dalnolio.truedx.android.utils.MavLinkUtils
import tn.lib.recyclerhelper.recycler.DataSectionRVAdapter
import tn.lib.recyclerhelper.recycler.item.RecyclerViewRenderItem
import tn.lib.recyclerhelper.recycler.item.RenderItem

abstract class ChannelsAdapter : DataSectionRVAdapter() {

    private var TAG = ChannelsAdapter::class.java.simpleName

    /**
     * The channel currently shown as selected; it stays null until the first updateActiveChannel
     * call, and while it is null no item is highlighted.
     */
    protected var mActiveChannel: Channel? = null

    /**
     * Makes one ChannelItemView per channel in the same order; an empty list gives no items.
     */
    protected fun makeRenderItems(channels: List<Channel>): List<RenderItem<*>> {

        val renderItems = ArrayList<RenderItem<*>>()

        for (channel in channels) {
            renderItems.add(ChannelItemView(channel))
        }

        return renderItems
    }

    fun updateActiveChannel(activeChannel: Channel) {
        // Channels are compared by title and case matters: if the active title is "CH1" and the
        // new one is also "CH1", nothing reloads, while "ch1" would reload. Both titles are cast
        // to String, so a title holding another type throws ClassCastException.
        if (mActiveChannel == null || !(mActiveChannel!!.title.get() as String).equals(activeChannel.title.get() as String, false)) {
            mActiveChannel = activeChannel

            refreshData()
        }
    }

    private fun refreshData() {
        onStartLoadData()
    }

    /**
     * Declared inner so binding can read the adapter's mActiveChannel.
     */
    inner class ChannelItemView(internal var mChannel: Channel) : RecyclerViewRenderItem<ChannelsAdapter.ChannelViewHolder>() {

        override fun makeViewHolder(context: Context): ChannelsAdapter.ChannelViewHolder {
            val binding = ListItemsChannelBinding.inflate(LayoutInflater.from(context))
            return ChannelsAdapter.ChannelViewHolder(binding)
        }

        override fun bindViewHolder(holder: ChannelsAdapter.ChannelViewHolder) {
            // An item is selected only when an active channel exists and its title equals this
            // item's title.
            var isSelected = false

            if (mActiveChannel != null) {
                if (mChannel.title.get() as String == mActiveChannel!!.title.get() as String) {
                    isSelected = true
                } else {
                    isSelected = false
                }
            } else {
                isSelected = false
            }

            holder.bind(mChannel, isSelected)

            holder.binding.apply {
                // The listeners are set again on every bind, so a recycled holder always acts on
                // the channel currently bound to it.
                viewContainer.setOnClickListener { onChannelClick(mChannel) }
                viewContainer.setOnLongClickListener{  onChannelLongClick(it.context, mChannel) }
            }
        }

    }

    open fun onChannelClick(channel: Channel) {

        val index = ChannelHelper.getInstance().getIndexOfChannel(channel)

        // The channel's index in ChannelHelper is narrowed to a Short for the message and sent
        // with the all-channels screen mode.
        BLEDataExchanger.getInstance().sendDataToDevice(
            MavLinkUtils.getActiveChannelMessage(
                index.toShort(),
                ScreenMode.ALL_CHANNELS
            )
        )

        // The local state is updated and the event dispatched right after the send, without
        // waiting for any reply from the device.
        ChannelHelper.getInstance().setActivedChannel(channel)
        AppEventDispatcher.getInstance().dispatchEvent(channel)

    }

    /**
     * Unlike a tap, a long press asks for confirmation first and then sends a message that both
     * activates and saves the channel; choosing no does nothing.
     */
    open fun onChannelLongClick(context: Context, channel: Channel): Boolean {
        AlertDialog.Builder(context)
            .setTitle("Channel")
            .setMessage("Save and active this channel?")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(
                android.R.string.yes,
                DialogInterface.OnClickListener { dialog, which ->

                    val index = ChannelHelper.getInstance().getIndexOfChannel(channel)

                    BLEDataExchanger.getInstance().sendDataToDevice(
                        MavLinkUtils.getActiveAndSaveChannelMessage(
                            index.toShort()
                        )
                    )

                    ChannelHelper.getInstance().setActivedChannel(channel)

                    AppEventDispatcher.getInstance().dispatchEvent(channel)
                }
            )
            .setNegativeButton(android.R.string.no, null)
            .show()

        // Returning true consumes the long press, so the plain click listener does not also fire.
        return true
    }

    class ChannelViewHolder : RecyclerView.ViewHolder {

        val binding: ListItemsChannelBinding

        constructor(mBinding: ListItemsChannelBinding) : super(mBinding.root) {
            this.binding = mBinding
        }

        fun bind(channel: Channel, isSelected: Boolean) {
            binding.channel = channel
            binding.isSelected = isSelected
            // Applies the binding at once, so a recycled view shows the new channel and selection
            // state right away rather than on a later frame.
            binding.executePendingBindings()
        }
    }
}
