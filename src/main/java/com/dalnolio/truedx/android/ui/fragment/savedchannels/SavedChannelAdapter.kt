/*
 * Shows the saved channels as a grid and keeps it in step with the shared SavedChannelViewModel
 * instance. The init block subscribes to the view model's active-channel field and its channel
 * list, and any change reloads the items through onStartLoadData. A tap sends an activate-channel
 * message over BLE, updates ChannelHelper and broadcasts the channel through AppEventDispatcher. A
 * long press asks for confirmation before sending a delete message. The displayed list is not
 * edited here; it changes only when the view model's list does.
 */
package com.dalnolio.truedx.android.ui.fragment.savedchannels

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import androidx.databinding.Observable
import androidx.databinding.ObservableList
import com.dalnolio.truedx.android.ble.BLEDataExchanger
import com.dalnolio.truedx.android.event.AppEventDispatcher
import com.dalnolio.truedx.android.model.Channel
import com.dalnolio.truedx.android.ui.base.ChannelsAdapter
import com.dalnolio.truedx.android.ui.home.ScreenMode
import com.dalnolio.truedx.android.utils.ChannelHelper
import com.dalnolio.truedx.android.utils.MavLinkUtils

class SavedChannelAdapter : ChannelsAdapter() {

    /**
     * Both callbacks are added once per adapter instance, and each instance registers its own pair
     * on the single shared view model.
     */
    init {
        SavedChannelViewModel.getInstance().savedActiveChannel.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable, propertyId: Int) {
                // This path only passes on the new active channel and does not rebuild the list.
                updateActiveChannel(
                    SavedChannelViewModel.getInstance().savedActiveChannel.get()!!
                )
            }
        })

        // Every kind of list change is handled the same way, with a full reload, so the positions
        // and counts passed in are ignored.
        SavedChannelViewModel.getInstance().savedChannelList.addOnListChangedCallback(object : ObservableList.OnListChangedCallback<ObservableList<Channel>>() {
            override fun onChanged(channels: ObservableList<Channel>) {
                onStartLoadData()
            }

            override fun onItemRangeChanged(channels: ObservableList<Channel>, positionStart: Int, itemCount: Int) {
                onStartLoadData()

            }

            override fun onItemRangeInserted(channels: ObservableList<Channel>, positionStart: Int, itemCount: Int) {
                onStartLoadData()
            }

            override fun onItemRangeMoved(channels: ObservableList<Channel>, fromPosition: Int, toPosition: Int, itemCount: Int) {
                onStartLoadData()
            }

            override fun onItemRangeRemoved(channels: ObservableList<Channel>, positionStart: Int, itemCount: Int) {
                onStartLoadData()
            }
        })
    }

    override fun onStartLoadData() {
        // The active channel is passed on before refresh builds the items. It is skipped while the
        // field is still null, for example before parseData has matched a channel.
        if (SavedChannelViewModel.getInstance().savedActiveChannel.get() != null){
            updateActiveChannel(
                SavedChannelViewModel.getInstance().savedActiveChannel.get()!!
            )
        }

        refresh(makeRenderItems(SavedChannelViewModel.getInstance().savedChannelList))
    }

    override fun onChannelClick(channel: Channel) {
        // The index comes from ChannelHelper's channel table, not from this item's position in the
        // saved list, and is narrowed to Short for the message.
        val channelIndex = ChannelHelper.getInstance().getIndexOfChannel(channel)
        BLEDataExchanger.getInstance().sendDataToDevice( MavLinkUtils.getActiveChannelMessage(channelIndex.toShort(), ScreenMode.SAVED_CHANNELS))
        ChannelHelper.getInstance().setActivedChannel(channel)
        // The event runs last. SavedChannelsFragment's subscriber stores this channel as the saved
        // active channel, which fires the init callback and updates the grid's active marker.
        AppEventDispatcher.getInstance().dispatchEvent(channel)
    }

    override fun onChannelLongClick(context: Context, channel: Channel): Boolean {
        // With a list size of 0 or 1, a toast is shown instead of the dialog, so the last saved
        // channel cannot be deleted from here.
        if (SavedChannelViewModel.getInstance().savedChannelList.size <= 1){
            Toast.makeText(context, "Can not delete last channel!", Toast.LENGTH_SHORT).show()
        }else{
            AlertDialog.Builder(context)
                .setTitle("Channel")
                .setMessage("Delete this channel?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes) { dialog, whichButton ->
                    val channelIndex = ChannelHelper.getInstance().getIndexOfChannel(channel)
                    // Only the delete message is sent; the grid changes once savedChannelList is
                    // replaced, for example by parseData.
                    BLEDataExchanger.getInstance().sendDataToDevice(MavLinkUtils.getDeleteChannelMessage(channelIndex.toShort()))

                }
                .setNegativeButton(android.R.string.no, null).show()
        }

        // Returns true in both branches, so the long press counts as handled.
        return true
    }


}
