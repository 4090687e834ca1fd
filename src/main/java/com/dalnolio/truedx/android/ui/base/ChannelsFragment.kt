/*
 * Shows the channels for one channels id in a recycler view with a span count of 4, backed by an
 * AllChannelAdapter. The id is passed in the fragment arguments set by newInstance, and onCreate
 * reads it before onCreateView builds the adapter. While attached, the fragment is registered with
 * AppEventDispatcher. It forwards each dispatched Channel to the adapter so the highlighted item
 * follows the active channel.
 */
package com.dalnolio.truedx.android.ui.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.event.AppEventDispatcher
import com.dalnolio.truedx.android.model.Channel
import com.dalnolio.truedx.android.ui.fragment.allchannels.AllChannelAdapter
import com.dalnolio.truedx.android.utils.AppConstant
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tn.lib.recyclerhelper.recycler.DataSectionRVAdapter
import tn.lib.recyclerhelper.recycler.ExRecyclerView

class ChannelsFragment : Fragment() {

    companion object {

        val TAG = ChannelsFragment::class.java.simpleName

        private var CHANNELS_ID_ARG = "channels_id"

        /**
         * Keeping the id in the arguments bundle lets the system restore it when it recreates the
         * fragment.
         */
        fun newInstance(channelsId: Int): ChannelsFragment {

            val args = Bundle()
            args.putInt(CHANNELS_ID_ARG, channelsId)

            val fragment = ChannelsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stays at the zero default when the fragment is created without arguments.
     */
    private var mChannelsId = AppConstant.ZERO_INT

    private var mAdapter : AllChannelAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mChannelsId = it.getInt(CHANNELS_ID_ARG)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_channels, null)
        val recyclerView = view.findViewById<ExRecyclerView>(R.id.view_recycler)
            mAdapter =
            AllChannelAdapter(
                mChannelsId
            )
        // The span count is set before the adapter is appended and the view is started.
        recyclerView.setSpanCount(4)
        recyclerView.appendAdapter(mAdapter as DataSectionRVAdapter)
        recyclerView.start()

        return view;
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registering here and unregistering in onDetach limits event delivery to the time the
        // fragment is attached.
        AppEventDispatcher.getInstance().register(this)
    }

    /**
     * Runs on the main thread because it reloads adapter data tied to views; it receives the
     * Channel objects that ChannelsAdapter dispatches after a click or a confirmed long press.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateActiveChannelEvent(activeChannel: Channel) {
        mAdapter!!.updateActiveChannel(activeChannel)
    }

    override fun onDetach() {

        AppEventDispatcher.getInstance().unregister(this)

        super.onDetach()
    }
}
